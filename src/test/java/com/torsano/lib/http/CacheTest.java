/*
 * Tests the cache stages end to end against the local server's /count path, which answers 1, 2, 3
 * in turn. Each body therefore shows whether it came from the store or from a fresh request. Each
 * test builds a TestHttp with an in-memory store and checks REQUEST_BEFORE, same-key requests sent
 * together, REQUEST_AFTER fallback, expiry and conversion.
 */
package com.torsano.lib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torsano.lib.http.ExHttp.CacheType;
import com.torsano.lib.http.ExHttp.Method;
import com.torsano.lib.http.entry.ExRequest;
import com.torsano.lib.http.entry.ExResponse;
import com.torsano.lib.http.ible.IExCache;
import com.torsano.lib.http.ible.IExConvert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class CacheTest extends HttpTestBase {

    /** The store that an app hands in. */
    private static class MemoryCache implements IExCache {
        /**
         * A concurrent map lets the dispatcher stages read and write it from their own threads.
         */
        final Map<String, ExResponse> map = new ConcurrentHashMap<>();

        @Override
        public ExResponse getCache(String groupKey, String key) {
            // The group key and key are joined without a separator to form one map key.
            return map.get(groupKey + key);
        }

        @Override
        public void putCache(String groupKey, String key, ExResponse response) {
            map.put(groupKey + key, response);
        }
    }

    private TestHttp newHttp() {
        TestHttp http = new TestHttp();
        http.cache = new MemoryCache();
        http.initQueueRequest(null);
        return http;
    }

    /**
     * Returns once the first result or error arrives; later deliveries keep landing in the same
     * recorder.
     */
    private Recorder request(TestHttp http, String path, CacheType type) throws Exception {
        Recorder recorder = new Recorder();
        http.request(1, url(path), Method.GET, (String) null, type, null, recorder);
        await(recorder::done);
        return recorder;
    }

    private static String body(ExResponse response) {
        return new String(response.data, StandardCharsets.UTF_8);
    }

    @Test
    public void requestBefore_deliversStoredThenFresh() throws Exception {
        TestHttp http = newHttp();
        // Nothing is stored yet, so the first call reaches the server, gets 1, and the network
        // stage stores it.
        assertEquals("1", request(http, "/count", CacheType.REQUEST_BEFORE).body());
        Recorder second = request(http, "/count", CacheType.REQUEST_BEFORE);
        // The second call gets two deliveries: the stored 1 first, then the fresh 2 after the
        // network stage runs.
        await(() -> second.responses.size() == 2);
        assertEquals("1", body(second.responses.get(0)));
        assertEquals("2", body(second.responses.get(1)));
    }

    @Test
    public void sameKeyRequestsAtOnce_secondWaitsAndGetsStored() throws Exception {
        TestHttp http = newHttp();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        http.request(1, url("/count"), Method.GET, (String) null, CacheType.REQUEST_BEFORE, null, first);
        http.request(2, url("/count"), Method.GET, (String) null, CacheType.REQUEST_BEFORE, null, second);
        // Both requests are sent before either finishes; the test expects the second to see the
        // first's stored 1 and then its own fresh 2.
        await(() -> first.done() && second.responses.size() == 2);
        assertEquals("1", first.body());
        assertEquals("1", body(second.responses.get(0)));
        assertEquals("2", body(second.responses.get(1)));
    }

    @Test
    public void requestAfter_deliversStoredOnlyWhenRequestFails() throws Exception {
        TestHttp http = newHttp();
        assertEquals("1", request(http, "/count", CacheType.REQUEST_AFTER).body());
        // With the server stopped the request fails, so REQUEST_AFTER falls back to the stored 1.
        server.stop(0);
        assertEquals("1", request(http, "/count", CacheType.REQUEST_AFTER).body());
        // Nothing was stored for /other, so its failure arrives as an error.
        assertNotNull(request(http, "/other", CacheType.REQUEST_AFTER).error);
    }

    @Test
    public void storedResponseOlderThanCacheTimeout_isNotDelivered() throws Exception {
        TestHttp http = newHttp();
        http.cacheTime = 100;
        request(http, "/count", CacheType.REQUEST_BEFORE);
        Thread.sleep(200);
        // A 100 ms cache time and a 200 ms sleep make the stored 1 too old, so the first delivery
        // is the fresh 2.
        assertEquals("2", request(http, "/count", CacheType.REQUEST_BEFORE).body());
    }

    @Test
    public void converter_makesResultForResponseClass() throws Exception {
        TestHttp http = newHttp();
        http.convert = new IExConvert() {
            @Override
            public <T> T getString2Cls(String str, Class<T> cls) {
                return cls.cast(Integer.valueOf(str));
            }

            @Override
            public <T> T getByte2Cls(byte[] bytes, Class<T> cls) {
                // Decodes the body as UTF-8 and parses it, so the first /count body "1" becomes
                // Integer 1.
                return getString2Cls(new String(bytes, StandardCharsets.UTF_8), cls);
            }
        };
        Recorder recorder = new Recorder();
        // CacheType.NONE leaves the store out, so only the converter shapes the result.
        ExRequest.Builder builder = http.builder(1, url("/count"), Method.GET, null, null, null, CacheType.NONE, null, recorder);
        http.request(builder.setResponseClazz(Integer.class));
        await(recorder::done);
        assertEquals(1, recorder.responses.get(0).result);
    }
}

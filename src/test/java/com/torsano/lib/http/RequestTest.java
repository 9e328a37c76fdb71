/*
 * Exercises the request side of ExHttp against the server reached through url(...). It covers
 * query, form, text and charset encoding, synchronous delivery, error reporting, interception and
 * cancelling, mixed priorities, timeouts and redirect rules, and the refusal of transfers by a
 * request-only instance. Each test drives a TestHttp whose fields headers, intercept, requestTime,
 * redirect and records act as hooks that the test sets or reads. Results are checked through
 * Recorder callbacks and through the seen list of requests the server received. Where seen is read
 * by index, each call is awaited before the next is sent, so the indexes follow send order.
 */
package com.torsano.lib.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torsano.lib.http.ExHttp.CacheType;
import com.torsano.lib.http.ExHttp.Method;
import com.torsano.lib.http.entry.ExError;
import com.torsano.lib.http.entry.ExRequest;
import com.torsano.lib.http.entry.ExResponse;
import com.torsano.lib.http.ible.IExRedirect;
import com.torsano.lib.http.tool.ExHttpQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RequestTest extends HttpTestBase {

    /**
     * Each test builds its own instance, so hook fields that one test changes, such as intercept,
     * requestTime or redirect, never carry over into another test.
     */
    private TestHttp newHttp() {
        TestHttp http = new TestHttp();
        http.initQueueRequest(null);
        return http;
    }

    @Test
    public void request_sendsQueryFormContentAndHeaders() throws Exception {
        TestHttp http = newHttp();
        http.headers = Collections.singletonMap("X-App", "torsano");
        Map<String, Object> form = new HashMap<>();
        form.put("name", "a&b");
        Recorder get = new Recorder();
        Recorder post = new Recorder();
        Recorder text = new Recorder();
        // A space in a query value is sent as %20, not as a plus sign, so "a b" must arrive as
        // q=a%20b.
        http.request(1, url("/echo"), Method.GET, Collections.singletonMap("q", "a b"), new HashMap<String, Object>(), null, get);
        await(get::done);
        // The map body goes out form-encoded, so the ampersand inside the value is escaped to %26
        // and does not split the pair.
        http.request(2, url("/echo"), Method.POST, form, null, post);
        await(post::done);
        // A plain String body is sent as text/plain, and the echo endpoint returns it unchanged.
        http.request(3, url("/echo"), Method.POST, "hello", null, text);
        await(text::done);
        Recorder latin = new Recorder();
        // é is one byte, E9, in ISO-8859-1, so the query holds %E9; in UTF-8 it would take two
        // bytes and become %C3%A9.
        http.request(http.builder(4, url("/echo"), Method.GET, Collections.singletonMap("q", "\u00e9 b"), null, null, CacheType.NONE, null, latin).setCharset("ISO-8859-1"));
        await(latin::done);

        assertEquals("q=a%20b", seen.get(0).query);
        // query parameters are encoded in the request's charset
        assertEquals("q=%E9%20b", seen.get(3).query);
        assertEquals("GET", seen.get(0).method);
        assertEquals("name=a%26b", new String(seen.get(1).body, StandardCharsets.UTF_8));
        assertTrue(seen.get(1).headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("hello", text.body());
        assertTrue(seen.get(2).headers.getFirst("Content-Type").startsWith("text/plain"));
        for (Seen s : seen) {
            assertEquals("torsano", s.headers.getFirst("X-App"));
        }
        // Only the first response of the GET recorder is checked for its status code.
        assertEquals(200, get.responses.get(0).responseCode);
    }

    @Test
    public void execute_deliversOnCallingThreadBeforeReturning() {
        Recorder recorder = new Recorder();
        // No await is needed here because execute must hand the result to the callback before it
        // returns, and on the same thread.
        newHttp().execute(1, url("/echo"), Method.GET, null, recorder);
        assertEquals("ok", recorder.body());
        assertSame(Thread.currentThread(), recorder.thread);
    }

    @Test
    public void errors_reachCallbackAndRecordHooks() throws Exception {
        int closedPort;
        // Port 0 asks the system for a free port, and try-with-resources closes the socket at
        // once, so a later connection to that port is normally refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TestHttp http = newHttp();
        Recorder refused = new Recorder();
        Recorder missing = new Recorder();
        http.request(1, "http://127.0.0.1:" + closedPort + "/", Method.GET, null, refused);
        http.request(2, url("/missing"), Method.GET, null, missing);
        // This request passes a null callback, so the only trace of its result is in http.records.
        http.request(3, url("/echo"), Method.GET, null, null);
        // The wait ends only when all three requests have left one record each, so none of the
        // record checks below can run early.
        await(() -> refused.done() && missing.done() && http.records.size() == 3);

        assertEquals(ExError.EX_ERROR_CONNECTION, refused.code);
        assertEquals(404, missing.code);
        assertArrayEquals("nope".getBytes(StandardCharsets.UTF_8), missing.error.data);
        assertTrue(http.records.contains(refused.error));
        assertTrue(http.records.contains(missing.error));
        // a request without a callback still reaches the record hooks
        assertTrue(http.records.stream().anyMatch(r -> r instanceof ExResponse && ((ExResponse) r).isSuccess));
    }

    @Test
    public void intercept_andCancel_deliverNothing() throws Exception {
        TestHttp http = newHttp();
        http.intercept = true;
        Recorder intercepted = new Recorder();
        assertTrue(http.request(1, url("/echo"), Method.GET, null, intercepted).isIntercept);
        http.intercept = false;
        Recorder cancelled = new Recorder();
        // The request is cancelled as soon as it is queued. /stall is slow to answer, so the
        // cancel lands before any reply.
        http.request(2, url("/stall"), Method.GET, null, cancelled).cancel();

        // A standalone queue is used to check that cancelling by tag removes only the tagged
        // request and leaves the untagged one to finish.
        ExHttpQueue queue = ExHttp.newRequestQueue();
        Recorder tagged = new Recorder();
        Recorder other = new Recorder();
        ExRequest request = new ExRequest.Builder(3, url("/stall"), Method.GET, null, tagged).build();
        request.tag = "screen";
        queue.add(request);
        queue.add(new ExRequest.Builder(4, url("/echo"), Method.GET, null, other).build());
        queue.cancelAll("screen");
        await(other::done);
        // Waiting well past the /echo answer gives any late delivery to the cancelled or
        // intercepted recorders time to show up before the assertion that none arrived.
        idleFor(1500);

        assertFalse(intercepted.done() || cancelled.done() || tagged.done());
        // the one /echo that the server saw is the queue's own, not the intercepted one
        assertEquals(1, seen.stream().filter(s -> s.path.equals("/echo")).count());
    }

    @Test
    public void burstWithMixedPriorities_isAllAnswered() throws Exception {
        TestHttp http = newHttp();
        List<Recorder> recorders = new ArrayList<>();
        ExHttp.Priority[] priorities = ExHttp.Priority.values();
        for (int i = 0; i < 20; i++) {
            Recorder recorder = new Recorder();
            recorders.add(recorder);
            ExRequest.Builder builder = http.builder(i, url("/echo"), Method.GET, null, null, null, CacheType.NONE, null, recorder);
            // Every third index (0, 3, … 18, seven in all) keeps the default priority. The others
            // cycle through every Priority value by i modulo the number of values.
            if (i % 3 != 0) {
                builder.setPriority(priorities[i % priorities.length]);
            }
            http.request(builder);
        }
        await(() -> recorders.stream().allMatch(Recorder::done));
        assertTrue(recorders.stream().allMatch(r -> r.error == null));
    }

    @Test
    public void configHooks_timeoutAndRedirectRule() throws Exception {
        TestHttp http = newHttp();
        // 200 ms is shorter than /stall takes to answer, so the request must end with an error
        // instead of a body.
        http.requestTime = 200;
        Recorder slow = new Recorder();
        http.request(1, url("/stall"), Method.GET, null, slow);
        await(slow::done);
        assertNotNull(slow.error);

        http.requestTime = ExHttp.DEFAULT_REQUEST_TIME;
        // With this redirect rule in place, the 302 is delivered as the result code and is not
        // followed. After redirect is reset to null, the same URL is followed and ends with the
        // "ok" body.
        http.redirect = new IExRedirect() {
        };
        Recorder kept = new Recorder();
        http.request(2, url("/redirect"), Method.GET, null, kept);
        await(kept::done);
        assertEquals(302, kept.code);

        http.redirect = null;
        Recorder followed = new Recorder();
        http.request(3, url("/redirect"), Method.GET, null, followed);
        await(followed::done);
        assertEquals("ok", followed.body());
    }

    @Test
    public void requestOnlyInstance_refusesDownloadAndUpload() {
        // An instance made only for requests has no download or upload queue, so both calls must
        // fail with a NullPointerException whose message names the queue.
        ExHttp http = ExHttp.newInstanceRequest(RuntimeEnvironment.getApplication());
        assertTrue(assertThrows(NullPointerException.class,
                () -> http.download(1, url("/file"), null, new Recorder())).getMessage().contains("queue"));
        assertTrue(assertThrows(NullPointerException.class,
                () -> http.upload(1, url("/echo"), new File("a.txt"), null, new Recorder())).getMessage().contains("queue"));
    }
}

/*
 * Gives each test a real HTTP server on a free local port. Its handler records every request and
 * answers by path: echo, a 404, a one-second stall, redirects, a counter, a fixed 100,000-byte
 * file with Range support, and whole or chunked copies of that file. Tests drive a TestHttp, whose
 * hooks they set per test, and collect results in a Recorder. Meanwhile await idles the main
 * looper so posted callbacks run. The server starts before each test and stops after it.
 */
package com.torsano.lib.http;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torsano.lib.http.entry.ExError;
import com.torsano.lib.http.entry.ExRequest;
import com.torsano.lib.http.entry.ExResponse;
import com.torsano.lib.http.ible.IExCache;
import com.torsano.lib.http.ible.IExConvert;
import com.torsano.lib.http.ible.IExRedirect;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The tests' HTTP peer, a real server on 127.0.0.1 at a free port that records each request, and
 * what the tests share: an ExHttp with settable hooks and a callback that records what it gets.
 */
public abstract class HttpTestBase {

    /**
     * The bytes every file path serves, filled once from a fixed seed so every run sees the same
     * content.
     */
    static final byte[] FILE = new byte[100_000];

    static {
        new Random(7).nextBytes(FILE);
    }

    /** What the server saw of one request. */
    static class Seen {
        String method;
        String path;
        String query;
        Headers headers;
        byte[] body;
    }

    HttpServer server;
    /**
     * Synchronized because the server's pool threads add to the list while a test reads it.
     */
    final List<Seen> seen = Collections.synchronizedList(new ArrayList<Seen>());
    /**
     * An instance field, and JUnit makes a new instance per test, so each test's first /count
     * answer is 1.
     */
    private final AtomicInteger mCount = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for a free port; url reads back the one that was chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a stalled request sleep without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        Seen s = new Seen();
        s.method = exchange.getRequestMethod();
        s.path = exchange.getRequestURI().getPath();
        s.query = exchange.getRequestURI().getRawQuery();
        s.headers = exchange.getRequestHeaders();
        // Read in full so /echo can return it and tests can inspect uploaded bodies.
        s.body = exchange.getRequestBody().readAllBytes();
        seen.add(s);
        int code = 200;
        byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
        switch (s.path) {
            case "/echo":
                // An empty request body falls back to "ok".
                body = s.body.length > 0 ? s.body : body;
                break;
            case "/missing":
                code = 404;
                body = "nope".getBytes(StandardCharsets.UTF_8);
                break;
            case "/stall":
                try {
                    // Delays the 200 "ok" answer by about one second.
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                break;
            case "/redirect":
                code = 302;
                // A relative Location pointing at /echo on the same server.
                exchange.getResponseHeaders().set("Location", "/echo");
                break;
            case "/count":
                body = String.valueOf(mCount.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
                break;
            case "/file":
                String range = s.headers.getFirst("Range");
                // Every non-digit is stripped, so a header such as bytes=500- yields 500; the
                // answer is then FILE from byte 500 on, with code 206.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                code = range == null ? 200 : 206;
                body = Arrays.copyOfRange(FILE, from, FILE.length);
                break;
            case "/whole":
            case "/chunked":
                body = FILE;
                break;
            case "/away":
                code = 302;
                // Points at this server's /file under the https scheme, which this plain HTTP
                // server does not serve.
                exchange.getResponseHeaders().set("Location", url("/file").replace("http:", "https:"));
                break;
            default:
        }
        // A length of 0 makes HttpServer use chunked transfer, so /chunked sends no
        // Content-Length, while /whole sends the same bytes with one.
        exchange.sendResponseHeaders(code, s.path.equals("/chunked") ? 0 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** Idles the main looper, where results are delivered, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // fail throws, so the loop ends here once ten seconds pass without the condition
                // holding.
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Idles the main looper for a while, for what must not come. */
    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Reuses await with a time-only condition, so deliveries within the window still run and
        // can be checked afterwards.
        await(() -> System.currentTimeMillis() > end);
    }

    /** Records every result, the last progress that it gets and the highest. */
    static class Recorder implements ExHttp.UploadCallback, ExHttp.DownloadCallback {
        final List<ExResponse> responses = Collections.synchronizedList(new ArrayList<ExResponse>());
        volatile ExError error;
        volatile int code;
        /**
         * Sizes start at -2 and keep it until the first call, so a test can tell whether any
         * progress call arrived.
         */
        volatile long total = -2;
        volatile long progress = -2;
        volatile long peak = -2;
        /**
         * Set by onSuccess, so a test can check which thread the callback ran on.
         */
        volatile Thread thread;

        boolean done() {
            // Done after the first response or error, whichever comes first.
            return error != null || !responses.isEmpty();
        }

        String body() {
            return new String(responses.get(0).data, StandardCharsets.UTF_8);
        }

        @Override
        public void onSuccess(ExResponse response) {
            thread = Thread.currentThread();
            responses.add(response);
        }

        @Override
        public void onError(ExError error, int code, String desc) {
            this.code = code;
            this.error = error;
        }

        @Override
        public void onInitialize(long totalSize) {
            total = totalSize;
        }

        @Override
        public void onProgress(long currentSize) {
            progress = currentSize;
            peak = Math.max(peak, currentSize);
        }
    }

    /** An app's ExHttp: its hooks are set by the test. */
    static class TestHttp extends ExHttp {
        /**
         * Each field backs one overridden hook, which returns the field's current value.
         * requestTime and cacheTime start at ExHttp's defaults.
         */
        boolean intercept;
        int requestTime = DEFAULT_REQUEST_TIME;
        int cacheTime = DEFAULT_CACHE_TIME;
        Map<String, String> headers;
        IExRedirect redirect;
        IExCache cache;
        IExConvert convert;
        /**
         * Collects what onRecordSuccess and onRecordError receive, responses and errors alike.
         */
        final List<Object> records = Collections.synchronizedList(new ArrayList<>());

        TestHttp() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        protected boolean onInterceptRequest(ExRequest request) {
            return intercept;
        }

        @Override
        protected void onRecordSuccess(ExResponse response) {
            records.add(response);
        }

        @Override
        protected void onRecordError(ExError error, int code, String desc) {
            records.add(error);
        }

        @Override
        protected int initRequestTime() {
            return requestTime;
        }

        @Override
        protected int initCacheTime() {
            return cacheTime;
        }

        @Override
        protected Map<String, String> initRequestHeader() {
            return headers;
        }

        @Override
        public IExRedirect ruleOfRedirectIEx() {
            return redirect;
        }

        @Override
        public IExCache ruleOfCacheIEx() {
            return cache;
        }

        @Override
        public IExConvert ruleOfConvertIEx() {
            return convert;
        }
    }
}

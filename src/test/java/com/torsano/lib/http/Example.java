/*
 * Shows an app making one GET with a plain ExHttp and printing either the status and body or the
 * error once the callback runs. The target comes from the url system property. The test waits by
 * idling the main looper, where the callbacks run.
 */
package com.torsano.lib.http;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torsano.lib.http.entry.ExError;
import com.torsano.lib.http.entry.ExResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * The app's part, run under Robolectric: mvn -B -q test -Dtest=Example -Durl=http://127.0.0.1:8000/
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void get() throws InterruptedException {
        // A one-element array lets the anonymous callback store a value that the test method then
        // reads.
        final String[] result = new String[1];
        ExHttp http = ExHttp.newInstanceRequest(RuntimeEnvironment.getApplication());
        http.request(1, System.getProperty("url"), ExHttp.Method.GET, null, new ExHttp.RequestCallback() {
            @Override
            public void onSuccess(ExResponse response) {
                result[0] = response.responseCode + "\n" + new String(response.data, StandardCharsets.UTF_8);
            }

            @Override
            public void onError(ExError error, int code, String message) {
                result[0] = "error " + code + ": " + message;
            }
        });
        // Polls for up to a minute, idling the main looper on each pass so posted callbacks can
        // run, then prints whatever arrived.
        long deadline = System.currentTimeMillis() + 60_000;
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(result[0] == null ? "no answer within a minute" : result[0]);
    }
}

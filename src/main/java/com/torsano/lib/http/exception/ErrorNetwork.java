/*
 * Distinct ExHttpException subtype for catching this case separately; all three constructors just
 * forward message and cause upward.
 */
package com.torsano.lib.http.exception;

public class ErrorNetwork extends ExHttpException {
    public ErrorNetwork(String exceptionMessage) {
        super(exceptionMessage);
    }

    public ErrorNetwork(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
    }

    public ErrorNetwork(Throwable cause) {
        super(cause);
    }
}

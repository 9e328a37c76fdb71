/*
 * Distinct ExHttpException subtype that callers can catch on its own; its three constructors only
 * pass message and cause upward.
 */
package com.torsano.lib.http.exception;

public class ErrorAuthFailure extends ExHttpException {

    public ErrorAuthFailure(String exceptionMessage) {
        super(exceptionMessage);
    }

    public ErrorAuthFailure(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
    }

    public ErrorAuthFailure(Throwable cause) {
        super(cause);
    }
}

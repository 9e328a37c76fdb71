/*
 * Separate ExHttpException subtype that callers can catch on its own; its constructors forward
 * message and cause to the parent.
 */
package com.torsano.lib.http.exception;

public class ErrorServer extends ExHttpException {

    public ErrorServer(String exceptionMessage) {
        super(exceptionMessage);
    }

    public ErrorServer(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
    }

    public ErrorServer(Throwable cause) {
        super(cause);
    }

}

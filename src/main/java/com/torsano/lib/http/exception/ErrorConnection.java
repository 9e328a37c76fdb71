/*
 * Separate ExHttpException subtype so callers can catch this case alone; each constructor forwards
 * its arguments to the parent.
 */
package com.torsano.lib.http.exception;

public class ErrorConnection extends ExHttpException {

    public ErrorConnection(String exceptionMessage) {
        super(exceptionMessage);
    }

    public ErrorConnection(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
    }

    public ErrorConnection(Throwable cause) {
        super(cause);
    }
}

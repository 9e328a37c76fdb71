/*
 * Its own ExHttpException subtype for a dedicated catch; the three constructors only hand message
 * and cause to the parent.
 */
package com.torsano.lib.http.exception;

public class ErrorTimeout extends ExHttpException {

    public ErrorTimeout(String exceptionMessage) {
        super(exceptionMessage);
    }

    public ErrorTimeout(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
    }

    public ErrorTimeout(Throwable cause) {
        super(cause);
    }

}

/*
 * Root of the library's HTTP error types; it extends Throwable directly, so it is checked, and a
 * catch of Exception will not catch it.
 */
package com.torsano.lib.http.exception;

public class ExHttpException extends Throwable {
    public ExHttpException() {
        super();
    }

    public ExHttpException(String exceptionMessage) {
        super(exceptionMessage);
    }

    public ExHttpException(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
    }

    public ExHttpException(Throwable cause) {
        super(cause);
    }

}

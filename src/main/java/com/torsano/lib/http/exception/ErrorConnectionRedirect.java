/*
 * Its own ExHttpException subtype, so a catch clause can tell it apart; message, cause or both go
 * straight to the parent.
 */
package com.torsano.lib.http.exception;

public class ErrorConnectionRedirect extends ExHttpException {
    public ErrorConnectionRedirect(String exceptionMessage) {
        super(exceptionMessage);
    }

    public ErrorConnectionRedirect(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
    }

    public ErrorConnectionRedirect(Throwable cause) {
        super(cause);
    }
}

/*
 * Reports a finished request's outcome, either an ExResponse, optionally with a Runnable, or an
 * ExError, each with a sameState flag.
 */
package com.torsano.lib.http.ible;

import com.torsano.lib.http.entry.ExError;
import com.torsano.lib.http.entry.ExRequest;
import com.torsano.lib.http.entry.ExResponse;

public interface IExResponseDelivery {

    void postResponse(ExRequest request, ExResponse response, boolean sameState);

    void postResponse(ExRequest request, ExResponse response, boolean sameState, Runnable runnable);

    void postError(ExRequest request, ExError error, boolean sameState);

}

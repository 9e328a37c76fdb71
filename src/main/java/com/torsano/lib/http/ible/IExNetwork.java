/*
 * Runs one ExRequest to an ExResponse, signalling failure by throwing ExHttpException.
 */
package com.torsano.lib.http.ible;

import com.torsano.lib.http.entry.ExRequest;
import com.torsano.lib.http.entry.ExResponse;
import com.torsano.lib.http.exception.ExHttpException;

public interface IExNetwork {

    ExResponse performRequest(ExRequest request) throws ExHttpException;
}

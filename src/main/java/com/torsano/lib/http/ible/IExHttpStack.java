/*
 * Sends one ExRequest with the given header map and returns its ExResponse or throws
 * ExHttpException; being Closeable, implementations also release resources.
 */
package com.torsano.lib.http.ible;

import com.torsano.lib.http.entry.ExRequest;
import com.torsano.lib.http.entry.ExResponse;
import com.torsano.lib.http.exception.ExHttpException;

import java.io.Closeable;
import java.util.Map;

public interface IExHttpStack extends Closeable {

    ExResponse performRequest(ExRequest request, Map<String, String> headers) throws ExHttpException;

}

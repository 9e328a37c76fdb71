/*
 * Describes a request body by length and content type, and writes its bytes to a stream.
 */
package com.torsano.lib.http.ible;

import java.io.IOException;
import java.io.OutputStream;

public interface IExRequestBody {

    long getContentLength();

    void setContentType(String contentType);

    String getContentType();

    void writeTo(OutputStream os) throws IOException;

}

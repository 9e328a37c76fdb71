/*
 * Sends a string as its bytes in the named charset, labelled text/plain with that charset. The
 * protected constructor lets subclasses supply their own bytes and type.
 */
package com.torsano.lib.http.body;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

/**
 * 描述：字符串的主体数据, 按 charset 编码
 */
public class ExStringBody extends ExInputStreamBody {

    public ExStringBody(String content, String charset) throws UnsupportedEncodingException {
        this(content.getBytes(charset), "text/plain; charset=" + charset);
    }

    protected ExStringBody(byte[] data, String contentType) {
        super(new ByteArrayInputStream(data), data.length, contentType);
    }
}

/*
 * Builds a multipart/form-data body. The constructor turns each key-value pair into a part body
 * and encodes that part's header once. writeTo then emits the header, the part bytes and a CRLF
 * for each pair in list order, followed by the closing boundary. getContentLength sums exactly
 * these pieces, so the two methods must stay in step. A fresh random UUID serves as the boundary
 * and also appears in the default content type.
 */
package com.torsano.lib.http.body;

import com.torsano.lib.http.entry.ExRequest;
import com.torsano.lib.http.ible.IExRequestBody;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 描述：multipart/form-data 的主体数据, 每个键值一个部分 (File 带文件名, byte[], InputStream 或字符串),
 * 所有部分长度已知时长度已知, 否则为-1
 */
public class ExMultipartBody implements IExRequestBody {

    private final String mBoundary = UUID.randomUUID().toString();
    private final List<byte[]> mHeads = new ArrayList<>();
    private final List<IExRequestBody> mParts = new ArrayList<>();
    private final byte[] mEnd;
    private String mContentType = "multipart/form-data; boundary=" + mBoundary;

    public ExMultipartBody(List<ExRequest.KeyValue> params, String charset) throws IOException {
        for (ExRequest.KeyValue param : params) {
            Object value = param.value;
            String disposition = "form-data; name=\"" + param.key + "\"";
            IExRequestBody part;
            if (value instanceof File) {
                disposition += "; filename=\"" + ((File) value).getName() + "\"";
                part = new ExFileBody((File) value);
            } else if (value instanceof byte[]) {
                part = new ExInputStreamBody(new ByteArrayInputStream((byte[]) value), ((byte[]) value).length, "application/octet-stream");
            } else if (value instanceof InputStream) {
                part = new ExInputStreamBody((InputStream) value);
            } else {
                // Any other value is sent as text from getValueStr, encoded in the given charset.
                part = new ExStringBody(param.getValueStr(), charset);
            }
            // Each header starts with the boundary line and ends with a blank line, so the part's
            // bytes follow it directly.
            mHeads.add(("--" + mBoundary + "\r\nContent-Disposition: " + disposition
                    + "\r\nContent-Type: " + part.getContentType() + "\r\n\r\n").getBytes(charset));
            mParts.add(part);
        }
        // The closing boundary adds two trailing dashes; with a 36-character UUID it is 2+36+2+2 =
        // 42 bytes.
        mEnd = ("--" + mBoundary + "--\r\n").getBytes(charset);
    }

    @Override
    public long getContentLength() {
        long length = mEnd.length;
        for (int i = 0; i < mParts.size(); i++) {
            long partLength = mParts.get(i).getContentLength();
            // A single part of unknown length, such as a bare InputStream value, makes the whole
            // body's length unknown.
            if (partLength < 0) {
                return -1;
            }
            // The extra 2 counts the CRLF that writeTo puts after each part; for example, a
            // 100-byte header and a 5-byte string part add 107.
            length += mHeads.get(i).length + partLength + 2;
        }
        return length;
    }

    @Override
    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        for (int i = 0; i < mParts.size(); i++) {
            os.write(mHeads.get(i));
            mParts.get(i).writeTo(os);
            os.write(new byte[]{'\r', '\n'});
        }
        os.write(mEnd);
    }
}

/*
 * Sends an input stream as a request body, copying it to the output in 8 KB chunks and closing it
 * afterwards. The length and type are fixed by the constructor, but the type can be replaced later
 * through setContentType. Subclasses pass a known length, while the public constructor passes -1.
 */
package com.torsano.lib.http.body;

import com.torsano.lib.http.ible.IExRequestBody;
import com.torsano.lib.http.tool.ExHttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 描述：输入流的主体数据, 长度未知时为-1
 */
public class ExInputStreamBody implements IExRequestBody {

    private final InputStream mInputStream;
    private final long mContentLength;
    private String mContentType;

    public ExInputStreamBody(InputStream inputStream) {
        // An unknown length (-1) here makes an enclosing multipart body report -1 as well.
        this(inputStream, -1, "application/octet-stream");
    }

    protected ExInputStreamBody(InputStream inputStream, long contentLength, String contentType) {
        mInputStream = inputStream;
        mContentLength = contentLength;
        mContentType = contentType;
    }

    @Override
    public long getContentLength() {
        return mContentLength;
    }

    @Override
    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    /**
     * 写入全部流内容, 之后关闭输入流
     */
    @Override
    public void writeTo(OutputStream os) throws IOException {
        try {
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = mInputStream.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } finally {
            // Being in a finally block, this closes the stream even when a read or write throws.
            // After one call the data is used up, so the same body cannot send it again.
            ExHttpUtils.closeQuietly(mInputStream);
        }
    }
}

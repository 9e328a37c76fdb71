/*
 * Runs a general HTTP request and returns its body and header data in an ExResponse.
 * performRequest builds the URL with encoded query parameters, opens the connection through the
 * request's proxy and SSL socket factory when they are set, applies the headers, then sets the
 * method and streams any body while posting upload progress. Reading the status sends the request.
 * A 200 body is read from the input stream and marks success, a status of 300 or more is read from
 * the error stream, and other codes give no data. The fields hold the state of one call, and close
 * runs in every case to release the stream and the connection.
 */
package com.torsano.lib.http.tool;

import android.os.Build;

import com.torsano.lib.http.ExHttp;
import com.torsano.lib.http.entry.ExRequest;
import com.torsano.lib.http.entry.ExResponse;
import com.torsano.lib.http.exception.ErrorConnection;
import com.torsano.lib.http.ible.IExHttpStack;
import com.torsano.lib.http.ible.IExRequestBody;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * 描述：请求线程
 */
public class ExHttpStackRequest implements IExHttpStack {
    /**
     * 请求连接
     */
    private HttpURLConnection mConnection;

    /**
     * 响应输入流
     */
    private InputStream mInputStream;

    /**
     * request
     */
    private ExRequest mRequest;

    /**
     * url
     */
    private String mUrl;

    /**
     * additionalHeaders
     */
    private Map<String, String> mAdditionalHeaders;

    /**
     * 执行任务请求
     */
    @Override
    public ExResponse performRequest(ExRequest request, Map<String, String> additionalHeaders)
            throws ErrorConnection {
        /** 数据保存 */
        this.mRequest = request;
        // Stored so that initUrl, openConnection and initHeader can read this call's request and
        // extra headers; each call overwrites them.
        this.mAdditionalHeaders = additionalHeaders;
        /** 创建返回的结果信息  */
        ExResponse.Builder builder = new ExResponse.Builder(request.what);
        builder.setRequest(request);
        try {
            // Built inside the try, so an unsupported charset, which raises an IOException
            // subtype, is wrapped as ErrorConnection like any other I/O failure.
            this.mUrl = initUrl();
            /** 请求前发送 */
            prepare();
            /** 连接构建 */
            openConnection();
            /** 设置信息 */
            initHeader();
            /** 写入数据  */
            writeBody();
            /** 连接打开 */
            int responseCode = getResponseCode();
            /** 创建读取内容  */
            byte[] data = new byte[0];
            /** [200] 请求成功 */
            if (responseCode == 200) {
                /** 获取流内容  */
                mInputStream = mConnection.getInputStream();
                /** [200] 请求的流内容 */
                if (!ExHttpUtils.isEmpty(mInputStream)) {
                    // Reads only when ExHttpUtils.isEmpty reports a non-empty stream, and passes
                    // the length found by getContentLength.
                    data = ExHttpUtils.inputStreamToBytes(mInputStream, getContentLength());
                }
                builder.setIsSuccess();
            }
            /** 数据过期或没有正常回传, 使用错误信息 */
            if (responseCode >= 300) {
                // The error stream can be null when the server sent no body, in which case data
                // stays empty. A 3xx reaches this point only when redirects are not followed by
                // the connection.
                mInputStream = mConnection.getErrorStream();
                if (mInputStream != null) {
                    data = ExHttpUtils.inputStreamToBytes(mInputStream, getContentLength());
                }
            }
            /** 设置返回的数据 */
            if (data.length > 0) {
                // data starts as an empty array, so a response with no body, or a status from 201
                // to 299, leaves the builder's data unset.
                builder.setData(data);
            }
            /** 设置返回的连接信息  */
            builder.setContentLength(getContentLength());
            builder.setLastModified(getLastModified());
            builder.setExpiration(getExpiration());
            builder.setETag(getETag());
            builder.setResponseMessage(getResponseMessage());
            builder.setResponseCode(responseCode);
            builder.setResponseHeaders(getResponseHeaders());
        } catch (IOException ioe) {
            // Connection, timeout and read failures all surface as ErrorConnection, and the partly
            // filled builder is dropped.
            throw new ErrorConnection(ioe.getMessage(), ioe);
        } finally {
            // Runs whether the call returned or threw, releasing the stream and disconnecting.
            close();
        }
        return builder.build();
    }

    /**
     * 写入数据 -> 资源回收
     */
    @Override
    public void close() {
        if (mInputStream != null) {
            ExHttpUtils.closeQuietly(mInputStream);
        }
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }

    /**
     * url,拼接条件参数
     * eg: 127.0.0.1/xxx?name=xxx&pwd=xxx
     */
    private String initUrl() throws UnsupportedEncodingException {
        /** 将url地址转换为 */
        String baseUrl = mRequest.url;
        StringBuilder urlStringBuilder = new StringBuilder(baseUrl);
        /** 是否拼接存在 */
        if (!baseUrl.contains("?")) {
            urlStringBuilder.append("?");
        } else {
            if (!baseUrl.endsWith("?")) {
                urlStringBuilder.append("&");
            }
        }
        /** 将内容加入到url */
        List<ExRequest.KeyValue> stringParams = mRequest.queryStringParams;
        /** 待分装的数据list, 进行拼接  */
        if (!ExHttpUtils.isEmpty(stringParams)) {
            /** 遍历,拼接条件参数  */
            for (ExRequest.KeyValue item : stringParams) {
                String key = item.key;
                String value = item.getValueStr();
                // Pairs with an empty key or a null value are left out. An empty value is kept and
                // gives "key=".
                if (!ExHttpUtils.isEmpty(key) && value != null) {
                    /** 按照编码规则,进行实体化  */
                    // Spaces stay %20, as in the UTF-8 form.
                    urlStringBuilder.append(URLEncoder.encode(key, mRequest.charset).replace("+", "%20"));
                    urlStringBuilder.append("=");
                    urlStringBuilder.append(URLEncoder.encode(value, mRequest.charset).replace("+", "%20"));
                    urlStringBuilder.append("&");
                }
            }
        }
        /** 去掉最后的信息 */
        if (urlStringBuilder.charAt(urlStringBuilder.length() - 1) == '&') {
            urlStringBuilder.deleteCharAt(urlStringBuilder.length() - 1);
        }
        if (urlStringBuilder.charAt(urlStringBuilder.length() - 1) == '?') {
            urlStringBuilder.deleteCharAt(urlStringBuilder.length() - 1);
        }

        return urlStringBuilder.toString();
    }

    private void prepare() {
    }

    /**
     * 打开请求数据
     */
    private void openConnection() throws IOException {
        /** 创建链接 */
        URL url = new URL(mUrl);
        // A proxy on the request is used for this connection only; without one, openConnection()
        // applies the default proxy settings.
        Proxy proxy = mRequest.proxy;
        /** 选择连接方式  */
        /** 代理连接  */
        if (proxy != null) {
            mConnection = (HttpURLConnection) url.openConnection(proxy);
        } else {
            mConnection = (HttpURLConnection) url.openConnection();
        }
        /** 设置超时时间 */
        mConnection.setReadTimeout(mRequest.connectTimeout);
        // Redirects are followed by the connection only when getRedirectIEx() returns null.
        // Otherwise a 3xx comes back to performRequest, which reads its body from the error
        // stream.
        mConnection.setConnectTimeout(mRequest.connectTimeout);
        /** 设置网络重定向 */
        mConnection.setInstanceFollowRedirects(mRequest.getRedirectIEx() == null);
        /** 请求连接时，SSL确认机制公钥设置 */
        if (mConnection instanceof HttpsURLConnection) {
            /** 地址域名校验 */
            SSLSocketFactory sslSocketFactory = mRequest.sslSocketFactory;
            // The custom socket factory and hostname check are installed only for HTTPS and only
            // when the request supplies a factory. The check then passes a host only if
            // hostNameVerify is set and the platform's default verifier also accepts it.
            if (sslSocketFactory != null) {
                ((HttpsURLConnection) mConnection).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        /**
                         * 预留hostname处理(设置不同地址,返回不同true或false)
                         */
                        return mRequest.hostNameVerify
                                && HttpsURLConnection.getDefaultHostnameVerifier()
                                .verify(hostname, session);
                    }
                });
                /**
                 * 继续SSL连接
                 */
                ((HttpsURLConnection) mConnection).setSSLSocketFactory(sslSocketFactory);
            }
        }
    }

    private void initHeader() {
        // Entries marked setHeader replace any earlier value, while the others are added. Headers
        // with an empty key or an empty value are skipped.
        List<ExRequest.Header> headers = mRequest.headers;
        /** 待设置信息 */
        if (headers != null) {
            /** 遍历设置信息 */
            for (ExRequest.Header item : headers) {
                /** 获取内容 */
                String key = item.key;
                String value = item.getValueStr();
                /** 是否有效 */
                if (ExHttpUtils.isEmpty(key) || ExHttpUtils.isEmpty(value)) {
                    continue;
                } else {
                    /** 待设置 */
                    if (item.setHeader) {
                        mConnection.setRequestProperty(key, value);
                    } else {
                        mConnection.addRequestProperty(key, value);
                    }
                }
            }
        }
        /** 设置额外头 */
        if (mAdditionalHeaders != null && mAdditionalHeaders.size() > 0) {
            /** 设置信息 */
            for (String key : mAdditionalHeaders.keySet()) {
                // Only an empty value causes an extra header to be skipped. Extra headers are
                // added, so a key the request already set gets a second value.
                String value = mAdditionalHeaders.get(key);
                /** 是否有效 */
                if (ExHttpUtils.isEmpty(value)) {
                    continue;
                } else {
                    /** 添加 */
                    mConnection.addRequestProperty(key, value);
                }
            }
        }
    }

    private void writeBody() throws IOException {
        // The method is set for every request, with or without a body. It has to be set before
        // getOutputStream is called below.
        ExHttp.Method method = mRequest.method;
        /** 请求方式 */
        mConnection.setRequestMethod(method.toString());
        /** 允许进行请求数据  */
        if (ExHttp.Method.permitsRequestBody(method)) {
            /** 获取body */
            IExRequestBody body = mRequest.getRequestBody();
            if (body != null) {
                /** 内容类型 */
                String contentType = body.getContentType();
                if (!ExHttpUtils.isEmpty(contentType)) {
                    mConnection.setRequestProperty("Content-Type", contentType);
                }
                /** body大小  */
                long length = body.getContentLength();
                // A negative length means the size is unknown, so the body streams in 262144-byte
                // chunks. Lengths below Integer.MAX_VALUE fit the int overload. Larger ones use
                // the long overload, available from API 19 (KitKat), and fall back to chunking on
                // older systems.
                if (length < 0) {
                    mConnection.setChunkedStreamingMode(256 * 1024);
                } else if (length < Integer.MAX_VALUE) {
                    mConnection.setFixedLengthStreamingMode((int) length);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mConnection.setFixedLengthStreamingMode(length);
                    } else {
                        mConnection.setChunkedStreamingMode(256 * 1024);
                    }
                }
                // A chunked body (unknown length) carries no Content-Length.
                if (length >= 0) {
                    mConnection.setRequestProperty("Content-Length", String.valueOf(length));
                }
                /** 打开输出流模式  */
                mConnection.setDoOutput(true);
                /** 上传进度: 先回传大小, 之后每次写入回传已写入的大小 */
                final ExHttp.RequestCallback callback = mRequest.callback;
                // The first post carries the total, which is -1 when unknown. Each write after it
                // posts the running count, for example 262144 and then 524288.
                ExHttpUtils.postProgress(callback, true, length);
                body.writeTo(new FilterOutputStream(mConnection.getOutputStream()) {
                    private long mCurrSize;

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        // Overriding the array write sends each chunk to the connection stream in
                        // one call, instead of FilterOutputStream's byte-by-byte default. Only
                        // writes through this method add to mCurrSize.
                        out.write(b, off, len);
                        mCurrSize += len;
                        ExHttpUtils.postProgress(callback, false, mCurrSize);
                    }
                });
            }
        }
    }

    /**
     * 获取内容长度
     */
    private long getContentLength() {
        // Takes the Content-Length header and, when it is below 1, tries available() on
        // mInputStream. If that call fails, for example because no stream is open, the header
        // value is returned, which is -1 when the header is missing.
        long length = 0;
        if (mConnection != null) {
            try {
                length = mConnection.getContentLength();
            } catch (Throwable ignored) {
            }
            if (length < 1) {
                try {
                    length = mInputStream.available();
                } catch (Throwable ignored) {
                }
            }
        } else {
            try {
                length = mInputStream.available();
            } catch (Throwable ignored) {
            }
        }
        return length;
    }

    /**
     * The order is: a positive max-age, then the connection's Expires value, then now plus
     * cacheMaxAge, then Long.MAX_VALUE when nothing positive is found.
     */
    private long getExpiration() {
        if (mConnection == null) {
            return -1;
        }
        long expiration = -1;
        String cacheControl = mConnection.getHeaderField("Cache-Control");
        if (!ExHttpUtils.isEmpty(cacheControl)) {
            StringTokenizer tok = new StringTokenizer(cacheControl, ",");
            while (tok.hasMoreTokens()) {
                // Tokens are trimmed and lowercased, so " Max-Age=120" matches and gives now plus
                // 120000 ms.
                String token = tok.nextToken().trim().toLowerCase();
                if (token.startsWith("max-age")) {
                    int i = token.indexOf('=');
                    if (i > 0) {
                        try {
                            String value = token.substring(i + 1).trim();
                            long maxAge = Long.parseLong(value);
                            if (maxAge > 0) {
                                expiration = System.currentTimeMillis()
                                        + maxAge * 1000;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    break;
                }
            }
        }
        if (expiration <= 0) {
            expiration = mConnection.getExpiration();
        }
        if (expiration <= 0) {
            expiration = System.currentTimeMillis() + mRequest.cacheMaxAge;
        }
        if (expiration <= 0) {
            expiration = Long.MAX_VALUE;
        }
        return expiration;
    }

    /**
     * The Last-Modified header in epoch milliseconds, or the current time when the header is
     * missing or there is no connection.
     */
    private long getLastModified() {
        if (mConnection == null) {
            return System.currentTimeMillis();
        } else {
            return mConnection.getHeaderFieldDate("Last-Modified"
                    , System.currentTimeMillis());
        }
    }

    private String getETag() {
        return mConnection == null ? null : mConnection.getHeaderField("ETag");
    }

    private Map<String, List<String>> getResponseHeaders() {
        return mConnection == null ? null : mConnection.getHeaderFields();
    }

    /**
     * Calling getResponseCode sends the request, including any body already written by writeBody,
     * and blocks until the status arrives. A 4xx or 5xx is returned as its code and does not raise
     * an exception.
     */
    private int getResponseCode() throws IOException {
        return mConnection == null ? -1 : mConnection.getResponseCode();
    }

    private String getResponseMessage() throws IOException {
        String result = null;
        if (mConnection != null && mConnection.getResponseMessage() != null) {
            // The status reason phrase is URL-decoded with the request charset; one that is not
            // URL-encoded (a lone '%') is kept as it came.
            try {
                result = URLDecoder.decode(mConnection.getResponseMessage()
                        , mRequest.charset);
            } catch (IllegalArgumentException e) {
                result = mConnection.getResponseMessage();
            }
        }
        return result;
    }
}

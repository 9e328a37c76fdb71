/*
 * Downloads a URL to a local file and resumes a partial file with a byte Range request.
 * performRequest appends the query parameters, then prepare takes the current file length as the
 * resume point, openConnection asks for the bytes after it, and initHeader adds the caller's
 * headers before the status is read. A 200 rewrites the file from the start, a 206 appends to it,
 * and progress is posted as a whole percentage of the total size. Once progress reaches 100, the
 * file's .dl0 suffix is replaced by the download's ext, the response builder is filled from the
 * response headers, and close releases the streams and the connection in every case.
 */
package com.torsano.lib.http.tool;

import android.text.TextUtils;

import com.torsano.lib.http.entry.ExDownload;
import com.torsano.lib.http.entry.ExRequest;
import com.torsano.lib.http.entry.ExResponse;
import com.torsano.lib.http.exception.ErrorConnection;
import com.torsano.lib.http.exception.ErrorConnectionRedirect;
import com.torsano.lib.http.exception.ExHttpException;
import com.torsano.lib.http.ible.IExHttpStack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 描述：执行文件下载
 */
public class ExHttpStackDownload implements IExHttpStack {

    /**
     * Connection, streams and target file of the call in progress. performRequest fills them step
     * by step, and close releases whichever were opened, so any of them can still be null when
     * close runs after an early failure.
     */
    private HttpURLConnection mConnection;
    private InputStream mInputStream;
    private FileOutputStream mOutputStream;
    private File mFile;

    /**
     * The request, its download record and the final URL with query parameters. prepare,
     * openConnection, initHeader and the response getters read them during the same performRequest
     * call, and each call overwrites them.
     */
    private ExRequest mRequest;
    private ExDownload mDownload;
    private String mUrl;

    /**
     * Extra headers passed in with the call; initHeader adds them after the request's own headers.
     */
    private Map<String, String> mAdditionalHeaders;

    /**
     * 开始执行下载流程
     */
    @Override
    public ExResponse performRequest(ExRequest request, Map<String, String> additionalHeaders)
            throws ExHttpException {
        /** 赋值 */
        mRequest = request;
        mUrl = request.url;
        mDownload = request.getDownload();
        mAdditionalHeaders = additionalHeaders;
        /** 创建返回  */
        ExResponse.Builder builder = new ExResponse.Builder(request.what);
        builder.setRequest(request);
        try {
            /** url 拼接条件参数, 空键或 null 值跳过 */
            StringBuilder url = new StringBuilder(mUrl);
            for (ExRequest.KeyValue item : request.queryStringParams) {
                if (!ExHttpUtils.isEmpty(item.key) && item.getValueStr() != null) {
                    url.append(url.indexOf("?") < 0 ? "?" : "&")
                            .append(URLEncoder.encode(item.key, request.charset).replace("+", "%20")).append("=")
                            .append(URLEncoder.encode(item.getValueStr(), request.charset).replace("+", "%20"));
                }
            }
            // Stored back so that openConnection opens the URL with its parameters.
            mUrl = url.toString();
            /** 准备本地文件 */
            prepare();
            /** 打开链接 */
            openConnection();
            /** 设置请求信息 */
            initHeader();
            /** 响应码  */
            final int responseCode = getResponseCode();
            /** 网络重定向 */
            if (responseCode == 301
                    || responseCode == 302) {
                // The connection follows the redirects that it can, so a 301 or 302 here is one it
                // would not follow (such as a change of protocol); asking again would give it again.
                throw new ErrorConnectionRedirect(responseCode + " " + mConnection.getHeaderField("Location"));
            } else if (responseCode == 200
                    || responseCode == 206) {
                /** 【200/206】 成功, 200 时从头写起, 文件总大小 (206 时为余下的大小加已下载的大小) */
                builder.setIsSuccess();
                // A 200 means the server sent the whole file, even if a Range was asked for. The
                // count therefore restarts at zero, and the file is rewritten from the start
                // instead of being appended to.
                if (responseCode == 200) {
                    mDownload.currSize = 0;
                }
                // Without a Content-Length (chunked) the total is unknown (-1) until the stream ends.
                final boolean sizeKnown = mConnection.getContentLength() >= 0;
                // For a 206 the Content-Length covers only the rest, so the bytes on disk are
                // added: 6000 remaining plus 4096 already saved gives 10096. A 200 with a
                // Content-Length of 0 gives 0 here, and the write block below is skipped.
                mDownload.totalSize = sizeKnown ? getContentLength() + mDownload.currSize : -1;
                mInputStream = mConnection.getInputStream();
                /** 判断资源 */
                if (mInputStream != null && (mDownload.totalSize > 0 || !sizeKnown)) {
                    /** 写入流信息, 206 时续写 */
                    mOutputStream = new FileOutputStream(mFile
                            , responseCode == 206);
                    /** 设置流回传大小  */
                    byte[] buffer = new byte[1024];
                    // Progress is a whole percentage of totalSize. With 4096 of 10096 bytes
                    // already saved it starts at 409600 / 10096 = 40, and it stays 0 while the
                    // size is unknown.
                    int len;
                    /** 赋值 */
                    int progress = sizeKnown ? (int) (mDownload.currSize * 100 / mDownload.totalSize) : 0;
                    /** 大于100修改为100 */
                    mDownload.currProgress = progress > 100 ? 100 : progress;
                    /** 回传信息 */
                    ExHttpUtils.postProgress(mRequest.callback, true, mDownload.totalSize);
                    // read returns -1 at the end of the stream, which ends the loop. Each chunk is
                    // written before the count grows, so currSize always matches the bytes in the
                    // file.
                    while ((len = mInputStream.read(buffer)) > 0) {
                        mOutputStream.write(buffer, 0, len);
                        mDownload.currSize += len;
                        /** 进度 */
                        progress = sizeKnown ? (int) (mDownload.currSize * 100 / mDownload.totalSize) : 0;
                        /** 相同不回传进度信息  */
                        if (mDownload.currProgress != progress && progress <= 100) {
                            mDownload.currProgress = progress > 100 ? 100 : progress;
                            ExHttpUtils.postProgress(mRequest.callback, false, mDownload.currSize);
                        }
                    }
                    /** 大小未知时, 读完即为总大小 */
                    if (!sizeKnown) {
                        // When the stream ends, the bytes read become the total and progress is
                        // set to 100, so the rename below runs and one final post reports the
                        // size.
                        mDownload.totalSize = mDownload.currSize;
                        mDownload.currProgress = 100;
                        ExHttpUtils.postProgress(mRequest.callback, false, mDownload.currSize);
                    }
                    /** 下载完成 */
                    if (mDownload.currProgress == 100) {
                        /** 已文件类型结束 */
                        String completeFilePath = mDownload.saveFilePath
                                .replace(".dl0", mDownload.ext);
                        /** 修改名字 */
                        if (renameFile(mDownload.saveFilePath, completeFilePath)) {
                            // The completed path is saveFilePath with ".dl0" replaced by the
                            // download's ext. If renameTo returns false, the record keeps the old
                            // path.
                            mDownload.saveFilePath = completeFilePath;
                        }
                    }
                }
            }
            /** 返回本次大小  */
            builder.setContentLength(getContentLength());
            builder.setLastModified(getLastModified());
            builder.setExpiration(getExpiration());
            builder.setETag(getETag());
            builder.setResponseMessage(getResponseMessage());
            builder.setResponseCode(responseCode);
            builder.setResponseHeaders(getResponseHeaders());
        } catch (IOException ioe) {
            // Any I/O failure, including one in the middle of the transfer, is wrapped. Bytes
            // already written stay in the file, so a later call with isOverride off resumes from
            // there through prepare.
            throw new ErrorConnection(ioe.getMessage(), ioe);
        } finally {
            // Runs on success and on failure, so the streams and the connection are released even
            // when an exception leaves this method.
            close();
        }
        /** 生成返回  */
        return builder.build();
    }

    /**
     * 关闭链接
     */
    @Override
    public void close() {
        if (mInputStream != null) {
            ExHttpUtils.closeQuietly(mInputStream);
        }
        if (mOutputStream != null) {
            ExHttpUtils.closeQuietly(mOutputStream);
        }
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }

    /**
     * 准备本地文件并记录已写入大小
     */
    private void prepare() throws IOException {
        // The file's length becomes the resume point. A missing file is created empty, giving 0.
        // With isOverride set, the file is deleted first, so its length reads 0 and the download
        // starts over; FileOutputStream creates the file again later.
        mFile = new File(mDownload.saveFilePath);
        /** 文件是否存在 */
        if (!mFile.exists()) {
            mFile.createNewFile();
        } else {
            /** 文件是否会覆盖 */
            if (mDownload.isOverride) {
                mFile.delete();
            }
        }
        /*** 当前写入大小   */
        mDownload.currSize = mFile.length();
    }

    /**
     * 打开连接
     */
    private void openConnection() throws IOException {
        /** 创建连接 */
        URL url = new URL(mUrl);
        mConnection = (HttpURLConnection) url.openConnection();
        /** 配置信息  */
        mConnection.setReadTimeout(mRequest.connectTimeout);
        mConnection.setConnectTimeout(mRequest.connectTimeout);
        /** 请求*/
        mConnection.setRequestProperty("Connection", "Keep-Alive");
        // initHeader runs after this, so a request header marked setHeader can replace this
        // Content-Type.
        mConnection.setRequestProperty("Content-Type", "application/octet-stream");
        /** 网络重定向 */
        mConnection.setInstanceFollowRedirects(true);
        /** 支持文件头 */
        if (mDownload.currSize > 0) {
            // Asks only for the bytes past those on disk, for example bytes=4096- after 4096 bytes
            // are saved. A server that answers 200 instead is handled as a full restart.
            mConnection.setRequestProperty("RANGE"
                    , "bytes=" + mDownload.currSize + "-");
        }
    }

    /**
     * 设置请求头信息
     */
    private void initHeader() {
        // Headers marked setHeader replace any earlier value of that key, while the others are
        // added beside it. Entries with an empty key or an empty value are skipped.
        List<ExRequest.Header> headers = mRequest.headers;
        /** 待设置信息 */
        if (headers != null) {
            /** 遍历设置信息 */
            for (ExRequest.Header header : headers) {
                /** 获取内容 */
                String key = header.key;
                String value = header.getValueStr();
                /** 是否有效 */
                if (ExHttpUtils.isEmpty(key) || ExHttpUtils.isEmpty(value)) {
                    continue;
                } else {
                    /** 待设置 */
                    if (header.setHeader) {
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
                // Extra headers are always added, never replaced, and come after the request's own
                // headers. Only an empty value causes one to be skipped.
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

    /**
     * 获取内容长度
     */
    private long getContentLength() {
        // Starts from the Content-Length header and falls back to available() on the input stream
        // when the header value is below 1. If that call fails, for example because the stream is
        // not open yet, the header value stays, which is -1 when the header is missing.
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
     * Expiry time in epoch milliseconds. A positive Cache-Control max-age wins, so max-age=60
     * gives now plus 60000. After that comes the connection's Expires value, then now plus the
     * request's cacheMaxAge, and finally Long.MAX_VALUE if none of these is positive.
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
                    // Only the first max-age token is read. A malformed value still stops the
                    // search and leaves the decision to the fallbacks below.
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
     * The Last-Modified header as epoch milliseconds, or the current time when the header is
     * absent or there is no connection.
     */
    private long getLastModified() {
        if (mConnection == null) {
            return System.currentTimeMillis();
        } else {
            return mConnection.getHeaderFieldDate("Last-Modified"
                    , System.currentTimeMillis());
        }
    }

    /**
     * Null when there is no connection or the response has no ETag header.
     */
    private String getETag() {
        return mConnection == null ? null : mConnection.getHeaderField("ETag");
    }

    private Map<String, List<String>> getResponseHeaders() {
        return mConnection == null ? null : mConnection.getHeaderFields();
    }

    /**
     * Reading the code makes the connection send the request and wait for the status line. The
     * result is -1 only when no connection exists.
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

    private String getResponseFileName() {
        /** 获取 */
        String disposition = mConnection.getHeaderField("Content-Disposition");
        if (!TextUtils.isEmpty(disposition)) {
            int index = disposition.indexOf("filename=");
            if (index > 0) {
                int begin = index + 9;
                int end = disposition.indexOf(";", begin);
                if (end < 0) {
                    end = disposition.length();
                }
                if (end > begin) {
                    try {
                        return URLDecoder.decode(disposition.substring(begin, end), mRequest.charset);
                    } catch (UnsupportedEncodingException ignore) {
                    }
                }
            }
        }
        return null;
    }

    private boolean isSupportRange() {
        /** 是否支持范围取值 */
        String accept = mConnection.getHeaderField("Accept-Ranges");
        if (accept != null) {
            return accept.contains("bytes");
        }
        /** 头文件 */
        String range = mConnection.getHeaderField("Content-Range");
        return range != null && range.contains("bytes");
    }

    /**
     * 完成更新文件名字
     */
    private boolean renameFile(String oldPath, String newPath) {
        /** 获取文件 */
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        /** 改成新名字 */
        return oldFile.renameTo(newFile);
    }
}

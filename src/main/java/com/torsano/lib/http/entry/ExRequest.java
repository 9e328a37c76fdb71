/*
 * Holds everything needed to send one HTTP request: url, method, headers, query, form and file
 * parameters, cache, proxy and SSL settings, plus redirect, convert and cache rules. A Builder
 * collects these values, and build() moves them into a request whose identity fields are final
 * while cache, timeout and transport fields stay public and mutable. setQueue and setSequence
 * attach the owning queue and a sequence number, and finish() hands the request back to that
 * queue. The body is created on first call to getRequestBody() and then reused, and requests order
 * among themselves by priority.
 */
package com.torsano.lib.http.entry;

import com.torsano.lib.http.ExHttp;
import com.torsano.lib.http.body.ExFileBody;
import com.torsano.lib.http.body.ExInputStreamBody;
import com.torsano.lib.http.body.ExMultipartBody;
import com.torsano.lib.http.body.ExStringBody;
import com.torsano.lib.http.body.ExUrlEncodedParamsBody;
import com.torsano.lib.http.ible.IExCache;
import com.torsano.lib.http.ible.IExConvert;
import com.torsano.lib.http.ible.IExRedirect;
import com.torsano.lib.http.ible.IExRequestBody;
import com.torsano.lib.http.tool.ExHttpQueue;
import com.torsano.lib.http.tool.ExHttpUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * Description: Http请求信息
 */
public class ExRequest implements Comparable {
    /**
     * Used as the what value when none applies, for example in an ExError built from an exception.
     */
    public static final int DEFAULT_WHAT = -1;
    public static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * 请求标识
     */
    public final int what;

    /**
     * 请求接口
     */
    public final String url;

    /**
     * 请求方式
     */
    public final ExHttp.Method method;

    /**
     * An arbitrary object passed through from the builder; nothing in this class reads it.
     */
    public final Object remark;

    /**
     * 回调接口
     */
    public final ExHttp.RequestCallback callback;

    /**
     * 请求的参数的header
     */
    public final List<Header> headers;

    /**
     * 请求url参数
     */
    public final List<KeyValue> queryStringParams;

    /**
     * 请求FORM参数
     */
    public final List<KeyValue> bodyParams;

    /**
     * 上传文件信息
     */
    public final List<KeyValue> fileParams;

    /**
     * 请求的优先级
     */
    public ExHttp.Priority priority;

    /**
     * 缓存类型
     */
    public ExHttp.CacheType cacheType;

    /**
     * Set from the builder, where setCacheType turns it on for any cache type other than NONE.
     */
    public boolean shouldCache;

    /**
     * 主体内容
     */
    public String bodyContent;

    /**
     * 继承的解析类
     */
    public Class<?> responseClazz;

    /**
     * 是否使用formData提交
     */
    public boolean isMultipart;

    /**
     * 缓存有效时间
     */
    public int cacheTimeout;

    /**
     * 缓存在服务器上有效时间
     */
    public int cacheMaxAge;

    /**
     * 联网超时时间
     */
    public int connectTimeout;

    /**
     * 代理服务器信息
     */
    public Proxy proxy;

    /**
     * SSL证书信息
     */
    public SSLSocketFactory sslSocketFactory;

    /**
     * 是否需要校验主机连接
     */
    public boolean hostNameVerify;

    /**
     * 编码格式,默认UTF-8
     */
    public String charset = DEFAULT_CHARSET;

    /**
     * Cache缓存的唯一标识
     */
    public String cacheKey = "";

    /**
     * Cache缓存的唯一组标识,未设置时使用url
     */
    public String cacheGroupKey = "";

    /**
     * 每个请求的标识
     */
    public String tag = "";

    /**
     * 重定向规则
     */
    private IExRedirect redirectIEx;

    /**
     * 数据结果转化规则
     */
    private IExConvert convertIEx;

    /**
     * Cache的数据规则
     */
    private IExCache cacheIEx;

    /**
     * 主体请求参数
     */
    private IExRequestBody requestBodyIEx;

    /**
     * 当前请求的队列
     */
    private ExHttpQueue mQueue;

    /**
     * 请求序列号
     */
    private int mSequence;

    /**
     * 文件的下载信息
     */
    private ExDownload mDownload;

    /**
     * 是否取消请求
     */
    public boolean isCancel;

    /**
     * 是否被拦截
     */
    public boolean isIntercept;

    //=======================================================================//
    public final static class Header extends KeyValue {
        /**
         * Extra flag carried alongside the key and value; addHeader(key, value) leaves it false.
         */
        public final boolean setHeader;

        public Header(String key, String value, boolean setHeader) {
            super(key, value);
            this.setHeader = setHeader;
        }
    }

    /**
     * Equality and hash use only key, so two pairs with the same key and different values are
     * equal. Lists of them can still hold duplicates, because add does not check.
     */
    public static class KeyValue {
        public final String key;
        public final Object value;

        public KeyValue(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Returns null rather than "null" when value is null.
         */
        public String getValueStr() {
            return (value == null ? null : value.toString());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            // getClass() rather than instanceof, so a Header never equals a plain KeyValue with
            // the same key.
            if (o == null || getClass() != o.getClass())
                return false;

            KeyValue keyValue = (KeyValue) o;

            if (key != null ? !key.equals(keyValue.key) : keyValue.key != null)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the key alone, consistent with equals; a null key hashes to 0.
            return key != null ? key.hashCode() : 0;
        }
    }

    //================================================================================//

    private ExRequest(Builder builder) {
        // The four lists are taken by reference, not copied, so adding to the builder after
        // build() also changes this request. Several requests built from one builder share them
        // too.
        what = builder.what;
        url = builder.url;
        method = builder.method;
        remark = builder.remark;
        callback = builder.callback;

        headers = builder.headers;
        queryStringParams = builder.queryStringParams;
        bodyParams = builder.bodyParams;
        fileParams = builder.fileParams;

        // priority is DEFAULT and cacheType stays null unless the builder setters were called.
        priority = builder.priority;
        // Assigned with no null check, so cacheType is null unless setCacheType was called.
        cacheType = builder.cacheType;
        shouldCache = builder.shouldCache;

        bodyContent = builder.bodyContent;
        responseClazz = builder.responseClazz;

        isMultipart = builder.isMultipart;
        cacheTimeout = builder.cacheTimeout;
        cacheMaxAge = builder.cacheMaxAge;
        connectTimeout = builder.connectTimeout;

        proxy = builder.proxy;
        sslSocketFactory = builder.sslSocketFactory;
        hostNameVerify = builder.hostNameVerify;
        charset = builder.charset;

        redirectIEx = builder.redirectIEx;
        convertIEx = builder.convertIEx;
        cacheIEx = builder.cacheIEx;
        mDownload = builder.download;
    }

    /**
     * Only sets the flag; the request is not removed from its queue here.
     */
    public void cancel() {
        isCancel = true;
    }

    /**
     * 完成请求，从请求队列移除当前的请求
     */
    public void finish() {
        // Without a queue set by setQueue this does nothing.
        if (mQueue != null) {
            mQueue.finish(this);
        }
    }

    /**
     * 设置请求队列
     *
     * @param queue 请求队列
     */
    public void setQueue(ExHttpQueue queue) {
        mQueue = queue;
    }

    /**
     * 设置当前的请求序列
     *
     * @param sequence 请求序列
     */
    public void setSequence(int sequence) {
        mSequence = sequence;
    }

    public int getSequence() {
        return mSequence;
    }

    /**
     * 设置文件下载信息
     *
     * @param download 下载信息
     */
    public void setDownload(ExDownload download) {
        mDownload = download;
    }

    public ExDownload getDownload() {
        return mDownload;
    }

    /**
     * 如果获取{@link ExRequest#cacheKey}
     * 如果未设置{@link ExRequest#cacheKey},那么cachKey = url
     * <p>
     * Note:默认cacheKey为链接地址,如果链接地址携带的参数是变动的,而需要的的是相同的,那么需要用户自己添加cacheKey
     *
     * @return 得到其{@link ExRequest#cacheKey}的MD5值
     */
    public String getCacheKey() {
        // Writes url into cacheKey when it is empty, so after the first call the field holds the
        // url. The value returned is ExHttpUtils.getMD5 of the key, not the key itself.
        if (ExHttpUtils.isEmpty(cacheKey)) {
            cacheKey = url;
        }
        return ExHttpUtils.getMD5(cacheKey);
    }

    /**
     * 得到{@link ExRequest#cacheGroupKey}的MD5值
     *
     * @return 得到其{@link ExRequest#cacheGroupKey}的MD5值
     */
    public String getCacheGroupKey() {
        // Same fallback as getCacheKey: an empty group key becomes the url, then the hashed value
        // is returned.
        if (ExHttpUtils.isEmpty(cacheGroupKey)) {
            cacheGroupKey = url;
        }
        return ExHttpUtils.getMD5(cacheGroupKey);
    }

    public IExRedirect getRedirectIEx() {
        return redirectIEx;
    }

    public IExConvert getConvertIEx() {
        return convertIEx;
    }

    public IExCache getCacheIEx() {
        return cacheIEx;
    }

    /**
     * 得到请求的主体数据
     * <ol>
     * <li>主体字符串</li>
     * <li>单个文件、输入流、字节数组或字符串,否则multipart</li>
     * <li>url编码的键值对</li>
     * </ol>
     *
     * @return 请求的主体数据,没有时为null
     * @throws IOException 创建主体数据时可能出现异常
     */
    public IExRequestBody getRequestBody() throws IOException {
        // Once a body has been built it is returned on every later call, so changes to bodyContent
        // or the parameter lists afterwards have no effect.
        if (ExHttpUtils.isEmpty(requestBodyIEx) == false) {
            return requestBodyIEx;
        }

        // 请求字符串
        if (ExHttpUtils.isEmpty(bodyContent) == false) {
            requestBodyIEx = new ExStringBody(bodyContent, charset);
            return requestBodyIEx;
        }

        // 上传文件信息
        if (!ExHttpUtils.isEmpty(fileParams)) {
            // Multipart when requested or when there is more than one file entry. With exactly one
            // entry and isMultipart false, its value picks the body type: File, InputStream,
            // byte[] or String.
            if (isMultipart || fileParams.size() > 1) {
                requestBodyIEx = new ExMultipartBody(fileParams, charset);
            } else {
                // Example: a single entry holding a File gives an ExFileBody. A single entry whose
                // value is none of the four checked types leaves requestBodyIEx null, and null is
                // returned.
                KeyValue file = fileParams.get(0);
                Object value = file.value;
                if (value instanceof File) {
                    requestBodyIEx = new ExFileBody((File) value);
                }

                if (value instanceof InputStream) {
                    requestBodyIEx = new ExInputStreamBody((InputStream) value);
                }

                if (value instanceof byte[]) {
                    requestBodyIEx = new ExInputStreamBody(new ByteArrayInputStream((byte[]) value));
                }

                if (value instanceof String) {
                    requestBodyIEx = new ExStringBody(value.toString(), charset);
                }
            }
            // Once fileParams is non-empty the method returns here, so bodyParams are never used
            // alongside files.
            return requestBodyIEx;
        }

        // 文本信息
        if (!ExHttpUtils.isEmpty(bodyParams)) {
            // Form parameters are used only when there is no body string and no file entry; with
            // neither, the method returns null.
            requestBodyIEx = new ExUrlEncodedParamsBody(bodyParams, charset);
        }

        return requestBodyIEx;
    }

    /**
     * 通过请求级别提供比较的条件
     *
     * @param another 另外一个实例
     * @return 优先级比较结果
     */
    @Override
    public int compareTo(Object another) {
        // Any argument that is not an ExRequest compares as equal (0). Between two requests a null
        // priority would throw, since priority is dereferenced directly.
        if (another instanceof ExRequest) {
            ExRequest that = (ExRequest) another;
            // Ordering follows the declaration order of ExHttp.Priority.
            return this.priority.compareTo(that.priority);
        }
        return 0;
    }

    //=======================================================================//

    /**
     * 请求信息的构建器
     */
    public static class Builder {
        /**
         * 请求标识
         */
        public int what;

        /**
         * 请求接口
         */
        public String url;

        /**
         * 请求方式
         */
        public ExHttp.Method method;

        /**
         * 数据来源实体
         */
        public Object remark;

        /**
         * 回调接口
         */
        public ExHttp.RequestCallback callback;

        /**
         * 请求的请求头部
         */
        public List<Header> headers;

        /**
         * 请求url参数
         */
        public List<KeyValue> queryStringParams;

        /**
         * 请求FORM参数
         */
        public List<KeyValue> bodyParams;

        /**
         * 上传文件参数
         */
        public List<KeyValue> fileParams;

        /**
         * Defaults to DEFAULT, so a request built without setPriority still has a priority to
         * compare.
         */
        public ExHttp.Priority priority = ExHttp.Priority.DEFAULT;

        public ExHttp.CacheType cacheType;

        public boolean shouldCache;

        public String bodyContent;

        public Class<?> responseClazz;

        public boolean isMultipart;

        public int cacheTimeout;

        public int cacheMaxAge;

        public int connectTimeout;

        public Proxy proxy;

        public SSLSocketFactory sslSocketFactory;

        public boolean hostNameVerify;

        public String charset = DEFAULT_CHARSET;

        /**
         * 重定向
         */
        public IExRedirect redirectIEx;

        /**
         * 数据结果转化
         */
        public IExConvert convertIEx;

        /**
         * Cache的数据规则
         */
        public IExCache cacheIEx;

        /**
         * 文件的下载信息
         */
        public ExDownload download;

        /**
         * Creates four empty lists, so the add methods can be called at once and the request never
         * gets null lists from this builder.
         */
        public Builder(int what, String url, ExHttp.Method method, Object remark, ExHttp.RequestCallback callback) {
            this.what = what;
            this.url = url;
            this.method = method;
            this.remark = remark;
            this.callback = callback;
            headers = new ArrayList<>();
            queryStringParams = new ArrayList<>();
            bodyParams = new ArrayList<>();
            fileParams = new ArrayList<>();
        }

        public Builder setPriority(ExHttp.Priority priority) {
            this.priority = priority;
            return this;
        }

        /**
         * shouldCache is only ever switched on here. Calling setCacheType(NONE) after another type
         * leaves it true, and passing null also sets it true because null is not NONE.
         */
        public Builder setCacheType(ExHttp.CacheType cacheType) {
            this.cacheType = cacheType;
            if (cacheType != ExHttp.CacheType.NONE) {
                shouldCache = true;
            }
            return this;
        }

        public Builder setBodyContent(String bodyContent) {
            this.bodyContent = bodyContent;
            return this;
        }

        public Builder setResponseClazz(Class<?> responseClazz) {
            this.responseClazz = responseClazz;
            return this;
        }

        public Builder setIsMultipart(boolean isMultipart) {
            this.isMultipart = isMultipart;
            return this;
        }

        public Builder setCacheTimeout(int cacheTimeout) {
            this.cacheTimeout = cacheTimeout;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setCacheMaxAge(int cacheMaxAge) {
            this.cacheMaxAge = cacheMaxAge;
            return this;
        }

        public Builder setProxy(Proxy proxy) {
            this.proxy = proxy;
            return this;
        }

        public Builder setSSLSocketFactory(SSLSocketFactory factory) {
            sslSocketFactory = factory;
            return this;
        }

        public Builder setHostNameVerify(boolean hostNameVerify) {
            this.hostNameVerify = hostNameVerify;
            return this;
        }

        /**
         * Used by getRequestBody for string, multipart and url-encoded bodies; a null here is
         * passed through to them unchanged.
         */
        public Builder setCharset(String charset) {
            this.charset = charset;
            return this;
        }

        public Builder setRuleOfRedirect(IExRedirect redirect) {
            redirectIEx = redirect;
            return this;
        }

        public Builder setRuleOfConvert(IExConvert convert) {
            convertIEx = convert;
            return this;
        }

        public Builder setRuleOfCache(IExCache cache) {
            cacheIEx = cache;
            return this;
        }

        /**
         * Delegates with setHeader false.
         */
        public Builder addHeader(String key, String value) {
            addHeader(key, value, false);
            return this;
        }

        public Builder addHeader(String key, String value, boolean setHeader) {
            headers.add(new Header(key, value, setHeader));
            return this;
        }

        public Builder addQueryParam(String key, String value) {
            queryStringParams.add(new KeyValue(key, value));
            return this;
        }

        public Builder addBodyParam(String key, Object value) {
            bodyParams.add(new KeyValue(key, value));
            return this;
        }

        /**
         * Value may be a File, InputStream, byte[] or String for the single-entry case in
         * getRequestBody; other types only work in multipart.
         */
        public Builder addFileParam(String key, Object value) {
            fileParams.add(new KeyValue(key, value));
            return this;
        }

        /**
         * Each call makes a new request that shares this builder's list objects.
         */
        public ExRequest build() {
            return new ExRequest(this);
        }
    }
}

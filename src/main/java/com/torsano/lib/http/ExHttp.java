/*
 * Builds and dispatches HTTP requests, uploads and downloads through up to three worker queues,
 * each created on demand with a pluggable stack. Each public overload reduces to one of three
 * `builder` methods, which fill an `ExRequest.Builder`. That builder then goes to `request`,
 * `execute`, `upload` or `download`, which check that the matching queue exists and run `prepare`.
 * `prepare` applies the overridable configuration hooks, wraps the callback so the record hooks
 * see every result, builds the request, asks `onInterceptRequest` whether to hold it back, and
 * computes cache keys when the request is cacheable. Subclasses supply the three abstract hooks
 * and may override the `init*` and `ruleOf*` methods to change timeouts, headers, URL rewriting,
 * caching, conversion and redirects.
 */
package com.torsano.lib.http;

import android.content.Context;

import com.torsano.lib.http.entry.ExDownload;
import com.torsano.lib.http.entry.ExError;
import com.torsano.lib.http.entry.ExRequest;
import com.torsano.lib.http.entry.ExResponse;
import com.torsano.lib.http.ible.IExCache;
import com.torsano.lib.http.ible.IExConvert;
import com.torsano.lib.http.ible.IExHttpMethod;
import com.torsano.lib.http.ible.IExHttpStack;
import com.torsano.lib.http.ible.IExNetwork;
import com.torsano.lib.http.ible.IExRedirect;
import com.torsano.lib.http.tool.ExHttpQueue;
import com.torsano.lib.http.tool.ExHttpStackDownload;
import com.torsano.lib.http.tool.ExHttpStackRequest;
import com.torsano.lib.http.tool.ExHttpUtils;
import com.torsano.lib.http.tool.ExNetwork;

import java.io.File;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

@SuppressWarnings("unused")
public abstract class ExHttp implements IExHttpMethod {

    public static final String TAG = ExHttp.class.getName();

    /**
     * Thirty seconds written as 1000 * 30, i.e. 30000; `initRequestTime` returns it by default and
     * `prepare` passes it to `setConnectTimeout`.
     */
    public static final int DEFAULT_REQUEST_TIME = 1000 * 30;
    /**
     * Default returned by `initCacheTime`, which `prepare` hands to `setCacheTimeout` unchanged.
     */
    public static final int DEFAULT_CACHE_TIME = -1;

    /**
     * Static and overwritten by every constructor call, so `getContext` returns the context of
     * whichever instance was built last, shared by all instances.
     */
    private static Context mContext;

    /**
     * Used by both `request` and `execute`; stays unset unless `initQueueRequest` runs or the
     * two-argument constructor gets a stack.
     */
    private ExHttpQueue mHttpQueue;
    private ExHttpQueue mHttpDownloadQueue;
    private ExHttpQueue mHttpUploadQueue;

    //region ********** # 创建并初始化 Http 请求队列 #**********

    public static ExHttpQueue newRequestQueue() {
        // A null stack makes the overload below fall back to `ExHttpStackRequest`.
        return newRequestQueue(null);
    }

    public static ExHttpQueue newRequestQueue(IExHttpStack stack) {
        // Any stack that is null is replaced, so the queue always has a concrete stack to hand to
        // `ExNetwork`.
        if (stack == null) {
            stack = new ExHttpStackRequest();
        }
        IExNetwork network = new ExNetwork(stack);
        final ExHttpQueue queue = new ExHttpQueue(network);
        // The queue is started before it is returned, so a caller may add requests to it straight
        // away.
        queue.start();
        return queue;
    }

    public static ExHttpQueue newDownloadQueue() {
        return newDownloadQueue(null);
    }

    public static ExHttpQueue newDownloadQueue(IExHttpStack stack) {
        // Downloads default to `ExHttpStackDownload`, unlike the request and upload queues, which
        // default to `ExHttpStackRequest`.
        if (stack == null) {
            stack = new ExHttpStackDownload();
        }
        IExNetwork network = new ExNetwork(stack);
        final ExHttpQueue queue = new ExHttpQueue(network);
        queue.start();
        return queue;
    }

    public static ExHttpQueue newUploadQueue() {
        return newUploadQueue(null);
    }

    public static ExHttpQueue newUploadQueue(IExHttpStack stack) {
        // Uploads share the request stack class by default; only the pool size passed below sets
        // this queue apart from the request queue.
        if (stack == null) {
            stack = new ExHttpStackRequest();
        }
        IExNetwork network = new ExNetwork(stack);
        // uploads run on a single worker thread
        final ExHttpQueue queue = new ExHttpQueue(
                network, ExHttpQueue.DEFAULT_NETWORK_THREAD_SINGLE_POOL_SIZE);
        queue.start();
        return queue;
    }

    // endregion -----------------------------------------

    //region ********** # 创建一个 Http 请求的实例 #**********

    public static ExHttp newInstance(Context context) {
        // The anonymous subclass intercepts nothing and records nothing, and it creates no queues,
        // because the one-argument constructor passes a null stack; callers must run an
        // `initQueue*` method before sending.
        return new ExHttp(context) {
            @Override
            protected boolean onInterceptRequest(ExRequest request) {
                return false;
            }

            @Override
            protected void onRecordSuccess(ExResponse response) {

            }

            @Override
            protected void onRecordError(ExError error, int minute, String message) {

            }

        };
    }

    /**
     * Only the request queue is created, so `upload` or `download` on this instance throws until
     * its own queue is initialised.
     */
    public static ExHttp newInstanceRequest(Context context) {
        ExHttp http = newInstance(context);
        http.initQueueRequest(null);
        return http;
    }

    public static ExHttp newInstanceUpload(Context context) {
        ExHttp http = newInstance(context);
        http.initQueueUpload(null);
        return http;
    }

    public static ExHttp newInstanceDownload(Context context) {
        ExHttp http = newInstance(context);
        http.initQueueDownload(null);
        return http;
    }

    // endregion -----------------------------------------

    //region ********** # 添加一个 Http 请求 #**********

    @Override
    public ExRequest request(int what, String url, Method method, Object remark, RequestCallback callback) {
        // Every `request` overload fills the missing parts with nulls and, when no type is given,
        // with `CacheType.NONE`. Then it goes through the general `builder` and
        // `request(ExRequest.Builder)`.
        return request(builder(what, url, method, null, null, null, CacheType.NONE, remark, callback));
    }

    @Override
    public ExRequest request(int what, String url, Method method, Map<String, Object> param_body, Object remark, RequestCallback callback) {
        return request(builder(what, url, method, null, param_body, null, CacheType.NONE, remark, callback));
    }

    @Override
    public ExRequest request(int what, String url, Method method, Map<String, Object> param_body, CacheType type, Object remark, RequestCallback callback) {
        return request(builder(what, url, method, null, param_body, null, type, remark, callback));
    }

    @Override
    public ExRequest request(int what, String url, Method method, Map<String, String> param_url, Map<String, Object> param_body, Object remark, RequestCallback callback) {
        return request(builder(what, url, method, param_url, param_body, null, CacheType.NONE, remark, callback));
    }

    @Override
    public ExRequest request(int what, String url, Method method, Map<String, String> param_url, Map<String, Object> param_body, CacheType type, Object remark, RequestCallback callback) {
        return request(builder(what, url, method, param_url, param_body, null, type, remark, callback));
    }

    @Override
    public ExRequest request(int what, String url, Method method, String content, Object remark, RequestCallback callback) {
        return request(builder(what, url, method, null, null, content, CacheType.NONE, remark, callback));
    }

    @Override
    public ExRequest request(int what, String url, Method method, String content, CacheType type, Object remark, RequestCallback callback) {
        return request(builder(what, url, method, null, null, content, type, remark, callback));
    }

    @Override
    public ExRequest request(int what, String url, Method method, Map<String, String> param_url, String content, Object remark, RequestCallback callback) {
        return request(builder(what, url, method, param_url, null, content, CacheType.NONE, remark, callback));
    }

    @Override
    public ExRequest request(int what, String url, Method method, Map<String, String> param_url, String content, CacheType type, Object remark, RequestCallback callback) {
        return request(builder(what, url, method, param_url, null, content, type, remark, callback));
    }

    @Override
    public ExRequest request(int what, String url, Method method, Map<String, String> param_url, Map<String, Object> param_body, String content, CacheType type, Object remark, RequestCallback callback) {
        return request(builder(what, url, method, param_url, param_body, content, type, remark, callback));
    }

    // endregion -----------------------------------------

    //region ********** # 立即执行一个 Http 请求 #**********

    @Override
    public ExRequest execute(int what, String url, Method method, Object remark, RequestCallback callback) {
        // The `execute` overloads mirror the `request` overloads argument for argument; they
        // differ only in calling `execute(ExRequest.Builder)`, which also uses the request queue.
        return execute(builder(what, url, method, null, null, null, CacheType.NONE, remark, callback));
    }

    @Override
    public ExRequest execute(int what, String url, Method method, Map<String, Object> param_body, Object remark, RequestCallback callback) {
        return execute(builder(what, url, method, null, param_body, null, CacheType.NONE, remark, callback));
    }

    @Override
    public ExRequest execute(int what, String url, Method method, Map<String, Object> param_body, CacheType type, Object remark, RequestCallback callback) {
        return execute(builder(what, url, method, null, param_body, null, type, remark, callback));
    }

    @Override
    public ExRequest execute(int what, String url, Method method, Map<String, String> param_url, Map<String, Object> param_body, Object remark, RequestCallback callback) {
        return execute(builder(what, url, method, param_url, param_body, null, CacheType.NONE, remark, callback));
    }

    @Override
    public ExRequest execute(int what, String url, Method method, Map<String, String> param_url, Map<String, Object> param_body, CacheType type, Object remark, RequestCallback callback) {
        return execute(builder(what, url, method, param_url, param_body, null, type, remark, callback));
    }

    @Override
    public ExRequest execute(int what, String url, Method method, String content, Object remark, RequestCallback callback) {
        return execute(builder(what, url, method, null, null, content, CacheType.NONE, remark, callback));
    }

    @Override
    public ExRequest execute(int what, String url, Method method, String content, CacheType type, Object remark, RequestCallback callback) {
        return execute(builder(what, url, method, null, null, content, type, remark, callback));
    }

    @Override
    public ExRequest execute(int what, String url, Method method, Map<String, String> param_url, String content, Object remark, RequestCallback callback) {
        return execute(builder(what, url, method, param_url, null, content, CacheType.NONE, remark, callback));
    }

    @Override
    public ExRequest execute(int what, String url, Method method, Map<String, String> param_url, String content, CacheType type, Object remark, RequestCallback callback) {
        return execute(builder(what, url, method, param_url, null, content, type, remark, callback));
    }

    @Override
    public ExRequest execute(int what, String url, Method method, Map<String, String> param_url, Map<String, Object> param_body, String content, CacheType type, Object remark, RequestCallback callback) {
        return execute(builder(what, url, method, param_url, param_body, content, type, remark, callback));
    }

    // endregion -----------------------------------------

    //region ********** # 添加一个 Http 下载 #**********

    @Override
    public ExRequest download(int what, String url, Object remark, DownloadCallback callback) {
        // Without a file, the download is named `ExDownload.CONSTANT_DEFAULT_NAME`, with an empty
        // save path and the extension ".dl0".
        return download(what, url, null, ExDownload.CONSTANT_DEFAULT_NAME, "", ".dl0", remark, callback);
    }

    @Override
    public ExRequest download(int what, String url, Map<String, String> param_url, Object remark, DownloadCallback callback) {
        return download(what, url, param_url, ExDownload.CONSTANT_DEFAULT_NAME, "", ".dl0", remark, callback);
    }

    @Override
    public ExRequest download(int what, String url, File file, Object remark, DownloadCallback callback) {
        return download(what, url, null, file, remark, callback);
    }

    @Override
    public ExRequest download(int what, String url, Map<String, String> param_url, File file, Object remark, DownloadCallback callback) {
        // The target file is split into name, save path and extension by the `ExDownload` helpers
        // and passed to the string overload, so both entry points meet in one place.
        return download(what, url, param_url, ExDownload.getName(file), ExDownload.getSaveFilePath(file), ExDownload.getExt(file), remark, callback);
    }

    @Override
    public ExRequest download(int what, String url, String name, String save, String ext, Object remark, DownloadCallback callback) {
        return download(what, url, null, name, save, ext, remark, callback);
    }

    @Override
    public ExRequest download(int what, String url, Map<String, String> param_url, String name, String save, String ext, Object remark, DownloadCallback callback) {
        // The same `name` fills the first two `ExDownload.Builder` arguments. The download is then
        // always sent as POST through the download-specific `builder`.
        final ExDownload.Builder download = new ExDownload.Builder(name, name, save, ext);
        return download(builder(what, url, Method.POST, param_url, download.build(), remark, callback));
    }

    // endregion -----------------------------------------

    //region ********** # 添加一个 Http 上传 #**********

    @Override
    public ExRequest upload(int what, String url, Map<String, File> files, Object remark, UploadCallback callback) {
        return upload(what, url, null, files, remark, callback);
    }

    @Override
    public ExRequest upload(int what, String url, Map<String, String> param_url, Map<String, File> files, Object remark, UploadCallback callback) {
        // Rewraps each single file as a one-element list, because the upload `builder` takes a map
        // of lists.
        Map<String, List<File>> map = new HashMap<>();
        List<File> temp;
        // `files.keySet()` is called directly, so `files` must not be null.
        for (String key : files.keySet()) {
            File file = files.get(key);
            // Entries whose file `isEmpty` reports as empty are dropped, e.g. {"a": fileA, "b":
            // empty} becomes {"a": [fileA]}; if every entry is dropped, the request still goes out
            // without file parts.
            if (!ExHttpUtils.isEmpty(file)) {
                temp = new ArrayList<>();
                temp.add(file);
                map.put(key, temp);
            }
        }
        // Uploads are always POST and go to the upload queue.
        return upload(builder(what, url, Method.POST, param_url, map, remark, callback));
    }

    @Override
    public ExRequest upload(int what, String url, File file, Object remark, UploadCallback callback) {
        return upload(what, url, null, file, remark, callback);
    }

    @Override
    public ExRequest upload(int what, String url, Map<String, String> param_url, File file, Object remark, UploadCallback callback) {
        Map<String, List<File>> map = new HashMap<>();
        List<File> temp;
        if (!ExHttpUtils.isEmpty(file)) {
            temp = new ArrayList<>();
            temp.add(file);
            // The form key is the file's own name, so uploading /tmp/x.png sends it under "x.png".
            map.put(file.getName(), temp);
        }
        // When the file is empty, the map stays empty and the upload is still sent with only the
        // query parameters.
        return upload(builder(what, url, Method.POST, param_url, map, remark, callback));
    }

    @Override
    public ExRequest upload(int what, String url, String filename, List<File> files, Object remark, UploadCallback callback) {
        return upload(what, url, null, filename, files, remark, callback);
    }

    @Override
    public ExRequest upload(int what, String url, Map<String, String> param_url, String filename, List<File> files, Object remark, UploadCallback callback) {
        // All kept files share one key, `filename`, and `builder` adds each of them under that
        // same key in list order.
        Map<String, List<File>> map = new HashMap<>();
        List<File> temp = new ArrayList<>();
        for (File file : files) {
            if (!ExHttpUtils.isEmpty(file)) {
                temp.add(file);
            }
        }
        // The key is added only when at least one file survives, so an empty or all-empty list
        // sends no file parts.
        if (!temp.isEmpty()) {
            map.put(filename, temp);
        }
        return upload(builder(what, url, Method.POST, param_url, map, remark, callback));
    }

    // endregion -----------------------------------------

    //region ********** # 获取 Context 的实例 #**********

    public static Context getContext() {
        // Null until the first `ExHttp` is constructed.
        return mContext;
    }

    // endregion -----------------------------------------

    //region ********** # Http 请求的初始化方法 #**********

    public ExHttp(Context context) {
        this(context, null);
    }

    /**
     * A non-empty stack sets up all three queues with that same stack instance; with a null stack,
     * no queue exists until an `initQueue*` call.
     */
    public ExHttp(Context context, IExHttpStack stack) {
        mContext = context;
        if (!ExHttpUtils.isEmpty(stack)) {
            initQueueRequest(stack);
            initQueueUpload(stack);
            initQueueDownload(stack);
        }
    }

    /**
     * Each `initQueue*` call builds and starts a new queue and replaces the field, so requests
     * sent afterwards go to the new queue.
     */
    public void initQueueRequest(IExHttpStack stack) {
        mHttpQueue = newRequestQueue(stack);
    }

    public void initQueueUpload(IExHttpStack stack) {
        mHttpUploadQueue = newUploadQueue(stack);
    }

    public void initQueueDownload(IExHttpStack stack) {
        mHttpDownloadQueue = newDownloadQueue(stack);
    }

    // endregion -----------------------------------------

    //region ********** # 创建 Http 请求对象 #**********

    /**
     * 创建一个 普通的 Http 请求
     *
     * @param what       即使用者自定义标识
     * @param url        请求地址
     * @param method     请求方式
     * @param param_url  请求参数
     * @param param_body 请求参数
     * @param content    请求内容
     * @param type       数据缓存
     * @param remark     请求对象
     * @param callback   回调接口
     */
    public ExRequest.Builder builder(int what, String url, Method method, Map<String, String> param_url, Map<String, Object> param_body, String content, CacheType type, Object remark, RequestCallback callback) {
        // The URL passes through `reWriteURL` before the builder sees it, so query parameters,
        // interception and the default cache keys all work from the rewritten URL.
        ExRequest.Builder builder = new ExRequest.Builder(what, reWriteURL(url), method, remark, callback);
        builder.setCacheType(type);
        // Query parameters are added one by one in the map's iteration order; an empty or null map
        // adds none.
        if (!ExHttpUtils.isEmpty(param_url)) {
            for (String key : param_url.keySet())
                builder.addQueryParam(key, param_url.get(key));
        }
        // Body parameters and `content` are not exclusive: when both are non-empty, the builder
        // receives both, and how they combine is up to `ExRequest.Builder`.
        if (!ExHttpUtils.isEmpty(param_body)) {
            for (String key : param_body.keySet())
                builder.addBodyParam(key, param_body.get(key));
        }
        if (!ExHttpUtils.isEmpty(content)) {
            builder.setBodyContent(content);
        }
        return builder;
    }

    /**
     * 创建一个 下载的 Http 请求
     *
     * @param what      即使用者自定义标识
     * @param url       请求地址
     * @param method    请求方式
     * @param param_url 请求参数
     * @param download  下载配置
     * @param remark    请求对象
     * @param callback  回调接口
     */
    public ExRequest.Builder builder(int what, String url, Method method, Map<String, String> param_url, ExDownload download, Object remark, DownloadCallback callback) {
        // Unlike the general builder, this one never calls `setCacheType`, so a download keeps
        // whatever cache type `ExRequest.Builder` starts with.
        ExRequest.Builder builder = new ExRequest.Builder(what, reWriteURL(url), method, remark, callback);
        if (!ExHttpUtils.isEmpty(param_url)) {
            for (String key : param_url.keySet())
                builder.addQueryParam(key, param_url.get(key));
        }
        // The `ExDownload` is assigned straight to the builder field, with no setter involved.
        builder.download = download;
        return builder;
    }

    /**
     * 创建一个 上传的 Http 请求
     *
     * @param what      即使用者自定义标识
     * @param url       请求地址
     * @param method    请求方式
     * @param param_url 请求参数
     * @param files     上传的文件
     * @param remark    请求对象
     * @param callback  回调接口
     */
    public ExRequest.Builder builder(int what, String url, Method method, Map<String, String> param_url, Map<String, List<File>> files, Object remark, UploadCallback callback) {
        ExRequest.Builder builder = new ExRequest.Builder(what, reWriteURL(url), method, remark, callback);
        if (!ExHttpUtils.isEmpty(param_url)) {
            for (String key : param_url.keySet())
                builder.addQueryParam(key, param_url.get(key));
        }
        // Both the outer map and each list are checked, so a key whose list is empty contributes
        // nothing; a key with two files produces two file parameters with the same key.
        if (!ExHttpUtils.isEmpty(files)) {
            for (String key : files.keySet()) {
                List<File> temp = files.get(key);
                if (!ExHttpUtils.isEmpty(temp)) {
                    for (File file : temp)
                        builder.addFileParam(key, file);
                }
            }
        }
        return builder;
    }

    // endregion -----------------------------------------

    //region ********** # 发送 Http 请求 #**********

    public ExRequest request(ExRequest.Builder builder) {
        // Sending before the queue exists throws `NullPointerException` here, before `prepare`
        // runs, so no hook is called for that request.
        if (ExHttpUtils.isEmpty(mHttpQueue)) {
            throw new NullPointerException("request http queue is null object,queue is not initialized");
        }
        // `prepare` runs even when the request will not be queued, so the caller always gets back
        // a fully built request.
        ExRequest request = prepare(builder);
        // Intercepted or already-cancelled requests are returned without reaching the queue; their
        // callbacks are not triggered here.
        if (!request.isIntercept && !request.isCancel) {
            mHttpQueue.add(request);
        }
        return request;
    }

    public ExRequest execute(ExRequest.Builder builder) {
        if (ExHttpUtils.isEmpty(mHttpQueue)) {
            throw new NullPointerException("request http queue is null object,queue is not initialized");
        }
        ExRequest request = prepare(builder);
        if (!request.isIntercept && !request.isCancel) {
            // Same checks as `request`, but the request goes to the queue's `execute` instead of
            // `add`.
            mHttpQueue.execute(request);
        }
        return request;
    }

    /**
     * Downloads need `mHttpDownloadQueue`, which only `initQueueDownload` or the stack constructor
     * creates.
     */
    public ExRequest download(ExRequest.Builder builder) {
        if (ExHttpUtils.isEmpty(mHttpDownloadQueue)) {
            throw new NullPointerException("download http queue is null object,queue is not initialized");
        }
        ExRequest request = prepare(builder);
        if (!request.isIntercept && !request.isCancel) {
            mHttpDownloadQueue.add(request);
        }
        return request;
    }

    /**
     * Uploads need `mHttpUploadQueue`, which only `initQueueUpload` or the stack constructor
     * creates.
     */
    public ExRequest upload(ExRequest.Builder builder) {
        if (ExHttpUtils.isEmpty(mHttpUploadQueue)) {
            throw new NullPointerException("upload http queue is null object,http queue not to init");
        }
        ExRequest request = prepare(builder);
        if (!request.isIntercept && !request.isCancel) {
            mHttpUploadQueue.add(request);
        }
        return request;
    }

    /**
     * Shared by all four senders; the order matters, because settings must be on the builder
     * before `build()`, while interception and cache keys need the built request.
     */
    private ExRequest prepare(ExRequest.Builder builder) {
        // Each `init*` and `ruleOf*` hook is called anew for every request, so an override may
        // return a different value for each request.
        builder.setProxy(initProxy());
        builder.setSSLSocketFactory(initSSLSocketFactory());
        builder.setHostNameVerify(initHostnameVerifier());
        builder.setConnectTimeout(initRequestTime());
        builder.setCacheTimeout(initCacheTime());
        builder.setRuleOfCache(ruleOfCacheIEx());
        builder.setRuleOfConvert(ruleOfConvertIEx());
        builder.setRuleOfRedirect(ruleOfRedirectIEx());
        // Headers from `initRequestHeader` are added after the builder is created, so they are
        // appended to any headers already on the builder; a null or empty map adds nothing.
        Map<String, String> headers = initRequestHeader();
        if (!ExHttpUtils.isEmpty(headers)) {
            for (String key : headers.keySet()) {
                builder.addHeader(key, headers.get(key));
            }
        }
        // Every success and error delivered for the request also reaches the record hooks.
        builder.callback = new RecordCallback(builder.callback);
        ExRequest request = builder.build();
        // Interception is decided once, on the finished request; returning true makes the sender
        // skip queueing and return the request as is.
        request.isIntercept = onInterceptRequest(request);
        // Cache keys are computed only when the built request reports `shouldCache`, so the
        // `ruleOfCache*Key` hooks never run for other requests.
        if (request.shouldCache) {
            request.cacheKey = ruleOfCacheKey(request);
            request.cacheGroupKey = ruleOfCacheGroupKey(request);
        }
        return request;
    }

    // endregion -----------------------------------------

    //region ********** # 重写 Http 请求常见配置 #**********

    protected int initRequestTime() {
        // Override to change the connect timeout per request; the default is 30000.
        return DEFAULT_REQUEST_TIME;
    }

    protected int initCacheTime() {
        return DEFAULT_CACHE_TIME;
    }

    protected SSLSocketFactory initSSLSocketFactory() {
        // A null factory is passed as is to `setSSLSocketFactory`.
        return null;
    }

    protected boolean initHostnameVerifier() {
        // The boolean goes straight to `setHostNameVerify`; the default is true.
        return true;
    }

    protected Proxy initProxy() {
        return null;
    }

    protected Map<String, String> initRequestHeader() {
        // Null here means no extra headers, because `prepare` skips an empty map.
        return null;
    }

    protected String reWriteURL(String url) {
        // Called by every `builder` method before anything else touches the URL.
        return url;
    }

    protected String ruleOfCacheKey(ExRequest request) {
        // Both keys default to the request's URL, so each distinct URL, query string included if
        // `request.url` carries it, gets its own entry.
        return request.url;
    }

    protected String ruleOfCacheGroupKey(ExRequest request) {
        return request.url;
    }

    public IExConvert ruleOfConvertIEx() {
        // The three `ruleOf*IEx` hooks default to null, and `prepare` passes that null to the
        // builder unchanged.
        return null;
    }

    public IExCache ruleOfCacheIEx() {
        return null;
    }

    public IExRedirect ruleOfRedirectIEx() {
        return null;
    }

    // endregion -----------------------------------------

    protected abstract boolean onInterceptRequest(ExRequest request);

    /**
     * Called by `RecordCallback` before the caller's `onSuccess`, even when the caller passed no
     * callback.
     */
    protected abstract void onRecordSuccess(ExResponse response);

    /**
     * Called by `RecordCallback` with the same three arguments before the caller's `onError`.
     */
    protected abstract void onRecordError(ExError error, int minute, String desc);

    /**
     * Hands each result to onRecordSuccess / onRecordError, then to the caller's callback, which
     * may be null; upload and download progress goes on to the caller's callback.
     */
    private class RecordCallback implements UploadCallback, DownloadCallback {
        /**
         * Typed as the base interface so it can hold request, upload or download callbacks alike;
         * the progress methods forward it to `ExHttpUtils.onProgress` instead of calling it
         * directly.
         */
        private final RequestCallback mCallback;

        RecordCallback(RequestCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onSuccess(ExResponse response) {
            // Recording comes first, so the record hooks observe the response before the caller's
            // code runs.
            onRecordSuccess(response);
            if (mCallback != null) {
                mCallback.onSuccess(response);
            }
        }

        @Override
        public void onError(ExError error, int minute, String desc) {
            onRecordError(error, minute, desc);
            if (mCallback != null) {
                mCallback.onError(error, minute, desc);
            }
        }

        @Override
        public void onInitialize(long totalSize) {
            // The boolean tells `ExHttpUtils.onProgress` which event this is: true carries the
            // total size at start, false carries the running size.
            ExHttpUtils.onProgress(mCallback, true, totalSize);
        }

        @Override
        public void onProgress(long currentSize) {
            ExHttpUtils.onProgress(mCallback, false, currentSize);
        }
    }

    /**
     * `what` and `remark` passed at request time let one callback tell its requests apart; the
     * `minute` value in `onError` is passed through unchanged by this class.
     */
    public interface RequestCallback {

        void onSuccess(ExResponse response);

        void onError(ExError error, int minute, String desc);

    }

    /**
     * Upload and download callbacks declare identical progress methods, which lets
     * `RecordCallback` implement both with one pair of methods.
     */
    public interface UploadCallback extends RequestCallback {

        void onInitialize(long totalSize);

        void onProgress(long currentSize);

    }

    public interface DownloadCallback extends RequestCallback {

        void onInitialize(long totalSize);

        void onProgress(long currentSize);

    }

    /**
     * `NONE` is the cache type given by every `request` and `execute` overload that takes no type.
     */
    public enum CacheType {
        NONE,
        REQUEST_BEFORE,
        REQUEST_AFTER
    }

    /**
     * The declaration order gives ordinals from UI_TOP (0) through DEFAULT (3) to BG_LOW (6).
     */
    public enum Priority {
        /**
         * top priority
         */
        UI_TOP,
        /**
         * normal priority
         */
        UI_NORMAL,
        /**
         * lowest priority
         */
        UI_LOW,
        DEFAULT,
        /**
         * top priority
         */
        BG_TOP,
        /**
         * normal priority
         */
        BG_NORMAL,
        /**
         * lowest priority
         */
        BG_LOW
    }

    public enum Method {

        /**
         * get
         */
        GET("GET"),
        /**
         * post
         */
        POST("POST"),
        /**
         * put
         */
        PUT("PUT"),
        /**
         * patch
         */
        PATCH("PATCH"),
        /**
         * head
         */
        HEAD("HEAD"),
        /**
         * move
         */
        MOVE("MOVE"),
        /**
         * copy
         */
        COPY("COPY"),
        /**
         * delete
         */
        DELETE("DELETE"),
        /**
         * options
         */
        OPTIONS("OPTIONS"),
        /**
         * trace
         */
        TRACE("TRACE"),
        /**
         * connect
         */
        CONNECT("CONNECT");

        /**
         * The method's wire name, returned by `toString`, so string concatenation yields e.g.
         * "GET".
         */
        private final String value;

        Method(String name) {
            this.value = name;
        }

        @Override
        public String toString() {
            return value;
        }

        public static boolean permitsRetry(Method method) {
            // Only GET counts as retryable here; every other method returns false.
            return method == GET;
        }

        public static boolean permitsCache(Method method) {
            // GET and POST are the two methods that pass this check.
            return method == GET || method == POST;
        }

        public static boolean permitsRequestBody(Method method) {
            // POST, PUT, PATCH and DELETE may carry a body; GET, HEAD, MOVE, COPY, OPTIONS, TRACE
            // and CONNECT return false.
            return method == POST || method == PUT || method == PATCH || method == DELETE;
        }

    }

}

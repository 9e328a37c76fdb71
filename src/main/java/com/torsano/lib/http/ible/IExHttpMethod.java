package com.torsano.lib.http.ible;

import com.torsano.lib.http.ExHttp.CacheType;
import com.torsano.lib.http.ExHttp.DownloadCallback;
import com.torsano.lib.http.ExHttp.Method;
import com.torsano.lib.http.ExHttp.RequestCallback;
import com.torsano.lib.http.ExHttp.UploadCallback;
import com.torsano.lib.http.entry.ExRequest;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Overloads differ only in which optional parts they take: headers, form params, raw content,
 * cache type, files. What an omitted part becomes is left to the implementation.
 */
public interface IExHttpMethod {

    ExRequest request(int what, String url, Method method, Object tag, RequestCallback callback);

    ExRequest request(int what, String url, Method method, Map<String, Object> params, Object tag, RequestCallback callback);

    ExRequest request(int what, String url, Method method, Map<String, Object> params, CacheType cacheType, Object tag, RequestCallback callback);


    ExRequest request(int what, String url, Method method, Map<String, String> headers, Map<String, Object> params, Object tag, RequestCallback callback);

    ExRequest request(int what, String url, Method method, Map<String, String> headers, Map<String, Object> params, CacheType cacheType, Object tag, RequestCallback callback);


    ExRequest request(int what, String url, Method method, String content, Object tag, RequestCallback callback);

    ExRequest request(int what, String url, Method method, String content, CacheType cacheType, Object tag, RequestCallback callback);


    ExRequest request(int what, String url, Method method, Map<String, String> headers, String content, Object tag, RequestCallback callback);

    ExRequest request(int what, String url, Method method, Map<String, String> headers, String content, CacheType cacheType, Object tag, RequestCallback callback);


    /**
     * Fullest request overload; headers, params, content and cache type can all be given together.
     */
    ExRequest request(int what, String url, Method method, Map<String, String> headers, Map<String, Object> params, String content, CacheType cacheType, Object tag, RequestCallback callback);


    /**
     * execute offers the same overload set as request, one for one.
     */
    ExRequest execute(int what, String url, Method method, Object tag, RequestCallback callback);

    ExRequest execute(int what, String url, Method method, Map<String, Object> params, Object tag, RequestCallback callback);

    ExRequest execute(int what, String url, Method method, Map<String, Object> params, CacheType cacheType, Object tag, RequestCallback callback);


    ExRequest execute(int what, String url, Method method, Map<String, String> headers, Map<String, Object> params, Object tag, RequestCallback callback);

    ExRequest execute(int what, String url, Method method, Map<String, String> headers, Map<String, Object> params, CacheType cacheType, Object tag, RequestCallback callback);


    ExRequest execute(int what, String url, Method method, String content, Object tag, RequestCallback callback);

    ExRequest execute(int what, String url, Method method, String content, CacheType cacheType, Object tag, RequestCallback callback);


    ExRequest execute(int what, String url, Method method, Map<String, String> headers, String content, Object tag, RequestCallback callback);

    ExRequest execute(int what, String url, Method method, Map<String, String> headers, String content, CacheType cacheType, Object tag, RequestCallback callback);


    /**
     * Fullest execute overload, matching the fullest request overload.
     */
    ExRequest execute(int what, String url, Method method, Map<String, String> headers, Map<String, Object> params, String content, CacheType cacheType, Object tag, RequestCallback callback);


    /**
     * The target is a File, a saveDir/saveName/reName triple, or neither.
     */
    ExRequest download(int what, String url, Object tag, DownloadCallback callback);

    ExRequest download(int what, String url, Map<String, String> headers, Object tag, DownloadCallback callback);

    ExRequest download(int what, String url, File file, Object tag, DownloadCallback callback);

    ExRequest download(int what, String url, Map<String, String> headers, File file, Object tag, DownloadCallback callback);

    ExRequest download(int what, String url, String saveDir, String saveName, String reName, Object tag, DownloadCallback callback);

    ExRequest download(int what, String url, Map<String, String> headers, String saveDir, String saveName, String reName, Object tag, DownloadCallback callback);


    /**
     * The Map overloads give each file its own key; the List overloads share one nameKey across
     * all files.
     */
    ExRequest upload(int what, String url, Map<String, File> files, Object tag, UploadCallback callback);

    ExRequest upload(int what, String url, Map<String, String> headers, Map<String, File> files, Object tag, UploadCallback callback);

    ExRequest upload(int what, String url, File file, Object tag, UploadCallback callback);

    ExRequest upload(int what, String url, Map<String, String> headers, File file, Object tag, UploadCallback callback);

    ExRequest upload(int what, String url, String nameKey, List<File> files, Object tag, UploadCallback callback);

    ExRequest upload(int what, String url, Map<String, String> headers, String nameKey, List<File> files, Object tag, UploadCallback callback);


}

/*
 * Declares the calls a client uses to start HTTP work, each returning an ExRequest. The request
 * and execute families share identical overload sets, while download and upload cover file
 * transfer with their own callback types. Every overload takes an int what and a url first, and an
 * Object remark and a callback last.
 */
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
 * Overloads differ only in which optional parts they take: query params, form params, raw content,
 * cache type, files. What an omitted part becomes is left to the implementation.
 */
public interface IExHttpMethod {

    ExRequest request(int what, String url, Method method, Object remark, RequestCallback callback);

    /**
     * param_body is Map<String, Object>, and Java generics are invariant, so a variable typed
     * Map<String, String> will not compile here unless its declared type is widened.
     */
    ExRequest request(int what, String url, Method method, Map<String, Object> param_body, Object remark, RequestCallback callback);

    /**
     * A literal null in the fourth slot, given a CacheType after it, fits both this overload and
     * the String-content one, so the call is ambiguous and needs a cast.
     */
    ExRequest request(int what, String url, Method method, Map<String, Object> param_body, CacheType type, Object remark, RequestCallback callback);


    /**
     * The two maps differ only in type arguments, so a Map<String, Object> can bind only to
     * param_body and a Map<String, String> only to param_url.
     */
    ExRequest request(int what, String url, Method method, Map<String, String> param_url, Map<String, Object> param_body, Object remark, RequestCallback callback);

    ExRequest request(int what, String url, Method method, Map<String, String> param_url, Map<String, Object> param_body, CacheType type, Object remark, RequestCallback callback);


    /**
     * Passing a literal null as content is ambiguous with the param_body overload that has the
     * same arity; cast it to String to choose this one.
     */
    ExRequest request(int what, String url, Method method, String content, Object remark, RequestCallback callback);

    ExRequest request(int what, String url, Method method, String content, CacheType type, Object remark, RequestCallback callback);


    /**
     * Same arity as the two-map overload, so a literal null in the fifth slot cannot choose
     * between String and Map<String, Object> without a cast.
     */
    ExRequest request(int what, String url, Method method, Map<String, String> param_url, String content, Object remark, RequestCallback callback);

    /**
     * Matches the two-map cache overload in length, so the same null ambiguity in the fifth slot
     * applies here.
     */
    ExRequest request(int what, String url, Method method, Map<String, String> param_url, String content, CacheType type, Object remark, RequestCallback callback);


    /**
     * Fullest request overload; query params, form params, content and cache type can all be given
     * together.
     */
    ExRequest request(int what, String url, Method method, Map<String, String> param_url, Map<String, Object> param_body, String content, CacheType type, Object remark, RequestCallback callback);


    /**
     * The parameter lists repeat the request family exactly, so the null-ambiguity and
     * generic-type rules noted there hold for each execute overload too.
     */
    ExRequest execute(int what, String url, Method method, Object remark, RequestCallback callback);

    ExRequest execute(int what, String url, Method method, Map<String, Object> param_body, Object remark, RequestCallback callback);

    ExRequest execute(int what, String url, Method method, Map<String, Object> param_body, CacheType type, Object remark, RequestCallback callback);


    ExRequest execute(int what, String url, Method method, Map<String, String> param_url, Map<String, Object> param_body, Object remark, RequestCallback callback);

    ExRequest execute(int what, String url, Method method, Map<String, String> param_url, Map<String, Object> param_body, CacheType type, Object remark, RequestCallback callback);


    ExRequest execute(int what, String url, Method method, String content, Object remark, RequestCallback callback);

    ExRequest execute(int what, String url, Method method, String content, CacheType type, Object remark, RequestCallback callback);


    ExRequest execute(int what, String url, Method method, Map<String, String> param_url, String content, Object remark, RequestCallback callback);

    ExRequest execute(int what, String url, Method method, Map<String, String> param_url, String content, CacheType type, Object remark, RequestCallback callback);


    ExRequest execute(int what, String url, Method method, Map<String, String> param_url, Map<String, Object> param_body, String content, CacheType type, Object remark, RequestCallback callback);


    /**
     * The target is a File, a name/save/ext triple, or neither.
     */
    ExRequest download(int what, String url, Object remark, DownloadCallback callback);

    /**
     * A literal null as the third argument fits both this Map overload and the File overload
     * below, so the call needs a cast.
     */
    ExRequest download(int what, String url, Map<String, String> param_url, Object remark, DownloadCallback callback);

    ExRequest download(int what, String url, File file, Object remark, DownloadCallback callback);

    ExRequest download(int what, String url, Map<String, String> param_url, File file, Object remark, DownloadCallback callback);

    /**
     * name, save and ext are three String parameters in that order; swapping them still compiles,
     * since nothing in the types tells them apart.
     */
    ExRequest download(int what, String url, String name, String save, String ext, Object remark, DownloadCallback callback);

    ExRequest download(int what, String url, Map<String, String> param_url, String name, String save, String ext, Object remark, DownloadCallback callback);


    /**
     * The Map overloads give each file its own key; the List overloads share one filename key across
     * all files.
     */
    ExRequest upload(int what, String url, Map<String, File> files, Object remark, UploadCallback callback);

    /**
     * The query params and the files are both Maps but with different value types, so each
     * argument can bind only to its own slot.
     */
    ExRequest upload(int what, String url, Map<String, String> param_url, Map<String, File> files, Object remark, UploadCallback callback);

    /**
     * A literal null file collides with the Map<String, File> overload of the same arity and must
     * be cast.
     */
    ExRequest upload(int what, String url, File file, Object remark, UploadCallback callback);

    ExRequest upload(int what, String url, Map<String, String> param_url, File file, Object remark, UploadCallback callback);

    /**
     * The argument's static type, List<File> here or Map<String, File> in the first overload,
     * decides which keying scheme the call gets.
     */
    ExRequest upload(int what, String url, String filename, List<File> files, Object remark, UploadCallback callback);

    ExRequest upload(int what, String url, Map<String, String> param_url, String filename, List<File> files, Object remark, UploadCallback callback);


}

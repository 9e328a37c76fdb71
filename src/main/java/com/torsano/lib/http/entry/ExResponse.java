/*
 * Carries one HTTP result. Its final fields are copied from a Builder at build time, and four
 * mutable fields are set after the request runs. The network step fills startTime, endTime and
 * requestTime, and fills result when a converter and a response class are set. The cache code
 * reads endTime to judge a stored response's age.
 */
package com.torsano.lib.http.entry;

import java.util.List;
import java.util.Map;

/**
 * Description: Http返回的数据
 */
public class ExResponse {

    /**
     * 请求标识
     */
    public final int what;

    /**
     * 请求信息
     */
    public final ExRequest request;

    /**
     * 是否请求成功
     */
    public final boolean isSuccess;

    /**
     * 响应码
     */
    public final int responseCode;

    /**
     * 响应消息
     */
    public final String responseMessage;

    /**
     * 返回的数据
     */
    public final byte[] data;

    /**
     * Like lastModified and expiration, this is 0 when the builder never sets it.
     */
    public final long contentLength;

    public final long lastModified;

    /**
     * 数据过期时间
     */
    public final long expiration;

    public final String eTag;

    public final Map<String, List<String>> responseHeaders;

    /**
     * 数据转化的结果, 见{@link ExRequest#responseClazz}
     */
    public Object result;

    /**
     * 请求时间
     */
    public long requestTime;

    /**
     * 开始请求时间
     */
    public long startTime;

    /**
     * 完成请求时间
     */
    public long endTime;

    /**
     * Private, so instances come only from Builder.build. The array and map references are taken
     * as they are, not copied.
     */
    private ExResponse(Builder builder) {
        what = builder.what;
        request = builder.request;
        isSuccess = builder.isSuccess;
        responseCode = builder.responseCode;
        responseMessage = builder.responseMessage;
        data = builder.data;
        contentLength = builder.contentLength;
        lastModified = builder.lastModified;
        expiration = builder.expiration;
        eTag = builder.eTag;
        responseHeaders = builder.responseHeaders;
    }

    /**
     * 返回信息的构建器
     */
    public static class Builder {
        public int what;
        public ExRequest request;
        public boolean isSuccess;
        /**
         * Until set, a response is unsuccessful, with the default error code, an empty message and
         * an empty body, so data is non-null unless setData(null) is called.
         */
        public int responseCode = ExError.EX_ERROR_DEFAULT;
        public String responseMessage = "";
        public byte[] data = new byte[0];
        public long contentLength;
        public long lastModified;
        public long expiration;
        public String eTag;
        /**
         * Stays null when not set.
         */
        public Map<String, List<String>> responseHeaders;

        public Builder(int what) {
            this.what = what;
        }

        public Builder setRequest(ExRequest request) {
            this.request = request;
            return this;
        }

        /**
         * No setter turns this back to false; a builder starts unsuccessful.
         */
        public Builder setIsSuccess() {
            isSuccess = true;
            return this;
        }

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Builder setResponseMessage(String responseMessage) {
            this.responseMessage = responseMessage;
            return this;
        }

        public Builder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public Builder setContentLength(long contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        public Builder setLastModified(long lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder setExpiration(long expiration) {
            this.expiration = expiration;
            return this;
        }

        public Builder setETag(String eTag) {
            this.eTag = eTag;
            return this;
        }

        public Builder setResponseHeaders(Map<String, List<String>> responseHeaders) {
            this.responseHeaders = responseHeaders;
            return this;
        }

        public ExResponse build() {
            return new ExResponse(this);
        }
    }
}

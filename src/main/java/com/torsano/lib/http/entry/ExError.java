/*
 * Turns a failed HTTP call into one error record, built either from a thrown ExHttpException or
 * from a received ExResponse. The exception path maps the exception's type to one of the negative
 * EX_ERROR codes. The response path copies the response's own code, message, body, request id and
 * timings.
 */
package com.torsano.lib.http.entry;

import com.torsano.lib.http.exception.ErrorConnection;
import com.torsano.lib.http.exception.ErrorConnectionRedirect;
import com.torsano.lib.http.exception.ErrorNetwork;
import com.torsano.lib.http.exception.ErrorServer;
import com.torsano.lib.http.exception.ErrorTimeout;
import com.torsano.lib.http.exception.ExHttpException;

/**
 * Description: Http返回异常的数据
 */
public class ExError {

    /**
     * 请求标识
     */
    public int what = ExRequest.DEFAULT_WHAT;

    /**
     * 默认异常
     */
    public static int EX_ERROR_DEFAULT = -1;

    /**
     * 连接异常
     */
    public static int EX_ERROR_CONNECTION = -2;

    /**
     * 连接重定向
     */
    public static int EX_ERROR_CONNECTION_REDIRECT = -3;

    /**
     * 无网络异常
     */
    public static int EX_ERROR_NETWORK = -4;

    /**
     * 服务器异常
     */
    public static int EX_ERROR_SERVER = -5;

    /**
     * 连接超时
     */
    public static int EX_ERROR_TIMEOUT = -6;

    //================================Http数据================================//

    /**
     * 响应码,如果这响应码小于0,那么次错误为Http请求异常
     * 具体可参阅{@link ExError#EX_ERROR_CONNECTION},
     */
    public int responseCode = EX_ERROR_DEFAULT;

    /**
     * 错误消息
     */
    public String responseMessage = "";

    /**
     * 错误时返回的数据
     */
    public byte[] data;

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
     * Private so that instances come only from the two newInstance factories.
     */
    private ExError() {
    }

    /**
     * Each instanceof check is a separate if, not else-if, so an exception matching several of
     * these types gets the code of the last match. One matching none keeps EX_ERROR_DEFAULT (-1).
     * Here what stays DEFAULT_WHAT, data stays null and the three times stay 0.
     */
    public static ExError newInstance(ExHttpException ex) {
        ExError error = new ExError();
        if (ex instanceof ErrorConnection) {
            error.responseCode = EX_ERROR_CONNECTION;
        }

        if (ex instanceof ErrorConnectionRedirect) {
            error.responseCode = EX_ERROR_CONNECTION_REDIRECT;
        }

        if (ex instanceof ErrorNetwork) {
            error.responseCode = EX_ERROR_NETWORK;
        }

        if (ex instanceof ErrorServer) {
            error.responseCode = EX_ERROR_SERVER;
        }

        if (ex instanceof ErrorTimeout) {
            error.responseCode = EX_ERROR_TIMEOUT;
        }

        // The message comes from the exception itself and may be null, replacing the "" default.
        error.responseMessage = ex.getMessage();
        return error;
    }

    /**
     * Carries the response's own code, body and timings, so responseCode here is whatever the
     * response held, not one of the negative EX_ERROR values.
     */
    public static ExError newInstance(ExResponse response) {
        ExError error = new ExError();
        error.what = response.what;
        error.responseCode = response.responseCode;
        error.responseMessage = response.responseMessage;
        error.data = response.data;
        error.requestTime = response.requestTime;
        error.startTime = response.startTime;
        error.endTime = response.endTime;
        return error;
    }
}

/*
 * Adapts an IExHttpStack to IExNetwork. It runs each request through the stack one call at a time,
 * stamps the response with start, end and elapsed times, and then converts the body into the
 * request's response class when it can.
 */
package com.torsano.lib.http.tool;

import com.torsano.lib.http.entry.ExRequest;
import com.torsano.lib.http.entry.ExResponse;
import com.torsano.lib.http.exception.ExHttpException;
import com.torsano.lib.http.ible.IExConvert;
import com.torsano.lib.http.ible.IExHttpStack;
import com.torsano.lib.http.ible.IExNetwork;

/**
 * 描述：通过 IExHttpStack 执行请求
 */
public class ExNetwork implements IExNetwork {

    private final IExHttpStack mHttpStack;

    public ExNetwork(IExHttpStack stack) {
        mHttpStack = stack;
    }

    /**
     * The stack keeps the request in its fields and may serve several queues, so its calls do not
     * overlap.
     */
    @Override
    public ExResponse performRequest(ExRequest request) throws ExHttpException {
        long startTime = System.currentTimeMillis();
        ExResponse response;
        synchronized (mHttpStack) {
            response = mHttpStack.performRequest(request, null);
        }
        // startTime is read before waiting on the lock, so requestTime includes time spent waiting
        // behind another call.
        response.startTime = startTime;
        response.endTime = System.currentTimeMillis();
        response.requestTime = response.endTime - startTime;
        /** 数据结果转化 */
        IExConvert convert = request.getConvertIEx();
        // Only successful responses with both a converter and a class are converted; otherwise
        // result stays null.
        if (response.isSuccess && convert != null && request.responseClazz != null) {
            response.result = convert.getByte2Cls(response.data, request.responseClazz);
        }
        return response;
    }
}

/*
 * Runs requests from its queue through IExNetwork on its own thread and hands each outcome to the
 * delivery. A success is stored when allowed and then delivered. Any failure, whether an
 * unsuccessful response or an exception, becomes an ExError. A REQUEST_AFTER request that has a
 * fresh stored response gets that response instead of the error.
 */
package com.torsano.lib.http.tool;

import com.torsano.lib.http.ExHttp;
import com.torsano.lib.http.entry.ExError;
import com.torsano.lib.http.entry.ExRequest;
import com.torsano.lib.http.entry.ExResponse;
import com.torsano.lib.http.exception.ExHttpException;
import com.torsano.lib.http.ible.IExNetwork;
import com.torsano.lib.http.ible.IExResponseDelivery;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * 描述：网络线程, 执行请求并回传结果
 */
public class ExDispatcherNetwork extends Thread {

    private final PriorityBlockingQueue<ExRequest> mQueue;
    private final IExNetwork mNetwork;
    private final IExResponseDelivery mDelivery;
    private volatile boolean mQuit;

    public ExDispatcherNetwork(PriorityBlockingQueue<ExRequest> queue, IExNetwork network, IExResponseDelivery delivery) {
        mQueue = queue;
        mNetwork = network;
        mDelivery = delivery;
    }

    public void quit() {
        mQuit = true;
        interrupt();
    }

    @Override
    public void run() {
        while (!mQuit) {
            try {
                execute(mQueue.take(), false);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * 成功的数据可缓存时写入缓存; REQUEST_AFTER 请求失败时回传已缓存的数据
     */
    public void execute(ExRequest request, boolean sameState) {
        // Checked again because a request can be cancelled while it waits in this queue.
        if (request.isCancel) {
            request.finish();
            return;
        }
        ExError error;
        try {
            ExResponse response = mNetwork.performRequest(request);
            if (response.isSuccess) {
                if (request.shouldCache && request.getCacheIEx() != null) {
                    // The store is written before delivery, so the callback can already read the
                    // new entry back.
                    request.getCacheIEx().putCache(request.getCacheGroupKey(), request.getCacheKey(), response);
                }
                mDelivery.postResponse(request, response, sameState);
                return;
            }
            error = ExError.newInstance(response);
        } catch (ExHttpException ex) {
            error = ExError.newInstance(ex);
        } catch (Exception e) {
            // Other exceptions are wrapped, so every failure reaches postError as an ExError.
            error = ExError.newInstance(new ExHttpException(e));
        }
        // Freshness follows the same timeout rule as the cache stage; an expired entry counts as
        // none, and the error is delivered.
        ExResponse cache = request.cacheType == ExHttp.CacheType.REQUEST_AFTER ? ExDispatcherCache.getCache(request) : null;
        if (cache != null) {
            mDelivery.postResponse(request, cache, sameState);
        } else {
            mDelivery.postError(request, error, sameState);
        }
    }
}

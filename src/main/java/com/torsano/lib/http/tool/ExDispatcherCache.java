/*
 * Runs the cache stage on its own thread, taking requests from the cache queue. Cancelled requests
 * are finished. A REQUEST_BEFORE request with a fresh stored response gets that response
 * delivered. In the thread loop, every other live request moves to the network queue. When a
 * stored response was delivered, the move happens only after its callback has run, through the
 * runnable given to the delivery.
 */
package com.torsano.lib.http.tool;

import com.torsano.lib.http.ExHttp;
import com.torsano.lib.http.entry.ExRequest;
import com.torsano.lib.http.entry.ExResponse;
import com.torsano.lib.http.ible.IExCache;
import com.torsano.lib.http.ible.IExResponseDelivery;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * 描述：缓存线程, REQUEST_BEFORE 先回传已缓存的数据, 然后请求交给网络队列
 */
public class ExDispatcherCache extends Thread {

    private final PriorityBlockingQueue<ExRequest> mCacheQueue;
    private final PriorityBlockingQueue<ExRequest> mNetworkQueue;
    private final IExResponseDelivery mDelivery;
    private volatile boolean mQuit;

    public ExDispatcherCache(PriorityBlockingQueue<ExRequest> cacheQueue, PriorityBlockingQueue<ExRequest> networkQueue, IExResponseDelivery delivery) {
        mCacheQueue = cacheQueue;
        mNetworkQueue = networkQueue;
        mDelivery = delivery;
    }

    public void quit() {
        mQuit = true;
        interrupt();
    }

    @Override
    public void run() {
        // quit sets the flag and interrupts the blocking take, so the loop sees the flag on its
        // next pass.
        while (!mQuit) {
            try {
                execute(mCacheQueue.take(), false);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * sameState 为 true 时 (ExHttpQueue.execute) 只回传缓存, 网络部分由队列执行
     */
    public void execute(final ExRequest request, boolean sameState) {
        // A request cancelled before this stage gets no callback and is finished here.
        if (request.isCancel) {
            request.finish();
            return;
        }
        ExResponse response = request.cacheType == ExHttp.CacheType.REQUEST_BEFORE ? getCache(request) : null;
        if (response != null) {
            if (sameState) {
                mDelivery.postResponse(request, response, true);
            } else {
                mDelivery.postResponse(request, response, false, new Runnable() {
                    @Override
                    public void run() {
                        mNetworkQueue.add(request);
                    }
                });
            }
        } else if (!sameState) {
            mNetworkQueue.add(request);
        }
    }

    /**
     * 已缓存的数据, cacheTimeout 为负数时不过期, 否则以 endTime 起算的毫秒数
     */
    static ExResponse getCache(ExRequest request) {
        IExCache cache = request.getCacheIEx();
        if (cache == null) {
            return null;
        }
        ExResponse response = cache.getCache(request.getCacheGroupKey(), request.getCacheKey());
        // For example, with a timeout of 100 and an endTime of 1000, the response is served at
        // 1099 and is stale from 1100 on, since the check uses >=.
        if (response == null || (request.cacheTimeout >= 0 && System.currentTimeMillis() - response.endTime >= request.cacheTimeout)) {
            return null;
        }
        return response;
    }
}

/*
 * Schedules ExRequest objects across worker dispatchers: one cache dispatcher built over both
 * priority queues, and a fixed array of network dispatchers sharing mNetWorkQueues, all reporting
 * through one IExResponseDelivery that the first two constructors bind to the main looper. add()
 * registers a request, numbers it, and routes it either straight to the network queue or, when it
 * may be cached, to the cache queue, parking later requests with the same cache key until finish()
 * releases them. start() must run before execute(), which dereferences dispatchers that only
 * start() creates.
 */
package com.torsano.lib.http.tool;

import android.os.Handler;
import android.os.Looper;

import com.torsano.lib.http.entry.ExRequest;
import com.torsano.lib.http.ible.IExNetwork;
import com.torsano.lib.http.ible.IExResponseDelivery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class ExHttpQueue {
    /**
     * 线程池数量
     */
    public static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    public static final int DEFAULT_NETWORK_THREAD_SINGLE_POOL_SIZE = 1;

    /**
     * incrementAndGet makes the first sequence number 1, and stays correct when add is called from
     * several threads.
     */
    private AtomicInteger mSequenceGenerator = new AtomicInteger();
    private final Set<ExRequest> mCurrentRequests = new HashSet<>();
    /**
     * A key mapped to null means one request for it is in flight with none parked; a non-null
     * queue holds the parked followers.
     */
    private final Map<String, Queue<ExRequest>> mWaitingRequests = new HashMap<>();
    /**
     * Without a comparator, PriorityBlockingQueue orders by ExRequest's natural ordering, so an
     * element that is not Comparable fails on add.
     */
    private final PriorityBlockingQueue<ExRequest> mCacheQueues = new PriorityBlockingQueue<>();
    private final PriorityBlockingQueue<ExRequest> mNetWorkQueues = new PriorityBlockingQueue<>();

    private final IExNetwork mNetWork;
    private final IExResponseDelivery mDelivery;
    private ExDispatcherNetwork[] mDispatcherNetWork;
    private ExDispatcherCache mDispatcherCache;


    public ExHttpQueue(IExNetwork network) {
        this(network, new ExResponseDelivery(new Handler(Looper.getMainLooper())));
    }

    public ExHttpQueue(IExNetwork network, int threadPoolSize) {
        this(network, new ExResponseDelivery(new Handler(Looper.getMainLooper())), threadPoolSize);
    }


    public ExHttpQueue(IExNetwork network, IExResponseDelivery delivery) {
        this(network, delivery, DEFAULT_NETWORK_THREAD_POOL_SIZE);
    }

    public ExHttpQueue(IExNetwork network, IExResponseDelivery delivery, int threadPoolSize) {
        this.mNetWork = network;
        this.mDelivery = delivery;
        // The array length is fixed here: zero gives no network dispatchers at all, and a negative
        // size throws NegativeArraySizeException.
        this.mDispatcherNetWork = new ExDispatcherNetwork[threadPoolSize];
    }

    public void start() {
        // Quitting the previous dispatchers first means calling start() twice does not leave old
        // ones running beside the new ones.
        this.stop();//清空

        this.mDispatcherCache = new ExDispatcherCache(this.mCacheQueues,this.mNetWorkQueues,this.mDelivery);
        this.mDispatcherCache.start();

        // Every network dispatcher takes from the same queue, so they compete for requests.
        for (int i = 0, len = this.mDispatcherNetWork.length; i < len; i++) {
            ExDispatcherNetwork dispatcher = new ExDispatcherNetwork(this.mNetWorkQueues,this.mNetWork,this.mDelivery);
            this.mDispatcherNetWork[i] = dispatcher;
            dispatcher.start();
        }
    }

    public void stop() {
        if (this.mDispatcherCache != null) {
            this.mDispatcherCache.quit();
        }

        for (int i = 0, len = this.mDispatcherNetWork.length; i < len; i++) {
            if (this.mDispatcherNetWork[i] != null) {
                this.mDispatcherNetWork[i].quit();
            }
        }
    }

    public void add(ExRequest request) {
        // Empty or already cancelled requests are dropped before registration, so they never enter
        // mCurrentRequests or get a sequence number.
        if (ExHttpUtils.isEmpty(request) || request.isCancel) {
            return;
        }

        request.setQueue(this);
        synchronized (this.mCurrentRequests) {
            this.mCurrentRequests.add(request);
        }

        request.setSequence(this.getSequenceNumber());

        // Non-cacheable requests bypass mWaitingRequests, so duplicates with the same key all go
        // to the network queue.
        if (!request.shouldCache) {//不能缓存
            this.mNetWorkQueues.add(request);
            return;
        }

        synchronized (this.mWaitingRequests) {
            // Trace for key K: the first request puts (K, null) and is queued; the second finds K
            // with null and gets a new list [r2]; the third appends, giving [r2, r3].
            String keyCache = request.getCacheKey();
            if (this.mWaitingRequests.containsKey(keyCache)) {// 已有相同缓存 key 的请求在处理中，暂存此请求
                Queue<ExRequest> stagedRequests = this.mWaitingRequests.get(keyCache);
                if (stagedRequests == null) {
                    stagedRequests = new LinkedList<>();//LinkedList实现了Deque即双端队列接口，而Deque又实现了Queue接口。当然它也是属于List集合的
                }
                stagedRequests.add(request);
                // The put is needed because a freshly created list is not yet stored in the map.
                this.mWaitingRequests.put(keyCache, stagedRequests);
            } else {
                this.mWaitingRequests.put(keyCache, null);
                this.mCacheQueues.add(request);
            }
        }
    }

    public void execute(ExRequest request) {
        if (ExHttpUtils.isEmpty(request) || request.isCancel) {
            return;
        }

        if (request.shouldCache) {
            // Both calls run for a cacheable request, which goes to the cache dispatcher and also
            // to network dispatcher 0, skipping registration, sequencing and the waiting map.
            this.mDispatcherCache.execute(request, true);
        }

        // With a zero-sized pool only the cache path runs, and a non-cacheable request goes
        // nowhere.
        if (this.mDispatcherNetWork.length > 0) {
            this.mDispatcherNetWork[0].execute(request, true);
        }

    }


    /**
     * 根据tag取消请求(取消指定绑定tag的请求)
     */
    public void cancelAll(final String tag) {
        if (ExHttpUtils.isEmpty(tag)) {
            return;
        }

        cancelAll(new RequestFilter() {
            @Override
            public boolean apply(ExRequest request) {
                // tag is known non-empty here, so a request whose tag is null simply does not
                // match.
                return tag.equals(request.tag);
            }
        });
    }

    /**
     * 根据filter取消请求
     */
    public void cancelAll(RequestFilter filter) {
        // The lock is held across the loop so add or finish on another thread cannot change the
        // set mid-iteration and throw ConcurrentModificationException.
        synchronized (mCurrentRequests) {
            for (ExRequest request : mCurrentRequests) {
                if (filter.apply(request)) {
                    request.cancel();
                }
            }
        }
    }

    /**
     * 定义请求过滤接口
     */
    public interface RequestFilter {
        boolean apply(ExRequest request);
    }

    /**
     * 请求结束：移除请求，并把等待相同缓存 key 的请求放入缓存队列
     */
    public void finish(ExRequest request) {
        synchronized (mCurrentRequests) {
            mCurrentRequests.remove(request);
        }

        if (request.shouldCache) {
            synchronized (mWaitingRequests) {
                String keyCache = request.getCacheKey();
                // Removing the key lets the next add with it become the new in-flight request,
                // while every parked follower is queued at once: [r2, r3] both enter mCacheQueues.
                Queue<ExRequest> waitingRequests = this.mWaitingRequests.remove(keyCache);
                if (waitingRequests != null) {
                    mCacheQueues.addAll(waitingRequests);
                }
            }
        }
    }

    public int getSequenceNumber() {
        // Values wrap to negative after Integer.MAX_VALUE.
        return mSequenceGenerator.incrementAndGet();
    }
}

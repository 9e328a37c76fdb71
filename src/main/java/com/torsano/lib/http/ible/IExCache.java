package com.torsano.lib.http.ible;

import com.torsano.lib.http.entry.ExResponse;

/**
 * The response store that an app hands in through ExHttp.ruleOfCacheIEx. Keys are the request's
 * getCacheGroupKey and getCacheKey.
 */
public interface IExCache {

    /**
     * The stored response, or null when there is none.
     */
    ExResponse getCache(String groupKey, String key);

    void putCache(String groupKey, String key, ExResponse response);
}

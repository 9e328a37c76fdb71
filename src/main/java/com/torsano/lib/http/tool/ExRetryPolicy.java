package com.torsano.lib.http.tool;

/**
 * 描述：重试策略
 */
public class ExRetryPolicy {

}

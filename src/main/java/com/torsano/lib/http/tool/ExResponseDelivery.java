/*
 * Delivers results and errors to request callbacks, either inline or posted to a Handler.
 * Afterwards it finishes the request or runs a follow-up step instead. Each post wraps the request
 * together with a response or an error in one runnable, so the cancel check, the callback and the
 * finish all happen together on the target thread.
 */
package com.torsano.lib.http.tool;

import android.os.Handler;

import com.torsano.lib.http.entry.ExError;
import com.torsano.lib.http.entry.ExRequest;
import com.torsano.lib.http.entry.ExResponse;
import com.torsano.lib.http.ible.IExResponseDelivery;

/**
 * 描述：回传请求结果, sameState 为 true 时在当前线程, 否则通过 Handler (主线程)
 */
public class ExResponseDelivery implements IExResponseDelivery {

    private final Handler mHandler;

    public ExResponseDelivery(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void postResponse(ExRequest request, ExResponse response, boolean sameState) {
        postResponse(request, response, sameState, null);
    }

    @Override
    public void postResponse(ExRequest request, ExResponse response, boolean sameState, Runnable runnable) {
        deliver(new DeliveryRunnable(request, response, null, runnable), sameState);
    }

    @Override
    public void postError(ExRequest request, ExError error, boolean sameState) {
        deliver(new DeliveryRunnable(request, null, error, null), sameState);
    }

    private void deliver(Runnable runnable, boolean sameState) {
        // Inline delivery runs on the caller's thread, such as a dispatcher thread, not on the
        // handler's thread.
        if (sameState) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    /**
     * 取消的请求没有回调; 回调之后 runnable 代替 finish 执行, 请求继续
     */
    private static class DeliveryRunnable implements Runnable {
        private final ExRequest mRequest;
        private final ExResponse mResponse;
        private final ExError mError;
        private final Runnable mRunnable;

        DeliveryRunnable(ExRequest request, ExResponse response, ExError error, Runnable runnable) {
            mRequest = request;
            mResponse = response;
            mError = error;
            mRunnable = runnable;
        }

        @Override
        public void run() {
            // Cancel is checked when the runnable runs, so a request cancelled after posting but
            // before the handler gets to it receives no callback.
            if (mRequest.isCancel) {
                mRequest.finish();
                return;
            }
            if (mRequest.callback != null) {
                if (mError == null) {
                    mRequest.callback.onSuccess(mResponse);
                } else {
                    mRequest.callback.onError(mError, mError.responseCode, mError.responseMessage);
                }
            }
            // Runs whether or not a callback is set, so the follow-up step or the finish always
            // happens.
            if (mRunnable != null) {
                mRunnable.run();
            } else {
                mRequest.finish();
            }
        }
    }
}

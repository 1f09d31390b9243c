/*
 * Stand-in for NoHttp's RequestQueue, which cannot be had here: runs requests on a fixed pool of
 * worker threads and hands the listener's calls to the main looper.
 */
package com.nbyanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {

    private final ExecutorService mExecutor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public RequestQueue(int threadPoolSize) {
        // Daemon workers, so an idle queue does not keep the process alive.
        mExecutor = Executors.newFixedThreadPool(threadPoolSize, r -> {
            Thread t = new Thread(r, "NoHttp-request");
            t.setDaemon(true);
            return t;
        });
    }

    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        mExecutor.execute(() -> {
            mMainHandler.post(() -> listener.onStart(what));
            Response<T> response;
            boolean succeed;
            try {
                response = request.execute();
                succeed = true;
            } catch (Exception e) {
                response = new Response<>(0, null);
                succeed = false;
            }
            final Response<T> result = response;
            final boolean ok = succeed;
            mMainHandler.post(() -> {
                if (ok) {
                    listener.onSucceed(what, result);
                } else {
                    listener.onFailed(what, result);
                }
                listener.onFinish(what);
            });
        });
    }
}

/*
 * Stand-in for NoHttp's OnResponseListener, which cannot be had here. All calls come on the main
 * looper: onStart, then onSucceed (any HTTP status) or onFailed (no response), then onFinish.
 */
package com.nbyanzhenjie.nohttp.rest;

public interface OnResponseListener<T> {

    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}

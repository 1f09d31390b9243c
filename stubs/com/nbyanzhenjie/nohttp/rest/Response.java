/*
 * Stand-in for NoHttp's Response, which cannot be had here: the HTTP status and the parsed body.
 * A request that got no response at all is reported with status 0 and a null body.
 */
package com.nbyanzhenjie.nohttp.rest;

public class Response<T> {

    private final int mCode;
    private final T mResult;

    Response(int code, T result) {
        mCode = code;
        mResult = result;
    }

    public int responseCode() {
        return mCode;
    }

    public T get() {
        return mResult;
    }
}

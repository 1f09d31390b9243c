/*
 * Stand-in for NoHttp's TimeoutError, which cannot be had here:
 * connecting or reading took longer than the configured timeout.
 */
package com.nbyanzhenjie.nohttp.error;

public class TimeoutError extends Exception {

    public TimeoutError(String message) {
        super(message);
    }
}

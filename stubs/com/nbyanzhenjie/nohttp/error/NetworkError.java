/*
 * Stand-in for NoHttp's NetworkError, which cannot be had here:
 * the connection failed or broke off (any other I/O failure on the network side).
 */
package com.nbyanzhenjie.nohttp.error;

public class NetworkError extends Exception {

    public NetworkError(String message) {
        super(message);
    }
}

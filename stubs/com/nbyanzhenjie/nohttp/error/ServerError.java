/*
 * Stand-in for NoHttp's ServerError, which cannot be had here:
 * the server answered with an HTTP error status (400 and above).
 */
package com.nbyanzhenjie.nohttp.error;

public class ServerError extends Exception {

    public ServerError(String message) {
        super(message);
    }
}

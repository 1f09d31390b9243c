/*
 * Stand-in for NoHttp's UnKnownHostError, which cannot be had here:
 * the host name of the URL could not be resolved.
 */
package com.nbyanzhenjie.nohttp.error;

public class UnKnownHostError extends Exception {

    public UnKnownHostError(String message) {
        super(message);
    }
}

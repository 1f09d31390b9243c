/*
 * Stand-in for NoHttp's URLError, which cannot be had here:
 * the URL could not be parsed.
 */
package com.nbyanzhenjie.nohttp.error;

public class URLError extends Exception {

    public URLError(String message) {
        super(message);
    }
}

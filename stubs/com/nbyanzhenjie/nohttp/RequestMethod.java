/*
 * Stand-in for NoHttp's RequestMethod, which cannot be had here: GET puts the fields in the
 * query, POST sends them form-encoded.
 */
package com.nbyanzhenjie.nohttp;

public enum RequestMethod {
    GET,
    POST
}

/*
 * Stand-in for NoHttp's StringRequest, which cannot be had here: the body as text, in the
 * charset the Content-Type names, UTF-8 otherwise.
 */
package com.nbyanzhenjie.nohttp.rest;

import com.nbyanzhenjie.nohttp.RequestMethod;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringRequest extends Request<String> {

    public StringRequest(String url, RequestMethod method) {
        super(url, method);
    }

    @Override
    protected String parseResponse(byte[] body, String contentType) {
        Charset charset = StandardCharsets.UTF_8;
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    charset = Charset.forName(part.substring(8).replace("\"", "").trim());
                }
            }
        }
        return new String(body, charset);
    }
}

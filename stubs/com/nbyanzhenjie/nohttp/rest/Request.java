/*
 * Stand-in for NoHttp's Request, which cannot be had here: a URL, a method and the fields added
 * to it, sent with java.net.HttpURLConnection.
 */
package com.nbyanzhenjie.nohttp.rest;

import com.nbyanzhenjie.nohttp.NoHttp;
import com.nbyanzhenjie.nohttp.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Request<T> {

    private final String mUrl;
    private final RequestMethod mMethod;
    private final Map<String, String> mParams = new LinkedHashMap<>();

    public Request(String url, RequestMethod method) {
        mUrl = url;
        mMethod = method;
    }

    /** Copies the fields now; later changes to the map are not sent. */
    public void add(Map<String, String> params) {
        mParams.putAll(params);
    }

    /** Turns the body bytes into the result; contentType may be null. */
    protected abstract T parseResponse(byte[] body, String contentType);

    /** Sends the request; any HTTP status is a response, only transport failures throw. */
    Response<T> execute() throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            // Null values are left out, as the sign leaves them out.
            if (e.getValue() == null) continue;
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        String url = mUrl;
        if (mMethod == RequestMethod.GET && form.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + form;
        }
        HttpURLConnection conn = NoHttp.openConnection(url);
        try {
            conn.setRequestMethod(mMethod.name());
            if (mMethod == RequestMethod.POST) {
                byte[] body = form.toString().getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        body.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            return new Response<>(code, parseResponse(body.toByteArray(), conn.getContentType()));
        } finally {
            conn.disconnect();
        }
    }
}

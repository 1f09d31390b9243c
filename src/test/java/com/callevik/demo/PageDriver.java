package com.callevik.demo;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the browser for a WebView under Robolectric, which loads no page: fetches the page the
 * WebView last loaded, with the headers it was loaded with, and follows the page's link by handing
 * its URL to the WebView's client, as a browser following it would.
 */
public final class PageDriver {
    private static final Pattern LINK = Pattern.compile("<a\\b[^>]*\\bhref=\"([^\"]*)\"");

    private PageDriver() {
    }

    /** Returns the URL the page led to (handed to shouldOverrideUrlLoading), or null if none. */
    public static String follow(WebView webView) {
        String url = shadowOf(webView).getLastLoadedUrl();
        String page;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
            if (headers != null) headers.forEach(c::setRequestProperty);
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, url);
        Matcher m = LINK.matcher(page);
        if (!m.find()) return null;
        String next = m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        client.shouldOverrideUrlLoading(webView, next);
        return next;
    }
}

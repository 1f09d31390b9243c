/*
 * Stand-in for the NoHttp library, which cannot be had here: the entry point that keeps the
 * timeouts and builds the queues and download requests. The work is done with
 * java.net.HttpURLConnection.
 */
package com.nbyanzhenjie.nohttp;

import android.content.Context;

import com.nbyanzhenjie.nohttp.download.DownloadQueue;
import com.nbyanzhenjie.nohttp.download.DownloadRequest;
import com.nbyanzhenjie.nohttp.rest.RequestQueue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NoHttp {

    private static Config sConfig = new Config();

    public static void initialize(Context context, Config config) {
        sConfig = config;
    }

    /** A queue that runs its requests on threadPoolSize worker threads. */
    public static RequestQueue newRequestQueue(int threadPoolSize) {
        return new RequestQueue(threadPoolSize);
    }

    /** A download queue with three worker threads. */
    public static DownloadQueue newDownloadQueue() {
        return new DownloadQueue(3);
    }

    /**
     * @param isDeleteOld a file already at fileFolder/fileName is deleted and fetched again;
     *                    otherwise it is reported finished at once
     * @param isRange     a part left by an earlier attempt is resumed with a Range header
     */
    public static DownloadRequest createDownloadRequest(String url, String fileFolder, String fileName,
                                                        boolean isDeleteOld, boolean isRange) {
        return new DownloadRequest(url, fileFolder, fileName, isDeleteOld, isRange);
    }

    /** Opens a connection to url with the configured timeouts; used by the queues. */
    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(sConfig.mConnectTimeout);
        conn.setReadTimeout(sConfig.mReadTimeout);
        return conn;
    }

    public static class Config {
        private int mConnectTimeout = 10 * 1000;
        private int mReadTimeout = 10 * 1000;
        private OkHttpNetworkExecutor mNetworkExecutor;

        /** Recorded only: every executor here is java.net.HttpURLConnection. */
        public Config setNetworkExecutor(OkHttpNetworkExecutor executor) {
            mNetworkExecutor = executor;
            return this;
        }

        public Config setConnectTimeout(int millis) {
            mConnectTimeout = millis;
            return this;
        }

        public Config setReadTimeout(int millis) {
            mReadTimeout = millis;
            return this;
        }
    }
}

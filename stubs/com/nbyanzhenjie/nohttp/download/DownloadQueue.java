/*
 * Stand-in for NoHttp's DownloadQueue, which cannot be had here: fetches with
 * java.net.HttpURLConnection on a fixed pool of worker threads into "<name>.tmp" beside the
 * target, renames it to the target when complete, and hands the listener's calls to the main
 * looper.
 */
package com.nbyanzhenjie.nohttp.download;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.nbyanzhenjie.nohttp.Headers;
import com.nbyanzhenjie.nohttp.NoHttp;
import com.nbyanzhenjie.nohttp.error.NetworkError;
import com.nbyanzhenjie.nohttp.error.ServerError;
import com.nbyanzhenjie.nohttp.error.StorageReadWriteError;
import com.nbyanzhenjie.nohttp.error.StorageSpaceNotEnoughError;
import com.nbyanzhenjie.nohttp.error.TimeoutError;
import com.nbyanzhenjie.nohttp.error.URLError;
import com.nbyanzhenjie.nohttp.error.UnKnownHostError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadQueue {

    private final ExecutorService mExecutor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public DownloadQueue(int threadPoolSize) {
        // Daemon workers, so an idle queue does not keep the process alive.
        mExecutor = Executors.newFixedThreadPool(threadPoolSize, r -> {
            Thread t = new Thread(r, "NoHttp-download");
            t.setDaemon(true);
            return t;
        });
    }

    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        mExecutor.execute(() -> {
            try {
                download(what, request, listener);
            } catch (Exception e) {
                final Exception error = toError(e);
                mMainHandler.post(() -> listener.onDownloadError(what, error));
            }
        });
    }

    private void download(final int what, DownloadRequest request, final DownloadListener listener) throws Exception {
        File folder = new File(request.mFileFolder);
        final File target = new File(folder, request.mFileName);
        if (target.exists()) {
            if (!request.mDeleteOld) {
                mMainHandler.post(() -> listener.onFinish(what, target.getAbsolutePath()));
                return;
            }
            if (!target.delete()) throw new StorageReadWriteError("cannot delete " + target);
        }
        if (!folder.isDirectory() && !folder.mkdirs()) throw new StorageReadWriteError("cannot create " + folder);
        File temp = new File(folder, request.mFileName + ".tmp");
        long before = request.mRange && temp.exists() ? temp.length() : 0;

        HttpURLConnection conn = NoHttp.openConnection(request.mUrl);
        try {
            if (before > 0) conn.setRequestProperty("Range", "bytes=" + before + "-");
            int code = conn.getResponseCode();
            if (code >= 400) throw new ServerError("HTTP " + code);
            // Without a 206 the server sends the whole file, which then replaces the part.
            final boolean isResume = before > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            if (!isResume) before = 0;
            long length = conn.getContentLengthLong();
            if (length > 0 && folder.getUsableSpace() < length) {
                throw new StorageSpaceNotEnoughError("need " + length + " bytes in " + folder);
            }
            final long beforeLength = before;
            final long allCount = length < 0 ? 0 : before + length;
            final Headers headers = new Headers(conn.getHeaderFields());
            mMainHandler.post(() -> listener.onStart(what, isResume, beforeLength, headers, allCount));

            InputStream in = conn.getInputStream();
            OutputStream out;
            try {
                out = new FileOutputStream(temp, isResume);
            } catch (IOException e) {
                in.close();
                throw new StorageReadWriteError(e.getMessage());
            }
            try {
                long start = SystemClock.elapsedRealtime();
                long count = before;
                int lastProgress = -1;
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    try {
                        out.write(buf, 0, n);
                    } catch (IOException e) {
                        throw new StorageReadWriteError(e.getMessage());
                    }
                    count += n;
                    if (allCount > 0) {
                        final int progress = (int) (count * 100 / allCount);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            final long fileCount = count;
                            final long speed = (fileCount - beforeLength) * 1000 / Math.max(1, SystemClock.elapsedRealtime() - start);
                            mMainHandler.post(() -> listener.onProgress(what, progress, fileCount, speed));
                        }
                    }
                }
            } finally {
                in.close();
                try {
                    out.close();
                } catch (IOException e) {
                    throw new StorageReadWriteError(e.getMessage());
                }
            }
        } finally {
            conn.disconnect();
        }
        if (!temp.renameTo(target)) throw new StorageReadWriteError("cannot rename " + temp + " to " + target);
        mMainHandler.post(() -> listener.onFinish(what, target.getAbsolutePath()));
    }

    /** Maps java.net failures to the error classes; the error classes themselves pass through. */
    private static Exception toError(Exception e) {
        if (e instanceof UnknownHostException) return new UnKnownHostError(e.getMessage());
        if (e instanceof SocketTimeoutException) return new TimeoutError(e.getMessage());
        if (e instanceof MalformedURLException || e instanceof IllegalArgumentException) {
            return new URLError(e.getMessage());
        }
        if (e instanceof IOException) return new NetworkError(e.getMessage());
        return e;
    }
}

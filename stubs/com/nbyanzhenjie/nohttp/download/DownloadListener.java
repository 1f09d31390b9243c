/*
 * Stand-in for NoHttp's DownloadListener, which cannot be had here. All calls come on the main
 * looper: onStart, onProgress as the whole percent changes (only when the length is known), then
 * onFinish or onDownloadError. onCancel is part of the interface, but nothing here cancels.
 */
package com.nbyanzhenjie.nohttp.download;

import com.nbyanzhenjie.nohttp.Headers;

public interface DownloadListener {

    /** exception is one of the com.nbyanzhenjie.nohttp.error classes, or the unexpected one as is. */
    void onDownloadError(int what, Exception exception);

    /**
     * @param isResume     a part from an earlier attempt is being continued
     * @param beforeLength bytes already on disk from that part
     * @param allCount     full file length in bytes, 0 when the server does not say
     */
    void onStart(int what, boolean isResume, long beforeLength, Headers headers, long allCount);

    /** @param speed bytes per second over this attempt */
    void onProgress(int what, int progress, long fileCount, long speed);

    void onFinish(int what, String filePath);

    void onCancel(int what);
}

/*
 * Stand-in for NoHttp's DownloadRequest, which cannot be had here: what to fetch and where to
 * put it; made by NoHttp.createDownloadRequest and run by a DownloadQueue.
 */
package com.nbyanzhenjie.nohttp.download;

public class DownloadRequest {

    final String mUrl;
    final String mFileFolder;
    final String mFileName;
    final boolean mDeleteOld;
    final boolean mRange;

    public DownloadRequest(String url, String fileFolder, String fileName, boolean isDeleteOld, boolean isRange) {
        mUrl = url;
        mFileFolder = fileFolder;
        mFileName = fileName;
        mDeleteOld = isDeleteOld;
        mRange = isRange;
    }
}

package com.teltario.livedemoservice.http;

/**
 * Listener for download progress updates.
 *
 */
public interface OnDownloadProgressListener {
    void onProgressUpdate(int total, int current);
}

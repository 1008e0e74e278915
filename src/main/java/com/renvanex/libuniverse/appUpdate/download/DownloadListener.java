/*
 * Receives a download's completion, byte progress against the total size, and failure.
 */
package com.renvanex.libuniverse.appUpdate.download;

public interface DownloadListener {

    void onSuccess();

    void onProgress(int downloadSize, int totalSize);

    void onError(int errCode, String message);
}

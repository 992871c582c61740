/*
 * Callbacks for a download into tmpFile: progress after each written chunk, then one of success,
 * failure (HTTP status, or -1 on I/O error) or cancel.
 */
package cn.zensaro.network.nativehttp.client;

import cn.zensaro.media.storage.ResultCallback;

import java.io.File;

public abstract class DownloadHandler {
    final File tmpFile;
    /**
     * Polled before each write; null means the download is never cancelled.
     */
    final ResultCallback cancelChecker;

    public DownloadHandler(File tmpFile, ResultCallback cancelChecker) {
        this.tmpFile = tmpFile;
        this.cancelChecker = cancelChecker;
    }

    public abstract void onSuccess(File file);

    public abstract void onFailure(int code, File file);

    public abstract void onCancel(File file);

    public abstract void onProgress(long current, long total);
}

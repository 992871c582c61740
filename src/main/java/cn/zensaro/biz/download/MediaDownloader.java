/*
 * Downloads the media attached to a conversation message (full images, thumbnails, voice clips and
 * files) into directories for each user and each conversation. Each public download method first
 * stores its callback, then calls shouldDownload. That call either reports a file already on disk
 * or registers this instance with PendingDownloads. The method then builds a target file and a
 * DownloadTask, and startDownload turns the key into a URL and passes the task to the HTTP client.
 * DownloadTask handles the client's success, failure, cancel and progress events, verifies
 * checksums and retries with backoff. It then delivers the result to every downloader waiting on
 * the same message, key and thumbnail flag.
 */
package cn.zensaro.biz.download;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.CallbackRegistry;
import cn.zensaro.biz.callback.CryptoUtil;
import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.media.concurrent.ExecutorFactory;
import bolts.Task;
import cn.zensaro.log.Logger;
import cn.zensaro.media.storage.FileUtils;
import cn.zensaro.media.storage.ImageUtils;
import cn.zensaro.media.storage.ResultCallback;
import cn.zensaro.network.nativehttp.client.DownloadHandler;
import com.qiniu.util.Crc32;
import com.qiniu.util.Etag;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.android.api.enums.ContentType;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class MediaDownloader {
    /**
     * Decoded once when the class loads; entries are only ever read by index, so the position of
     * each entry is what each use depends on.
     */
    private static final String[] STRINGS = decodeAll(new int[]{80, 112, 32, 64, 10},
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "");
    /**
     * Shared by all instances; startTask uses it only when the task's runAsync is true.
     */
    public static final ExecutorService executor = ExecutorFactory.create();
    private DownloadCompletionCallback completionCallback;
    private String downloadUrl;
    /**
     * Counts retries for this instance across all its task's failures; nothing resets it, so one
     * instance allows three retries in total.
     */
    private int retryCount = 0;
    /**
     * Set to true only by downloadThumbnail. shouldDownload, startDownload and the
     * PendingDownloads keys all read it, so it must be set before shouldDownload runs.
     */
    private boolean thumbnail = false;
    /**
     * Volatile so that a cancel() made on one thread is seen by the thread running the download,
     * which reads it through cancelChecker.
     */
    private volatile boolean cancelled = false;
    /**
     * Handed to every DownloadTask as its ResultCallback; it reports this instance's cancelled
     * flag.
     */
    private ResultCallback cancelChecker = new ResultCallback() {
        @Override
        public final boolean isCancelled() {
            return cancelled;
        }
    };

    // reverses the XOR obfuscation of the string tables, cycling through the key
    static String[] decodeAll(int[] key, String... encoded) {
        // Each character is XORed with the key entry at its index modulo the key length; with a
        // five-value key, character 7 uses key[2].
        String[] decoded = new String[encoded.length];
        for (int entry = 0; entry < encoded.length; entry++) {
            char[] chars = encoded[entry].toCharArray();
            for (int index = 0; index < chars.length; index++) {
                chars[index] = (char) (chars[index] ^ key[index % key.length]);
            }
            // Interned, so equal decoded entries share one String instance.
            decoded[entry] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Only sets the flag; the download stops only if the handler checks cancelChecker, and then
     * onCancel deletes the partial file and reports 871327.
     */
    public final void cancel() {
        cancelled = true;
    }

    public final void downloadThumbnail(ConversationMessage message, int newWidth, int newHeight, String key,
                                        DownloadCompletionCallback callback, boolean runAsync) {
        // Set before shouldDownload so that the existing-file check looks in the cache directory
        // and the pending request is kept apart from full-image requests for the same key.
        this.thumbnail = true;
        this.completionCallback = callback;
        if (!shouldDownload(ContentType.image, message, key, callback)) {
            return;
        }
        // The requested size is placed in outWidth and outHeight so computeSampleSize can return a
        // divisor; if it returns 4, a request of 1200x900 becomes 300x225.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = newWidth;
        options.outHeight = newHeight;
        int scaleFactor = ImageUtils.computeSampleSize(options, AppContext.imageSizeBase, 150);
        int newWidth2 = options.outWidth / scaleFactor;
        int newHeight2 = options.outHeight / scaleFactor;

        // Any dirName other than STRINGS[0] sends buildTargetFile to the cache path, the same
        // directory shouldDownload checked for thumbnails.
        File targetFile = buildTargetFile(message, ContentType.image, key, STRINGS[17]);
        DownloadTask task = new DownloadTask(targetFile, cancelChecker, message, null, key);
        // Decides both whether startTask runs on the executor and how notifyListeners dispatches
        // the completion callbacks.
        task.runAsync = runAsync;
        startDownload(key, ContentType.image, thumbnail, newWidth2, newHeight2, task);
    }

    public final void downloadImage(ConversationMessage message, String key,
                                    ChecksumInfo checksum, DownloadCompletionCallback callback) {
        this.completionCallback = callback;
        if (!shouldDownload(ContentType.image, message, key, callback)) {
            return;
        }
        File targetFile = buildTargetFile(message, ContentType.image, key, STRINGS[0]);
        DownloadTask task = new DownloadTask(targetFile, cancelChecker, message, checksum, key);
        // Full images always download on the calling thread, including any backoff sleeps during
        // retries.
        task.runAsync = false;
        startDownload(key, ContentType.image, thumbnail, 0, 0, task);
    }

    public final void downloadVoice(ConversationMessage message, String key,
                                    DownloadCompletionCallback callback, boolean runAsync) {
        this.completionCallback = callback;
        // The suffix is added before the cache check, so the local file name, the pending key and
        // the URL built in startDownload all include it.
        key = key + STRINGS[15];
        if (!shouldDownload(ContentType.voice, message, key, callback)) {
            return;
        }

        File targetFile = buildTargetFile(message, ContentType.voice, key, STRINGS[14]);
        DownloadTask task = new DownloadTask(targetFile, cancelChecker, message, null, key);
        task.runAsync = runAsync;
        startDownload(key, ContentType.voice, thumbnail, 0, 0, task);
    }

    public final void downloadFile(ConversationMessage message, String key,
                                   ChecksumInfo checksum, DownloadCompletionCallback callback) {
        this.completionCallback = callback;
        if (!shouldDownload(ContentType.file, message, key, callback)) {
            return;
        }

        File targetFile = buildTargetFile(message, ContentType.file, key, STRINGS[16]);
        DownloadTask task = new DownloadTask(targetFile, cancelChecker, message, checksum, key);
        task.runAsync = false;
        startDownload(key, ContentType.file, thumbnail, 0, 0, task);
    }

    /**
     * Uses the same directory for each type as shouldDownload, so a finished download is found by
     * later calls. Returns null for content types other than image, voice and file.
     */
    private static File buildTargetFile(ConversationMessage message, ContentType type, String key, String dirName) {
        String targetFilePath = null;
        switch (type) {
            case image:
                // Only downloadImage passes STRINGS[0], which selects the image directory;
                // thumbnails go to the cache directory.
                if (dirName.equals(STRINGS[0])) {
                    targetFilePath = FileUtils.buildImagePath(AppContext.filesDir,
                            String.valueOf(UserSession.getUserId()), message.getTargetType().toString(),
                            message.getTargetID(), message.getTargetAppKey());
                } else {
                    targetFilePath = FileUtils.buildCachePath(AppContext.filesDir,
                            String.valueOf(UserSession.getUserId()), message.getTargetType().toString(),
                            message.getTargetID(), message.getTargetAppKey());
                }
                break;
            case voice:
                targetFilePath = FileUtils.buildTempPath(AppContext.filesDir, String.valueOf(UserSession.getUserId()),
                        message.getTargetType().toString(), message.getTargetID(), message.getTargetAppKey());
                break;
            case file:
                targetFilePath = FileUtils.buildAltPath(AppContext.filesDir, String.valueOf(UserSession.getUserId()),
                        message.getTargetType().toString(), message.getTargetID(), message.getTargetAppKey());
                break;
        }

        if (targetFilePath == null) {
            return null;
        }

        // The file name is the key's last path segment, the same name shouldDownload looks for.
        return FileUtils.ensureFileInDir(targetFilePath, CryptoUtil.getLastPathSegment(key));
    }

    private static boolean verifyChecksum(ChecksumInfo checksum, File file) {
        try {
            // A crc32 of 0 is the default in ChecksumInfo and means no CRC was supplied, so the
            // ETag is compared instead, ignoring case.
            if (0L == checksum.crc32) {
                String etag = Etag.file(file);
                return etag != null && etag.equalsIgnoreCase(checksum.etag);
            }
            // When a CRC is given, the ETag is never consulted and a mismatch falls through to
            // false.
            if (checksum.crc32 == Crc32.file(file)) {
                return true;
            }
        } catch (IOException e) {
            // an unreadable file counts as a mismatch
        }
        return false;
    }

    /**
     * Returns true only when this instance should go on to the network. It returns false when
     * checkAvailable rejects, when the message is null (code 871101), or when the file already
     * exists (code 0 with the file). It also returns false when PendingDownloads.addRequest
     * declines.
     */
    private boolean shouldDownload(ContentType contentType, ConversationMessage message, String key,
                                   DownloadCompletionCallback callback) {
        boolean available = CallbackDispatcher.checkAvailable(STRINGS[18], callback);
        if (!available) {
            return false;
        }

        if (message == null) {
            Logger.error(STRINGS[6], STRINGS[20]);
            CallbackDispatcher.invokeCallback(callback, 871101, STRINGS[13]);
            return false;
        }

        //检查sdcard上是否已存在
        File file = null;
        String fileName = null;

        // These paths must stay in step with buildTargetFile: the cache path for thumbnails, the
        // image path for full images, the temp path for voice and the alternate path for files.
        switch (contentType) {
            case image:
                if (this.thumbnail) {
                    fileName = FileUtils.buildCachePath(AppContext.filesDir, String.valueOf(UserSession.getUserId()),
                            message.getTargetType().toString(),
                            message.getTargetID(), message.getTargetAppKey()) + File.separator
                            + CryptoUtil.getLastPathSegment(key);
                } else {
                    fileName = FileUtils.buildImagePath(AppContext.filesDir, String.valueOf(UserSession.getUserId()),
                            message.getTargetType().toString(), message.getTargetID(),
                            message.getTargetAppKey()) + File.separator + CryptoUtil.getLastPathSegment(key);
                }
                break;
            case voice:
                fileName = FileUtils.buildTempPath(AppContext.filesDir, String.valueOf(UserSession.getUserId()),
                        message.getTargetType().toString(),
                        message.getTargetID(), message.getTargetAppKey()) + File.separator
                        + CryptoUtil.getLastPathSegment(key);
                break;
            case file:
                fileName = FileUtils.buildAltPath(AppContext.filesDir, String.valueOf(UserSession.getUserId()),
                        message.getTargetType().toString(),
                        message.getTargetID(), message.getTargetAppKey()) + File.separator
                        + CryptoUtil.getLastPathSegment(key);
                break;
        }

        if (fileName != null) {
            file = new File(fileName);
        }

        if (file != null && file.exists()) {
            // An existing file is reported at once with code 0 and is not checked against any
            // checksum.
            CallbackDispatcher.invokeCallbackOn(true, callback, 0, STRINGS[19], new Object[]{file});
            return false;
        }

        // Registers this instance under the message, key and thumbnail flag so that
        // notifyListeners can reach its callback later; the boolean it returns decides whether
        // this instance downloads.
        return PendingDownloads.getInstance().addRequest(message, key, thumbnail, this);
    }

    private void startDownload(String key, ContentType type, boolean thumbnail, int width, int height,
                               DownloadTask request) {
        // Cleared so that no URL from an earlier call remains; retry reads this field when it
        // restarts the task.
        downloadUrl = "";

        // The key's first path segment selects how the URL is built; an empty segment, or one
        // matching none of the three recognised prefixes, ends in error 871101.
        String prefix = CryptoUtil.getFirstPathSegment(key);
        if (!TextUtils.isEmpty(prefix)) {
            if (prefix.equalsIgnoreCase(STRINGS[1])) {
                // For thumbnails, the width and height computed in downloadThumbnail are joined
                // into the path.
                downloadUrl = thumbnail ?
                        CryptoUtil.joinPath(key,
                                new String[]{STRINGS[12], "", "", String.valueOf(width), "", String.valueOf(height)}) :
                        CryptoUtil.joinPath(key, new String[0]);
            } else if (prefix.equalsIgnoreCase(STRINGS[3])) {
                // Under this prefix each content type gets its own tag; thumbnails also pass a
                // second argument.
                if (type.equals(ContentType.image)) {
                    downloadUrl = thumbnail ? CryptoUtil.buildTaggedPath(key, STRINGS[9], STRINGS[2]) :
                            CryptoUtil.buildTaggedPath(key, STRINGS[9], null);
                } else if (type.equals(ContentType.voice)) {
                    downloadUrl = CryptoUtil.buildTaggedPath(key, STRINGS[7], null);
                } else if (type.equals(ContentType.file)) {
                    downloadUrl = CryptoUtil.buildTaggedPath(key, STRINGS[5], null);
                }
            } else if (prefix.equalsIgnoreCase(STRINGS[11])) {
                downloadUrl = CryptoUtil.resolveFilePath(key, thumbnail);
            }

            Logger.debug(STRINGS[6], STRINGS[4] + downloadUrl);

            // An empty URL is never handed to the client and is reported to completionCallback as
            // 871101.
            if (!CryptoUtil.isEmptySequence(downloadUrl)) {
                startTask(downloadUrl, request);
            } else {
                Logger.error(STRINGS[6], STRINGS[10]);
                CallbackDispatcher.invokeCallback(completionCallback, 871101, STRINGS[13]);
            }
        } else {
            Logger.error(STRINGS[6], STRINGS[8]);
            CallbackDispatcher.invokeCallback(completionCallback, 871101, STRINGS[13]);
        }
    }

    /**
     * With runAsync, the download is queued as a bolts Task on the shared executor and this
     * returns at once. Otherwise the download runs on the current thread, and a retry calls back
     * into this method on the same stack.
     */
    private void startTask(final String url, final DownloadTask task) {
        if (task.runAsync) {
            Task.call(new Callable<Object>() {
                @Override
                public final Object call() throws Exception {
                    CallbackDispatcher.getHttpClient().download(url, task);
                    return null;
                }
            }, executor);
            return;
        }
        CallbackDispatcher.getHttpClient().download(url, task);
    }

    public static final class ChecksumInfo {
        public long crc32 = 0L;
        public String etag = "";
    }

    /**
     * Not static, so it reads and updates the outer downloader's retryCount, downloadUrl and
     * thumbnail.
     */
    final class DownloadTask extends DownloadHandler {
        private static final String[] TASK_STRINGS = decodeAll(new int[]{57, 82, 122, 107, 98},
                "", "", "", "", "", "", "", "", "", "");
        boolean runAsync;
        private double lastProgress = 0.0;
        File targetFile;
        private ConversationMessage message;
        private ChecksumInfo checksum;
        String key;

        public DownloadTask(File targetFile, ResultCallback callback,
                            ConversationMessage message, ChecksumInfo checksum, String key) {
            // The client writes to a temporary file named after the target plus a suffix; only
            // onSuccess moves it onto the target.
            super(new File(targetFile.getAbsolutePath() + TASK_STRINGS[5]), callback);
            this.targetFile = targetFile;
            this.message = message;
            this.checksum = checksum;
            this.key = key;
        }

        @Override
        public final void onSuccess(File file) {
            // Thumbnails and voice pass a null checksum and skip verification; a mismatch is
            // treated like a failed download.
            if (checksum != null && !verifyChecksum(checksum, file)) {
                Logger.debug(TASK_STRINGS[1], TASK_STRINGS[9]);
                retry(file);
                return;
            }

            // The old target is removed first because File.renameTo can fail when the destination
            // exists on some platforms.
            if (targetFile.exists()) {
                targetFile.delete();
            }

            if (file.renameTo(targetFile)) {
                Logger.info(TASK_STRINGS[1], TASK_STRINGS[6] + targetFile);
                notifyListeners(0, TASK_STRINGS[7], targetFile);
            } else {
                Logger.severe(TASK_STRINGS[1], TASK_STRINGS[8]);
                // After a failed rename the temporary file is removed and every waiter receives
                // 871404 with no file.
                file.delete();
                notifyListeners(871404, TASK_STRINGS[2], null);
            }
        }

        @Override
        public final void onFailure(int code, File file) {
            Logger.error(TASK_STRINGS[1], TASK_STRINGS[0] + code);
            retry(file);
        }

        private void retry(File file) {
            Logger.warn(TASK_STRINGS[1], TASK_STRINGS[3] + retryCount);
            // The counter rises before the check, so the waits are 2, 4 and 8 seconds; a fourth
            // failure deletes the file and reports 871404.
            retryCount++;

            if (retryCount <= 3) {
                try {
                    // The sleep blocks whatever thread delivered the failure, and an interrupt is
                    // swallowed without cancelling the retry.
                    Thread.sleep((long) (Math.pow(2.0, retryCount) * 1000.0));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The same task object is reused, so lastProgress carries over and progress is
                // sent again only once it passes the earlier peak.
                startTask(downloadUrl, this);
            } else {
                file.delete();
                notifyListeners(871404, TASK_STRINGS[2], null);
            }
        }

        @Override
        public final void onCancel(File file) {
            // Removes the partial file before reporting code 871327 to every waiter.
            file.delete();
            notifyListeners(871327, TASK_STRINGS[4], null);
        }

        private void notifyListeners(int code, String msg, File file) {
            // The registered progress callbacks for this message are dropped before the waiters
            // are told, so no progress follows the completion.
            CallbackRegistry.unregister(message.getTargetID(), message.getTargetAppKey(), message.getId());
            // Takes every downloader queued for the same message, key and thumbnail flag; a null
            // list means no callbacks are sent.
            List<MediaDownloader> downloaders = PendingDownloads.getInstance().takeRequests(message, key, thumbnail);

            if (downloaders != null) {
                for (MediaDownloader downloader : downloaders) {
                    // This task's runAsync sets the dispatch mode for all waiters, including those
                    // that asked for a different mode.
                    CallbackDispatcher.invokeCallbackOn(runAsync, downloader.completionCallback, code, msg,
                            new Object[]{file});
                }
            }
        }

        @Override
        public final void onProgress(final long current, final long total) {
            // send progress event to second progress callback
            final double taskProgress = (double) current / total;
            Collection<ProgressUpdateCallback> progressCallbacks = CallbackRegistry.getSecondProgressCallbacks(message
                    .getTargetID(), message.getTargetAppKey(), message.getId());
            // Only a strictly higher fraction is sent, so repeated or lower values from the client
            // are dropped.
            if (progressCallbacks != null && lastProgress < taskProgress) {
                lastProgress = taskProgress;
                for (final ProgressUpdateCallback callback : progressCallbacks) {
                    // Each callback picks its own thread: the UI executor or the background pool.
                    Executor executor = callback.isRunInUIThread() ? Task.UI_THREAD_EXECUTOR
                            : Task.BACKGROUND_EXECUTOR;
                    Task.call(new Callable() {
                        private static final String[] PROGRESS_STRINGS = decodeAll(new int[]{11, 85, 51, 92, 101},
                                "", "", "");

                        @Override
                        public final Object call() throws Exception {
                            // A throwing callback is logged here, so one failure does not end the
                            // Task with an error or affect the other callbacks.
                            try {
                                CallbackDispatcher.invokeCallbackOn(true, callback, 0, PROGRESS_STRINGS[1],
                                        new Object[]{Double.valueOf(taskProgress)});
                            } catch (Throwable th) {
                                Logger.exception(PROGRESS_STRINGS[0], PROGRESS_STRINGS[2], th);
                            }
                            return null;
                        }
                    }, executor);
                }
            }
        }
    }
}

/*
 * Attaches a local file of at most MAX_FILE_SIZE bytes to a message and later downloads it through
 * MediaDownloader by the stored media id.
 */
package cn.jpush.im.android.api.content;

import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.download.MediaDownloader;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.exceptions.JMFileSizeExceedException;
import cn.jpush.im.android.api.model.Message;

import java.io.File;
import java.io.FileNotFoundException;

public class FileContent extends MediaContent {
    /**
     * Equals 104,857,600 bytes, so a file of exactly this size passes and one byte more throws.
     */
    public static final long MAX_FILE_SIZE = 100L * 1024 * 1024;

    private String fileName;

    public FileContent(File file, String fileName) throws FileNotFoundException, JMFileSizeExceedException {
        super(ContentType.file, file, null);
        if (fSize > MAX_FILE_SIZE) {
            throw new JMFileSizeExceedException(file + ": " + fSize + " > " + MAX_FILE_SIZE);
        }
        // A null or empty name falls back to the file's own name, so "" with /tmp/a.pdf gives
        // a.pdf.
        this.fileName = fileName == null || fileName.isEmpty() ? file.getName() : fileName;
    }

    public void downloadFile(Message message, DownloadCompletionCallback callback) {
        new MediaDownloader().downloadFile((ConversationMessage) message, mediaID, null, callback);
    }
}

/*
 * Shared base for file-backed content that checks the local file, records its absolute path and
 * size, and tracks the media id that marks it as uploaded.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class MediaContent extends MessageContent {
    protected String mediaID;
    protected String localPath;
    protected String format;
    protected long fSize;

    protected MediaContent(ContentType contentType, File file, String format) throws FileNotFoundException {
        super(contentType);
        // A null file or a directory is rejected, with the path, or "null", as the exception
        // message.
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        this.localPath = file.getAbsolutePath();
        // The size is captured once, and setLocalPath later does not update it.
        this.fSize = file.length();
        this.format = format;
    }

    public String getMediaID() {
        return mediaID;
    }

    public void setMediaID(String mediaID) {
        this.mediaID = mediaID;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public boolean isFileUploaded() {
        // Uploaded only means a media id is set, so setMediaID(null) makes this false again.
        return mediaID != null;
    }
}

/*
 * Image content that measures the picture's width and height once, when it is built, and asks to
 * be downloaded automatically when received.
 */
package cn.jpush.im.android.api.content;

import android.graphics.BitmapFactory;
import cn.jpush.im.android.api.enums.ContentType;

import java.io.File;
import java.io.FileNotFoundException;

public class ImageContent extends MediaContent {
    private int width;
    private int height;
    private String localThumbnailPath;

    public ImageContent(File file, String format) throws FileNotFoundException {
        super(ContentType.image, file, format);
        // With inJustDecodeBounds set, decodeFile reads only the image dimensions, returning no
        // bitmap and allocating no pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // localPath is the absolute path that MediaContent has already checked to be an existing
        // regular file.
        BitmapFactory.decodeFile(localPath, options);
        width = options.outWidth;
        height = options.outHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setLocalThumbnailPath(String localThumbnailPath) {
        this.localThumbnailPath = localThumbnailPath;
    }

    @Override
    public boolean needAutoDownloadWhenRecv() {
        return true;
    }
}

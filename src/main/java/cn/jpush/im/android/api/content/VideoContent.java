/*
 * Video content that validates the video file through MediaContent and, when a thumbnail bitmap is
 * given, saves it to a temporary file and keeps that file's path.
 */
package cn.jpush.im.android.api.content;

import android.graphics.Bitmap;
import cn.jpush.im.android.api.enums.ContentType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VideoContent extends MediaContent {
    private String videoFileName;
    private int duration;
    private String thumbFormat;
    private String localThumbnailPath;

    // The thumbnail is written to a file: the content keeps plain, serializable fields only.
    public VideoContent(Bitmap thumbImage, String thumbFormat, File videoFile, String videoFileName, int duration) throws IOException {
        super(ContentType.video, videoFile, null);
        this.videoFileName = videoFileName;
        this.duration = duration;
        this.thumbFormat = thumbFormat;
        if (thumbImage != null) {
            // The file goes into the default temp directory with the suffix "." + thumbFormat, for
            // example .jpg.
            File thumb = File.createTempFile("thumb", "." + thumbFormat);
            try (OutputStream out = new FileOutputStream(thumb)) {
                // Only "png", in any letter case, gives PNG, and every other format, null
                // included, gives JPEG at quality 100.
                thumbImage.compress("png".equalsIgnoreCase(thumbFormat) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            }
            localThumbnailPath = thumb.getAbsolutePath();
        }
    }
}

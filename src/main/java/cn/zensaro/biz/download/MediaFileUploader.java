package cn.zensaro.biz.download;

import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.log.Logger;
import cn.zensaro.media.storage.ResultCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.api.BasicCallback;
import com.google.protobuf.ByteString;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

// Uploads a media message's file on the connection and keeps the media id the server answers with.
public class MediaFileUploader {

    // Sends the file's bytes; the callback gets the server's media id. A file that cannot be read goes
    // as null, which requestUpload refuses with its own error.
    public static void uploadFile(String path, boolean image, RequestCallback<ByteString> callback) {
        // Stays null when the file cannot be opened or read, and the upload is still requested.
        ByteString data = null;
        try (InputStream in = new FileInputStream(path)) {
            // Reads the whole file into memory; try-with-resources closes the stream on both
            // success and failure.
            data = ByteString.readFrom(in);
        } catch (IOException e) {
            Logger.warn("MediaFileUploader", "cannot read " + path, e);
        }
        RequestDispatcher.requestUpload(data, image, callback);
    }

    public static void upload(ConversationMessage message, final BasicCallback callback, final ResultCallback cancelChecker) {
        final MediaContent content = (MediaContent) message.getContent();
        // Only ContentType.image counts as an image; every other media type is sent with image
        // false.
        uploadFile(content.getLocalPath(), content.getContentType() == ContentType.image, new RequestCallback<ByteString>() {
            @Override
            public void gotResult(int code, String msg, ByteString mediaId) {
                if (code == 0) {
                    // The media id is kept whenever the server succeeds, even if the send was
                    // cancelled meanwhile.
                    content.setMediaID(mediaId.toStringUtf8());
                }
                // A success becomes 871327 when cancelChecker reports a cancel; failure codes pass
                // through unchanged.
                CallbackDispatcher.invokeCallback(callback, code == 0 && cancelChecker.isCancelled() ? 871327 : code, msg);
            }
        });
    }
}

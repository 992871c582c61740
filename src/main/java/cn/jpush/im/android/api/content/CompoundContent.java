/*
 * Abstract base for message content that also needs upload tracking, clearing of local data before
 * sending, and a download step when a message arrives, all left to subclasses.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Message;

public abstract class CompoundContent extends MessageContent {
    protected CompoundContent(ContentType contentType) {
        super(contentType);
    }

    public abstract boolean isUploadFinished();

    public abstract void clearLocalInfosWhenSend();

    public abstract void autoDownloadWhenMsgReceived(Message message, DownloadCompletionCallback callback);
}

/*
 * Voice content that records the clip's duration, downloads the audio through MediaDownloader by
 * its media id, and asks for automatic download on receipt.
 */
package cn.jpush.im.android.api.content;

import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.download.MediaDownloader;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Message;

import java.io.File;
import java.io.FileNotFoundException;

public class VoiceContent extends MediaContent {
    private int duration;

    public VoiceContent(File file, int duration) throws FileNotFoundException {
        super(ContentType.voice, file, null);
        // The duration is kept as given, with no range check.
        this.duration = duration;
    }

    public void downloadVoiceFile(Message message, DownloadCompletionCallback callback) {
        // A message that is not a ConversationMessage makes this cast throw ClassCastException.
        new MediaDownloader().downloadVoice((ConversationMessage) message, mediaID, callback, false);
    }

    @Override
    public boolean needAutoDownloadWhenRecv() {
        return true;
    }
}

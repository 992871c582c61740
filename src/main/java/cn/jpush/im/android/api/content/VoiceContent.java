package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import java.io.File;
import java.io.FileNotFoundException;

public class VoiceContent extends MediaContent {
    private int duration;

    public VoiceContent(File file, int duration) throws FileNotFoundException {
        super(ContentType.voice, file, null);
        this.duration = duration;
    }

    @Override
    public boolean needAutoDownloadWhenRecv() {
        return true;
    }
}

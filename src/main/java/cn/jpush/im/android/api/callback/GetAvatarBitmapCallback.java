package cn.jpush.im.android.api.callback;

import android.graphics.Bitmap;
import cn.jpush.im.api.BasicCallback;

public abstract class GetAvatarBitmapCallback extends BasicCallback {
    public abstract void gotResult(int responseCode, String responseMessage, Bitmap result);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        gotResult(responseCode, responseMessage, (Bitmap) null);
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, Object... extra) {
        gotResult(responseCode, responseMessage, (Bitmap) first(extra));
    }
}

package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

public abstract class GetUserInfoCallback extends BasicCallback {
    public abstract void gotResult(int responseCode, String responseMessage, UserInfo result);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        gotResult(responseCode, responseMessage, (UserInfo) null);
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, Object... extra) {
        gotResult(responseCode, responseMessage, (UserInfo) first(extra));
    }
}

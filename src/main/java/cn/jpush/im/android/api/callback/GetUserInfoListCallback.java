package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

public abstract class GetUserInfoListCallback extends BasicCallback {
    public abstract void gotResult(int responseCode, String responseMessage, List<UserInfo> result);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        gotResult(responseCode, responseMessage, (List<UserInfo>) null);
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, Object... extra) {
        gotResult(responseCode, responseMessage, (List<UserInfo>) first(extra));
    }
}

package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.api.BasicCallback;

public abstract class GetGroupInfoCallback extends BasicCallback {
    public GetGroupInfoCallback() {
    }

    public GetGroupInfoCallback(boolean runInUIThread) {
        super(runInUIThread);
    }

    public abstract void gotResult(int responseCode, String responseMessage, GroupInfo result);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        gotResult(responseCode, responseMessage, (GroupInfo) null);
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, Object... extra) {
        gotResult(responseCode, responseMessage, (GroupInfo) first(extra));
    }
}

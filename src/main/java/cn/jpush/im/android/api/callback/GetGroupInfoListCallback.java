package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

public abstract class GetGroupInfoListCallback extends BasicCallback {
    public abstract void gotResult(int responseCode, String responseMessage, List<GroupInfo> result);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        gotResult(responseCode, responseMessage, (List<GroupInfo>) null);
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, Object... extra) {
        gotResult(responseCode, responseMessage, (List<GroupInfo>) first(extra));
    }
}

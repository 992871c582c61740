package cn.jpush.im.android.api.callback;

import cn.jpush.im.api.BasicCallback;

import java.util.List;

public abstract class GetGroupIDListCallback extends BasicCallback {
    public abstract void gotResult(int responseCode, String responseMessage, List<Long> result);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        gotResult(responseCode, responseMessage, (List<Long>) null);
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, Object... extra) {
        gotResult(responseCode, responseMessage, (List<Long>) first(extra));
    }
}

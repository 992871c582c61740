package cn.zensaro.biz.dispatch.request;

import cn.zensaro.log.Logger;
import cn.jpush.im.api.BasicCallback;

// Result of the no-disturb list fetched at login; the task itself stores the list.
final class NoDisturbListCallback extends BasicCallback {
    NoDisturbListCallback() {
        super(false);
    }

    /**
     * Only logs code and message; nothing else here reacts to the result.
     */
    @Override
    public void gotResult(int responseCode, String responseMessage) {
        Logger.debug("NoDisturbListCallback", responseCode + " " + responseMessage);
    }
}

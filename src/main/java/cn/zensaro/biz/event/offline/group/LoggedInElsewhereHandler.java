package cn.zensaro.biz.event.offline.group;

import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.zensaro.biz.event.proto.message.ContactRecord;

// Event 1: the user logged in on another device; this login ends.
public class LoggedInElsewhereHandler extends StateUpdateHandler {

    public LoggedInElsewhereHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void updateState() {
        // Posts user_logout, then logs out.
        loginStateChanged(LoginStateChangeEvent.Reason.user_logout);
    }
}

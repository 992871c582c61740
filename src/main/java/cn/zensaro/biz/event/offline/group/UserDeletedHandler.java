package cn.zensaro.biz.event.offline.group;

import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.zensaro.biz.event.proto.message.ContactRecord;

// Event 2: the user was deleted on the server; this login ends.
public class UserDeletedHandler extends StateUpdateHandler {

    public UserDeletedHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void updateState() {
        // Posts user_deleted, then logs out.
        loginStateChanged(LoginStateChangeEvent.Reason.user_deleted);
    }
}

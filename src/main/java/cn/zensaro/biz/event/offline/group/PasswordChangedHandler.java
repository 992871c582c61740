package cn.zensaro.biz.event.offline.group;

import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.zensaro.biz.event.proto.message.ContactRecord;

// Event 40: the user's password was changed, not by this client; this login ends.
public class PasswordChangedHandler extends StateUpdateHandler {

    public PasswordChangedHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void updateState() {
        // Posts user_password_change, then logs out.
        loginStateChanged(LoginStateChangeEvent.Reason.user_password_change);
    }
}

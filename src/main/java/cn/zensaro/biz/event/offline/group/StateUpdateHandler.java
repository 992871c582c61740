package cn.zensaro.biz.event.offline.group;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.event.ContactNotifyEvent;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.model.UserInfo;
import cn.zensaro.biz.callback.UserLookup;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.reflect.EventBus;

// An event handled by updating the cached (and stored) state, for some also telling the app: perform() is updateState().
public abstract class StateUpdateHandler extends EventHandler {

    StateUpdateHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void perform() {
        // Subclasses cannot override perform() and implement updateState() instead.
        updateState();
    }

    protected abstract void updateState();

    // The server ended the current user's login: the app is told and the user logged out.
    static void loginStateChanged(LoginStateChangeEvent.Reason reason) {
        // The event is built before logout(), so it carries the user info from while the user was
        // still logged in.
        EventBus.getInstance().post(new LoginStateChangeEvent(JMessageClient.getMyInfo(), reason));
        JMessageClient.logout();
    }

    // Tells the app of a contact event from the event's sender; the extra is the reason.
    final void postContactEvent(final ContactNotifyEvent.Type type) {
        // The extra is read now, not inside the lookup callback.
        final String reason = event.getExtra().toStringUtf8();
        UserLookup.getUserInfo(event.getFromUid(), new GetUserInfoCallback() {
            @Override
            public void gotResult(int code, String message, UserInfo info) {
                // Posted even when the lookup fails; the user name and app key are then null.
                EventBus.getInstance().post(new ContactNotifyEvent(type, reason,
                        info == null ? null : info.getUserName(), info == null ? null : info.getAppKey()));
            }
        });
    }
}

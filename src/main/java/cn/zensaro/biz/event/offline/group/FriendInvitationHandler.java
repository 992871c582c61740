/*
 * Stores the sender as a friend only when the invitation was accepted, then posts the matching
 * contact event to the app.
 */
package cn.zensaro.biz.event.offline.group;

import cn.jpush.im.android.api.event.ContactNotifyEvent;
import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.event.proto.message.ContactRecord;

// Event 5: a friend invitation from the sender: flag 1 received, 2 accepted, 3 declined.
public class FriendInvitationHandler extends StateUpdateHandler {

    public FriendInvitationHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void updateState() {
        int flag = event.getFlag();
        if (flag == 2) {
            UserInfoManager.getInstance().setFriend(event.getFromUid(), true);
        }
        // Any flag other than 1 or 2, such as 0, is reported as invite_declined.
        postContactEvent(flag == 1 ? ContactNotifyEvent.Type.invite_received
                : flag == 2 ? ContactNotifyEvent.Type.invite_accepted : ContactNotifyEvent.Type.invite_declined);
    }
}

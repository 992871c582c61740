package cn.zensaro.biz.event.offline.group;

import cn.jpush.im.android.api.event.ContactNotifyEvent;
import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.event.proto.message.ContactRecord;

// Event 7: the admin API made the sender the user's friend (flag 1) or no longer (else); flag 2: the sender removed the user.
public class ContactUpdatedByApiHandler extends StateUpdateHandler {

    public ContactUpdatedByApiHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void updateState() {
        // Flag 2 also clears the friend flag, because only flag 1 sets it.
        UserInfoManager.getInstance().setFriend(event.getFromUid(), event.getFlag() == 1);
        // The cache is updated before the event is posted, so listeners see the new state.
        postContactEvent(event.getFlag() == 2 ? ContactNotifyEvent.Type.contact_deleted
                : ContactNotifyEvent.Type.contact_updated_by_dev_api);
    }
}

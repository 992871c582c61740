package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.event.proto.message.ContactRecord;

// Event 65: the sender changed its nickname in the group; the extra is the new one.
public class MemberNickNameChangedHandler extends StateUpdateHandler {

    public MemberNickNameChangedHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void updateState() {
        // Stores the UTF-8 extra; an empty extra stores an empty nickname.
        GroupInfoManager.getInstance().updateMemberNickName(event.getGroupId(), event.getFromUid(), event.getExtra().toStringUtf8());
    }
}

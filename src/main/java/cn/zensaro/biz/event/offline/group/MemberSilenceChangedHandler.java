package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.event.proto.message.ContactRecord;

// Event 85: the member uids were silenced (flag 1) or may speak again (else) in the group.
public class MemberSilenceChangedHandler extends StateUpdateHandler {

    public MemberSilenceChangedHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void updateState() {
        // Any flag other than 1 lifts the silence for every listed uid.
        GroupInfoManager.getInstance().setMemberFlag(event.getGroupId(), event.getMemberUids(), event.getFlag() == 1);
    }
}

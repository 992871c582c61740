package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.event.proto.message.ContactRecord;

// Event 88: the group announcement msgId was pinned (flag 1) or unpinned (else) at ctimeMs.
public class AnnouncementPinnedHandler extends StateUpdateHandler {

    public AnnouncementPinnedHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void updateState() {
        // The cast keeps only the low 32 bits of msgId.
        GroupInfoManager.setAnnouncementPinned(event.getGroupId(), (int) event.getMsgId(), event.getFlag() == 1, event.getCtimeMs());
    }
}

package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.event.proto.message.ContactRecord;

// Event 38: the user shielded (flag 1) or unshielded (0) the group on another device.
public class GroupShieldChangedHandler extends StateUpdateHandler {

    public GroupShieldChangedHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void updateState() {
        // The raw flag is stored as is, so values other than 0 and 1 pass through unchanged.
        GroupInfoManager.setGroupFlag(event.getGroupId(), event.getFlag());
    }
}

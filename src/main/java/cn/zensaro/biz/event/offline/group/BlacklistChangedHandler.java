package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.event.proto.message.ContactRecord;

// Event 37: the member uids were added to (flag 1) or removed from (else) the user's blacklist on another device.
public class BlacklistChangedHandler extends StateUpdateHandler {

    public BlacklistChangedHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void updateState() {
        // Any flag other than 1 unblocks every listed uid.
        UserInfoManager.getInstance().setBlockedForAll(event.getMemberUids(), event.getFlag() == 1);
    }
}

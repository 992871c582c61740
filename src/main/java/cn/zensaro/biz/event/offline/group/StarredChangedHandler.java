package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.event.proto.message.ContactRecord;

// Event 39: the member uids were starred (flag 1) or unstarred (else) on another device.
public class StarredChangedHandler extends StateUpdateHandler {

    public StarredChangedHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void updateState() {
        // Any flag other than 1 unstars every listed uid.
        UserInfoManager.getInstance().setStarredForAll(event.getMemberUids(), event.getFlag() == 1);
    }
}

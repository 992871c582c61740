package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.event.proto.message.ContactRecord;

// Event 89: the group's announcements changed: the stored ones are dropped and fetched anew when asked for.
public class AnnouncementsChangedHandler extends StateUpdateHandler {

    public AnnouncementsChangedHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void updateState() {
        // Only the stored announcements change; nothing is posted to the app.
        GroupInfoManager.deleteAnnouncements(event.getGroupId());
    }
}

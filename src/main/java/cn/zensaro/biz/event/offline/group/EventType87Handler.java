package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.httptask.task.GetGroupInfoTask;
import cn.zensaro.biz.event.proto.message.ContactRecord;

// Event 87: the admin API changed the group: its info is fetched again.
public class EventType87Handler extends CacheTaskBase {

    public EventType87Handler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void clearCache() {
        new GetGroupInfoTask(event.getGroupId(), null, false).execute();
    }
}

/*
 * Builds an approval notification from a ContactRecord and posts it on the EventBus instance.
 * Because the constructor is package-private, code outside this package creates instances only
 * through the static method.
 */
package cn.jpush.im.android.api.event;

import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.reflect.EventBus;

import java.util.List;

// Posted when a join request to a group was approved.
public class GroupApprovedNotificationEvent {
    private final long approvalEventID;
    private final long gid;
    private final long operator;
    private final List<Long> approvedUserIds;

    GroupApprovedNotificationEvent(long approvalEventID, long gid, long operator, List<Long> approvedUserIds) {
        this.approvalEventID = approvalEventID;
        this.gid = gid;
        this.operator = operator;
        this.approvedUserIds = approvedUserIds;
    }

    public static void processAndSendGroupApprovedEvent(ContactRecord record) {
        // Field mapping: msgId becomes approvalEventID, groupId becomes gid, fromUid becomes
        // operator, and memberUids becomes approvedUserIds.
        EventBus.getInstance().post(new GroupApprovedNotificationEvent(record.getMsgId(), record.getGroupId(),
                record.getFromUid(), record.getMemberUids()));
    }
}

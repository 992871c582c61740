/*
 * Content for group events, whose kinds EventNotificationType lists, and the protected constructor
 * fixes the content type so that instances come from subclasses or from fromJson.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public class EventNotificationContent extends MessageContent {
    public enum EventNotificationType {
        group_member_added, group_member_removed, group_member_exit, group_info_updated, group_dissolved,
        group_owner_changed, group_keeper_added, group_keeper_removed, group_type_changed, group_max_member_count_changed
    }

    protected EventNotificationContent() {
        super(ContentType.eventNotification);
    }
}

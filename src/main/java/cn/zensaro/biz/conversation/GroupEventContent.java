/*
 * Carries one group event notification: the group, the operator's uid, the event type, the
 * affected users' ids and names, whether the session user is among them, and an optional result
 * string. The operator's name can be set after construction.
 */
package cn.zensaro.biz.conversation;

import cn.zensaro.biz.UserSession;
import cn.jpush.im.android.api.content.EventNotificationContent;

import java.util.List;
import java.util.Set;

// The content of a group event message.
public class GroupEventContent extends EventNotificationContent {
    private final long groupId;
    private final long operator;
    private final EventNotificationType eventNotificationType;
    private final List<Long> userIds;
    private final List<String> userNames;
    private final boolean isMyself;
    private final String result;
    private String operatorName;

    public GroupEventContent(long groupId, long operator, EventNotificationType type, List<Long> userIds,
                             List<String> userNames, boolean isMyself, String result) {
        this.groupId = groupId;
        this.operator = operator;
        this.eventNotificationType = type;
        this.userIds = userIds;
        this.userNames = userNames;
        this.isMyself = isMyself;
        this.result = result;
    }

    public GroupEventContent(long groupId, long operator, EventNotificationType type, boolean isMyself, String result) {
        // The shorter form leaves both user lists null.
        this(groupId, operator, type, null, null, isMyself, result);
    }

    // Null when the event type is not known.
    public static GroupEventContent create(long groupId, long operator, EventNotificationType type, List<Long> userIds,
                                           List<String> userNames, Set<Long> allMembers) {
        // A null type returns null before anything is built. Otherwise isMyself is true only when
        // userIds is non-null and contains UserSession.getUserId(), and result is always null. For
        // example, userIds [7, 9] with session user 9 gives true, while null userIds gives false.
        return type == null ? null : new GroupEventContent(groupId, operator, type, userIds, userNames,
                userIds != null && userIds.contains(UserSession.getUserId()), null);
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }
}

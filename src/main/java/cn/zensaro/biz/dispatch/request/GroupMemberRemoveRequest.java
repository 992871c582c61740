/*
 * Sends a group id and user ids under GROUP_MEMBER_REMOVE; requestId comes before userId in the
 * constructor.
 */
package cn.zensaro.biz.dispatch.request;

import java.util.List;

public final class GroupMemberRemoveRequest extends GroupUsersRequest {
    public GroupMemberRemoveRequest(long groupId, List<Long> userIds, long requestId, long userId) {
        super(Commands.GROUP_MEMBER_REMOVE, groupId, userIds, userId, requestId);
    }
}

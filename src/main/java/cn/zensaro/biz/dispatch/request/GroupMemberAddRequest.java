/*
 * Sends a group id and any collection of user ids under GROUP_MEMBER_ADD; userId comes before
 * requestId.
 */
package cn.zensaro.biz.dispatch.request;

import java.util.Collection;

public final class GroupMemberAddRequest extends GroupUsersRequest {
    public GroupMemberAddRequest(long groupId, Collection<Long> userIds, long userId, long requestId) {
        super(Commands.GROUP_MEMBER_ADD, groupId, userIds, userId, requestId);
    }
}

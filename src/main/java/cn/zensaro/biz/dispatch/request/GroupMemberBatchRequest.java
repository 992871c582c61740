/*
 * Sends a group id and a list of user ids under GROUP_MEMBER_BATCH, using GroupUsersRequest's
 * body.
 */
package cn.zensaro.biz.dispatch.request;

import java.util.List;

public final class GroupMemberBatchRequest extends GroupUsersRequest {
    public GroupMemberBatchRequest(long groupId, List<Long> userIds, long userId, long requestId) {
        super(Commands.GROUP_MEMBER_BATCH, groupId, userIds, userId, requestId);
    }
}

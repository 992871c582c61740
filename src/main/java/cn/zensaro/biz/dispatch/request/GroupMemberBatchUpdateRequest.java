/*
 * Sends a group id and user ids under GROUP_MEMBER_BATCH_UPDATE; the constructor takes requestId
 * before userId.
 */
package cn.zensaro.biz.dispatch.request;

import java.util.List;

public final class GroupMemberBatchUpdateRequest extends GroupUsersRequest {
    public GroupMemberBatchUpdateRequest(long groupId, List<Long> userIds, long requestId, long userId) {
        super(Commands.GROUP_MEMBER_BATCH_UPDATE, groupId, userIds, userId, requestId);
    }
}

/*
 * Sends a group id and a list of user ids under GROUP_BATCH_REMOVE; userId comes before requestId
 * here.
 */
package cn.zensaro.biz.dispatch.request;

import java.util.List;

public final class GroupBatchRemoveRequest extends GroupUsersRequest {
    public GroupBatchRemoveRequest(long groupId, List<Long> userIds, long userId, long requestId) {
        super(Commands.GROUP_BATCH_REMOVE, groupId, userIds, userId, requestId);
    }
}

/*
 * Sends a group id and a list of user ids under GROUP_BATCH_ADD; userId comes before requestId.
 */
package cn.zensaro.biz.dispatch.request;

import java.util.List;

public final class GroupBatchAddRequest extends GroupUsersRequest {
    public GroupBatchAddRequest(long groupId, List<Long> userIds, long userId, long requestId) {
        super(Commands.GROUP_BATCH_ADD, groupId, userIds, userId, requestId);
    }
}

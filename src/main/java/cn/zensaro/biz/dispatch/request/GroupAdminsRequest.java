/*
 * Sends a group id and user ids under GROUP_ADMINS; the constructor takes requestId before userId.
 */
package cn.zensaro.biz.dispatch.request;

import java.util.List;

public final class GroupAdminsRequest extends GroupUsersRequest {
    public GroupAdminsRequest(long groupId, List<Long> userIds, long requestId, long userId) {
        super(Commands.GROUP_ADMINS, groupId, userIds, userId, requestId);
    }
}

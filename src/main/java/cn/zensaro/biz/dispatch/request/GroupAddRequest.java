/*
 * Sends a group id and a collection of user ids under GROUP_ADD, through GroupUsersRequest.
 */
package cn.zensaro.biz.dispatch.request;

import java.util.Collection;

public final class GroupAddRequest extends GroupUsersRequest {
    public GroupAddRequest(long groupId, Collection<Long> userIds, long userId, long requestId) {
        super(Commands.GROUP_ADD, groupId, userIds, userId, requestId);
    }
}

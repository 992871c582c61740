/*
 * Sends a group id and user ids under GROUP_QUIT; requestId comes before userId in the
 * constructor.
 */
package cn.zensaro.biz.dispatch.request;

import java.util.List;

public final class GroupQuitRequest extends GroupUsersRequest {
    public GroupQuitRequest(long groupId, List<Long> userIds, long requestId, long userId) {
        super(Commands.GROUP_QUIT, groupId, userIds, userId, requestId);
    }
}

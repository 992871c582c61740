/*
 * Changes the member type of several users in one group; the body holds groupId, memberType and
 * the user ids.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import java.util.Collection;

public final class GroupMemberChangeRequest extends JsonRequest {
    @Expose
    long groupId;
    @Expose
    long memberType;
    @Expose
    Collection<Long> userIds;

    /**
     * userId is the target id here, not one of the users being changed.
     */
    public GroupMemberChangeRequest(long groupId, long memberType, Collection<Long> userIds, long userId, long requestId) {
        super(Commands.GROUP_MEMBER_CHANGE, userId, requestId);
        this.groupId = groupId;
        this.memberType = memberType;
        this.userIds = userIds;
    }
}

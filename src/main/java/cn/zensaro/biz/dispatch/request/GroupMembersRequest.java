/*
 * Asks for group members; the body carries a single groupId and a list of groupIds side by side.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import java.util.List;

public final class GroupMembersRequest extends JsonRequest {
    @Expose
    long groupId;
    @Expose
    List<Long> groupIds;

    /**
     * Neither value is checked, so both go into the body as given.
     */
    public GroupMembersRequest(long groupId, List<Long> groupIds, long requestId, long userId) {
        super(Commands.GROUP_MEMBERS, userId, requestId);
        this.groupId = groupId;
        this.groupIds = groupIds;
    }
}

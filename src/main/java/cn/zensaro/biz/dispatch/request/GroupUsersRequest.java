package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

import java.util.Collection;

// A request about users of a group: the body names the group and the users.
abstract class GroupUsersRequest extends JsonRequest {
    @Expose
    long groupId;
    @Expose
    Collection<Long> userIds;

    /**
     * targetId goes to BaseRequest, while groupId and userIds form this class's share of the body.
     */
    GroupUsersRequest(int type, long groupId, Collection<Long> userIds, long targetId, long requestId) {
        super(type, targetId, requestId);
        this.groupId = groupId;
        this.userIds = userIds;
    }
}

package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import java.util.Collection;

public final class GroupMemberAddRequest extends JsonRequest {
    @Expose
    long groupId;
    @Expose
    Collection<Long> userIds;

    public GroupMemberAddRequest(long groupId, Collection<Long> userIds, long userId, long requestId) {
        super(Commands.GROUP_MEMBER_ADD, userId, requestId);
        this.groupId = groupId;
        this.userIds = userIds;
    }
}

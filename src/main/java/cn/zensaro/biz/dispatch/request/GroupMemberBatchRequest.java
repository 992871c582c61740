package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import java.util.List;

public final class GroupMemberBatchRequest extends JsonRequest {
    @Expose
    long groupId;
    @Expose
    List<Long> userIds;

    public GroupMemberBatchRequest(long groupId, List<Long> userIds, long userId, long requestId) {
        super(Commands.GROUP_MEMBER_BATCH, userId, requestId);
        this.groupId = groupId;
        this.userIds = userIds;
    }
}

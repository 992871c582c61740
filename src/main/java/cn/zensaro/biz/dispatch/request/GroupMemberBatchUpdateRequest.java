package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import java.util.List;

public final class GroupMemberBatchUpdateRequest extends JsonRequest {
    @Expose
    long groupId;
    @Expose
    List<Long> userIds;

    public GroupMemberBatchUpdateRequest(long groupId, List<Long> userIds, long requestId, long userId) {
        super(Commands.GROUP_MEMBER_BATCH_UPDATE, userId, requestId);
        this.groupId = groupId;
        this.userIds = userIds;
    }
}

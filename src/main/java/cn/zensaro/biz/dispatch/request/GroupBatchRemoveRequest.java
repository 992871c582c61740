package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import java.util.List;

public final class GroupBatchRemoveRequest extends JsonRequest {
    @Expose
    long groupId;
    @Expose
    List<Long> userIds;

    public GroupBatchRemoveRequest(long groupId, List<Long> userIds, long userId, long requestId) {
        super(Commands.GROUP_BATCH_REMOVE, userId, requestId);
        this.groupId = groupId;
        this.userIds = userIds;
    }
}

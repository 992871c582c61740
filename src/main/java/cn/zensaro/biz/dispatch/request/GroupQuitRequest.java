package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import java.util.List;

public final class GroupQuitRequest extends JsonRequest {
    @Expose
    long groupId;
    @Expose
    List<Long> userIds;

    public GroupQuitRequest(long groupId, List<Long> userIds, long requestId, long userId) {
        super(Commands.GROUP_QUIT, userId, requestId);
        this.groupId = groupId;
        this.userIds = userIds;
    }
}

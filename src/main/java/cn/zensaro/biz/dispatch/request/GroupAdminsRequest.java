package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import java.util.List;

public final class GroupAdminsRequest extends JsonRequest {
    @Expose
    long groupId;
    @Expose
    List<Long> userIds;

    public GroupAdminsRequest(long groupId, List<Long> userIds, long requestId, long userId) {
        super(Commands.GROUP_ADMINS, userId, requestId);
        this.groupId = groupId;
        this.userIds = userIds;
    }
}

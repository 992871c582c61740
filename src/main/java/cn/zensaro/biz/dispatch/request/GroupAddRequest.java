package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import java.util.Collection;

public final class GroupAddRequest extends JsonRequest {
    @Expose
    Collection<Long> userIds;
    @Expose
    long groupId;

    public GroupAddRequest(long groupId, Collection<Long> userIds, long userId, long requestId) {
        super(Commands.GROUP_ADD, userId, requestId);
        this.userIds = userIds;
        this.groupId = groupId;
    }
}

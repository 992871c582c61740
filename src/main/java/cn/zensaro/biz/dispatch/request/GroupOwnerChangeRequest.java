package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class GroupOwnerChangeRequest extends JsonRequest {
    @Expose
    long groupId;

    public GroupOwnerChangeRequest(long groupId, long requestId, long userId) {
        super(Commands.GROUP_OWNER_CHANGE, userId, requestId);
        this.groupId = groupId;
    }
}

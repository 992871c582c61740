package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class UserRelationRequest extends JsonRequest {
    @Expose
    long userId;

    public UserRelationRequest(long targetUserId, long requestId, long userId) {
        super(Commands.USER_RELATION, userId, requestId);
        this.userId = targetUserId;
    }
}

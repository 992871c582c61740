package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class UserStatusRequest extends JsonRequest {
    @Expose
    long userId;

    public UserStatusRequest(long targetUserId, long requestId, long userId) {
        super(Commands.USER_STATUS, userId, requestId);
        this.userId = targetUserId;
    }
}

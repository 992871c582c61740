package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class UserUnblockRequest extends JsonRequest {
    @Expose
    long userId;

    public UserUnblockRequest(long userId, long requestId, long uid) {
        super(Commands.USER_UNBLOCK, uid, requestId);
        this.userId = userId;
    }
}

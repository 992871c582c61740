package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class UserBlockRequest extends JsonRequest {
    @Expose
    long userId;

    public UserBlockRequest(long userId, long requestId, long uid) {
        super(Commands.USER_BLOCK, uid, requestId);
        this.userId = userId;
    }
}

package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class UserInfoRequest extends JsonRequest {
    @Expose
    long userId;

    public UserInfoRequest(long targetId, long userId) {
        super(Commands.USER_INFO, userId, targetId);
        this.userId = targetId;
    }
}

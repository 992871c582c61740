package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class UserProfileRequest extends JsonRequest {
    @Expose
    long userId;

    public UserProfileRequest(long targetId, long userId) {
        super(Commands.USER_PROFILE, userId, targetId);
        this.userId = targetId;
    }
}

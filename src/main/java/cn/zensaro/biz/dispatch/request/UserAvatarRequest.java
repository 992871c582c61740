package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class UserAvatarRequest extends JsonRequest {
    @Expose
    long userId;

    public UserAvatarRequest(long targetId, long userId, long requestId) {
        super(Commands.USER_AVATAR, userId, requestId);
        this.userId = targetId;
    }
}

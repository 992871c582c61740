package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class UserInfoUpdateRequest extends JsonRequest {
    @Expose
    long messageId;

    public UserInfoUpdateRequest(long messageId, long requestId, long userId) {
        super(Commands.USER_INFO_UPDATE, userId, requestId);
        this.messageId = messageId;
    }
}

package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class UserSearchRequest extends JsonRequest {
    @Expose
    long userId;

    public UserSearchRequest(long userId, long requestId, long uid) {
        super(Commands.USER_SEARCH, uid, requestId);
        this.userId = userId;
    }
}

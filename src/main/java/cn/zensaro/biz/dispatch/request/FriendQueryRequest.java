package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class FriendQueryRequest extends JsonRequest {
    @Expose
    long userId;

    public FriendQueryRequest(long userId, long requestId, long uid) {
        super(Commands.FRIEND_QUERY, uid, requestId);
        this.userId = userId;
    }
}

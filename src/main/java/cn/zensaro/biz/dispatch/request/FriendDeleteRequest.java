package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class FriendDeleteRequest extends JsonRequest {
    @Expose
    long userId;

    public FriendDeleteRequest(long userId, long requestId, long uid) {
        super(Commands.FRIEND_DELETE, uid, requestId);
        this.userId = userId;
    }
}

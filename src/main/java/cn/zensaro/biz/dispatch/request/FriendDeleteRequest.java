package cn.zensaro.biz.dispatch.request;

public final class FriendDeleteRequest extends UserIdRequest {
    public FriendDeleteRequest(long userId, long requestId, long uid) {
        super(Commands.FRIEND_DELETE, userId, uid, requestId);
    }
}

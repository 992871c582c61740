package cn.zensaro.biz.dispatch.request;

public final class UserRelationRequest extends UserIdRequest {
    public UserRelationRequest(long targetUserId, long requestId, long userId) {
        super(Commands.USER_RELATION, targetUserId, userId, requestId);
    }
}

/*
 * Queries friendship with the user in the body's userId; uid is the target.
 */
package cn.zensaro.biz.dispatch.request;

public final class FriendQueryRequest extends UserIdRequest {
    public FriendQueryRequest(long userId, long requestId, long uid) {
        super(Commands.FRIEND_QUERY, userId, uid, requestId);
    }
}

/*
 * Removes a user from the blacklist: targetUserId goes into the body's userId, and userId becomes
 * the target id.
 */
package cn.zensaro.biz.dispatch.request;

public final class BlacklistRemoveRequest extends UserIdRequest {
    public BlacklistRemoveRequest(long targetUserId, long requestId, long userId) {
        super(Commands.BLACKLIST_REMOVE, targetUserId, userId, requestId);
    }
}

/*
 * Passes targetUserId then userId to UserIdRequest with USER_STATUS, moving requestId last.
 */
package cn.zensaro.biz.dispatch.request;

public final class UserStatusRequest extends UserIdRequest {
    public UserStatusRequest(long targetUserId, long requestId, long userId) {
        super(Commands.USER_STATUS, targetUserId, userId, requestId);
    }
}

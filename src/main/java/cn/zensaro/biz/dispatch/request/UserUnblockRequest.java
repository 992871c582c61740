/*
 * Passes userId then uid to UserIdRequest with USER_UNBLOCK, moving requestId last.
 */
package cn.zensaro.biz.dispatch.request;

public final class UserUnblockRequest extends UserIdRequest {
    public UserUnblockRequest(long userId, long requestId, long uid) {
        super(Commands.USER_UNBLOCK, userId, uid, requestId);
    }
}

/*
 * Passes userId then uid to UserIdRequest with USER_SEARCH, moving requestId last.
 */
package cn.zensaro.biz.dispatch.request;

public final class UserSearchRequest extends UserIdRequest {
    public UserSearchRequest(long userId, long requestId, long uid) {
        super(Commands.USER_SEARCH, userId, uid, requestId);
    }
}

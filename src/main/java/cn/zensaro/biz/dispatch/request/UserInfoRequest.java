/*
 * Asks for a user's info; targetId is both the body's userId and the request id.
 */
package cn.zensaro.biz.dispatch.request;

public final class UserInfoRequest extends UserIdRequest {
    public UserInfoRequest(long targetId, long userId) {
        super(Commands.USER_INFO, targetId, userId, targetId);
    }
}

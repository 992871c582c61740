/*
 * Asks for a user's profile; targetId also serves as the request id.
 */
package cn.zensaro.biz.dispatch.request;

public final class UserProfileRequest extends UserIdRequest {
    public UserProfileRequest(long targetId, long userId) {
        super(Commands.USER_PROFILE, targetId, userId, targetId);
    }
}

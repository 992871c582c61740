/*
 * Asks for the avatar of targetId, named in the body's userId; userId is the target.
 */
package cn.zensaro.biz.dispatch.request;

public final class UserAvatarRequest extends UserIdRequest {
    public UserAvatarRequest(long targetId, long userId, long requestId) {
        super(Commands.USER_AVATAR, targetId, userId, requestId);
    }
}

/*
 * Blocks the user in the body's userId; uid becomes the target id.
 */
package cn.zensaro.biz.dispatch.request;

public final class UserBlockRequest extends UserIdRequest {
    public UserBlockRequest(long userId, long requestId, long uid) {
        super(Commands.USER_BLOCK, userId, uid, requestId);
    }
}

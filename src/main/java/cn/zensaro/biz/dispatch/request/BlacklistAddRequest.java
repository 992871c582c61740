/*
 * Blacklists the user named by the body's userId; uid becomes the target id.
 */
package cn.zensaro.biz.dispatch.request;

public final class BlacklistAddRequest extends UserIdRequest {
    public BlacklistAddRequest(long userId, long requestId, long uid) {
        super(Commands.BLACKLIST_ADD, userId, uid, requestId);
    }
}

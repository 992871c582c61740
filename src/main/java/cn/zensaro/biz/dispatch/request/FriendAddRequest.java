/*
 * Asks to add a friend: the body holds both sides, fromUser and toUser, separately from the
 * sending user's target id.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class FriendAddRequest extends JsonRequest {
    @Expose
    long fromUser;
    @Expose
    long toUser;

    public FriendAddRequest(long fromUser, long toUser, long requestId, long userId) {
        super(Commands.FRIEND_ADD, userId, requestId);
        this.fromUser = fromUser;
        this.toUser = toUser;
    }
}

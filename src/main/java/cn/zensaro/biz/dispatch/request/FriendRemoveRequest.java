/*
 * Removes a friend: the body's userId is that friend and removeType is passed as given; uid is the
 * target id.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class FriendRemoveRequest extends JsonRequest {
    @Expose
    long userId;
    @Expose
    int removeType;

    public FriendRemoveRequest(long userId, int type, long requestId, long uid) {
        super(Commands.FRIEND_REMOVE, uid, requestId);
        this.userId = userId;
        this.removeType = type;
    }
}

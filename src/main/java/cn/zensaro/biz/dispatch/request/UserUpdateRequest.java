/*
 * A USER_UPDATE request whose @Expose fields carry the edited user's id and new info, while uid
 * and requestId go to JsonRequest.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class UserUpdateRequest extends JsonRequest {
    @Expose
    long userId;
    @Expose
    String info;

    public UserUpdateRequest(long userId, String info, long requestId, long uid) {
        super(Commands.USER_UPDATE, uid, requestId);
        this.userId = userId;
        this.info = info;
    }
}

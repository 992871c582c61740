/*
 * Sets a flag with a value on user targetId, sent as the body's userId; the constructor's userId
 * is the target id.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class UserFlagUpdateRequest extends JsonRequest {
    @Expose
    long userId;
    @Expose
    String value;
    @Expose
    boolean flag;

    public UserFlagUpdateRequest(long targetId, String value, boolean flag, long requestId, long userId) {
        super(Commands.USER_FLAG_UPDATE, userId, requestId);
        this.userId = targetId;
        this.value = value;
        this.flag = flag;
    }
}

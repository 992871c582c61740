/*
 * Changes the password of targetId, sent as the body's userId with newPassword and oldPassword;
 * the constructor's userId is only the target id.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class PasswordChangeRequest extends JsonRequest {
    @Expose
    long userId;
    @Expose
    String newPassword;
    @Expose
    String oldPassword;

    public PasswordChangeRequest(long targetId, String newPassword, String oldPassword, long requestId, long userId) {
        super(Commands.PASSWORD_CHANGE, userId, requestId);
        this.userId = targetId;
        this.newPassword = newPassword;
        this.oldPassword = oldPassword;
    }
}

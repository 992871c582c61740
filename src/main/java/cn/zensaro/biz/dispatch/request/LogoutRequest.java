/*
 * Logs out; the body names the username, and the callback gets the reply's JSON if there is any.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class LogoutRequest extends JsonRequest {
    @Expose
    String username;

    public LogoutRequest(String username, long requestId, long userId) {
        super(Commands.LOGOUT, userId, requestId);
        this.username = username;
    }
}

/*
 * Refreshes the session token; the body carries only the new token, and the result is the reply's
 * JSON.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class TokenRefreshRequest extends JsonRequest {
    @Expose
    String token;

    public TokenRefreshRequest(String token, long requestId, long userId) {
        super(Commands.TOKEN_REFRESH, userId, requestId);
        this.token = token;
    }
}

/*
 * Builds the user-register request: the @Expose fields carry the new account's id, username, info
 * and password, and JsonRequest gets the command, userId and requestId.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class UserRegisterRequest extends JsonRequest {
    @Expose
    long id;
    @Expose
    String username;
    @Expose
    String info;
    @Expose
    String password;

    /**
     * JsonRequest takes userId before requestId, the reverse of this constructor's last two
     * parameters.
     */
    public UserRegisterRequest(long id, String username, String info, String password, long requestId, long userId) {
        super(Commands.USER_REGISTER, userId, requestId);
        this.id = id;
        this.username = username;
        this.info = info;
        this.password = password;
    }
}

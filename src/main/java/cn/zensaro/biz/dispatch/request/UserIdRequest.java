package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

// A request about one user: the body names it.
abstract class UserIdRequest extends JsonRequest {
    @Expose
    long userId;

    /**
     * userId goes in the body; targetId is what JsonRequest receives.
     */
    UserIdRequest(int type, long userId, long targetId, long requestId) {
        super(type, targetId, requestId);
        this.userId = userId;
    }
}

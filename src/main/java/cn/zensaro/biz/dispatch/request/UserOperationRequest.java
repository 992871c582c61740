/*
 * Performs an operation on another user: the body carries the target user, the operationType and
 * an extra string, passed through unchecked.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class UserOperationRequest extends JsonRequest {
    @Expose
    long target;
    @Expose
    int operationType;
    @Expose
    String extra;

    public UserOperationRequest(long targetUserId, int operationType, String extra, long requestId, long userId) {
        super(Commands.USER_OPERATION, userId, requestId);
        this.target = targetUserId;
        this.operationType = operationType;
        this.extra = extra;
    }
}

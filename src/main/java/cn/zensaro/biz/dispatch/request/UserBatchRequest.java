/*
 * Asks for several users at once: the body carries one userId and a list of userIds, while uid is
 * the target id.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import java.util.List;

public final class UserBatchRequest extends JsonRequest {
    @Expose
    long userId;
    @Expose
    List<Long> userIds;

    public UserBatchRequest(long userId, List<Long> userIds, long uid, long requestId) {
        super(Commands.USER_BATCH, uid, requestId);
        this.userId = userId;
        this.userIds = userIds;
    }
}

/*
 * Sets one boolean flag for several members of a group at once; the body holds groupId, flag and
 * the user ids.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import java.util.List;

public final class MemberFlagUpdateRequest extends JsonRequest {
    @Expose
    long groupId;
    @Expose
    boolean flag;
    @Expose
    List<Long> userIds;

    public MemberFlagUpdateRequest(long groupId, boolean flag, List<Long> userIds, long requestId, long userId) {
        super(Commands.MEMBER_FLAG_UPDATE, userId, requestId);
        this.groupId = groupId;
        this.flag = flag;
        this.userIds = userIds;
    }
}

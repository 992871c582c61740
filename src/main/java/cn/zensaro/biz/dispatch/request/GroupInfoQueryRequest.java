/*
 * Queries the info of one group by groupId, under GROUP_INFO_QUERY rather than GROUP_INFO.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class GroupInfoQueryRequest extends JsonRequest {
    @Expose
    long groupId;

    public GroupInfoQueryRequest(long groupId, long requestId, long userId) {
        super(Commands.GROUP_INFO_QUERY, userId, requestId);
        this.groupId = groupId;
    }
}

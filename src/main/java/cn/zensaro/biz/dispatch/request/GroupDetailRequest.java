/*
 * Asks for a group's details; the body carries only groupId, and the result is the reply's JSON by
 * default.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class GroupDetailRequest extends JsonRequest {
    @Expose
    long groupId;

    public GroupDetailRequest(long groupId, long requestId, long userId) {
        super(Commands.GROUP_DETAIL, userId, requestId);
        this.groupId = groupId;
    }
}

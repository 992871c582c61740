/*
 * Asks to dissolve the group named by groupId; the callback gets the reply body's text, or null if
 * it is empty.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class GroupDissolveRequest extends JsonRequest {
    @Expose
    long groupId;

    public GroupDissolveRequest(long groupId, long requestId, long userId) {
        super(Commands.GROUP_DISSOLVE, userId, requestId);
        this.groupId = groupId;
    }
}

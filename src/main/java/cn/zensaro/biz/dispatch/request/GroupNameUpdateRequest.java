/*
 * Updates one group attribute: field picks which one and value is its new text, sent with groupId
 * under GROUP_NAME_UPDATE.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class GroupNameUpdateRequest extends JsonRequest {
    @Expose
    long groupId;
    @Expose
    int field;
    @Expose
    String value;

    public GroupNameUpdateRequest(long groupId, int field, String value, long requestId, long userId) {
        super(Commands.GROUP_NAME_UPDATE, userId, requestId);
        this.groupId = groupId;
        this.field = field;
        this.value = value;
    }
}

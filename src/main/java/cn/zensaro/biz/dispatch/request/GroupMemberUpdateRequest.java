/*
 * Updates one field of one group member: field selects it and value carries the new text, sent
 * with memberId, appKeyId, flag and groupId.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class GroupMemberUpdateRequest extends JsonRequest {
    @Expose
    long memberId;
    @Expose
    long appKeyId;
    @Expose
    long flag;
    @Expose
    long groupId;
    @Expose
    int field;
    @Expose
    String value;

    /**
     * All six body values are sent as given, with no checks.
     */
    public GroupMemberUpdateRequest(long memberId, long appKeyId, long flag, long groupId, int field, String value, long requestId, long userId) {
        super(Commands.GROUP_MEMBER_UPDATE, userId, requestId);
        this.memberId = memberId;
        this.appKeyId = appKeyId;
        this.flag = flag;
        this.groupId = groupId;
        this.field = field;
        this.value = value;
    }
}

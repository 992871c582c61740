/*
 * Turns one group flag on or off: flagType picks the flag and flag holds its new value, and both
 * are sent with groupId.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class GroupFlagUpdateRequest extends JsonRequest {
    @Expose
    long groupId;
    @Expose
    int flagType;
    @Expose
    boolean flag;

    public GroupFlagUpdateRequest(long groupId, int flagType, boolean flag, long requestId, long userId) {
        super(Commands.GROUP_FLAG_UPDATE, userId, requestId);
        this.groupId = groupId;
        this.flagType = flagType;
        this.flag = flag;
    }
}

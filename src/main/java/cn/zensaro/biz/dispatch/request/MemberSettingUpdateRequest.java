/*
 * Updates a member setting named by target, user, group and flag; the body is built through
 * JsonRequest.jsonPacket even though the class extends AbstractCallRequest.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class MemberSettingUpdateRequest extends AbstractCallRequest {
    @Expose
    long settingTargetId;
    @Expose
    long settingUserId;
    @Expose
    long settingGroupId;
    @Expose
    int flag;

    public MemberSettingUpdateRequest(long settingTargetId, long settingUserId, long settingGroupId, int flag, long requestId, long userId) {
        super(Commands.MEMBER_SETTING_UPDATE, userId, requestId);
        this.settingTargetId = settingTargetId;
        this.settingUserId = settingUserId;
        this.settingGroupId = settingGroupId;
        this.flag = flag;
    }

    final Packet buildPacket(long targetUid, String appKey) {
        return JsonRequest.jsonPacket(this, targetUid, appKey);
    }

    public final void onResponse(Packet packet) {
        // Hands dispatch the reply's code and message together with this request's flag.
        dispatch(packet.status.getCode(), packet.status.getMessage().toStringUtf8(), flag);
    }
}

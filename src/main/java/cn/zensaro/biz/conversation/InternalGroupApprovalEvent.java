package cn.zensaro.biz.conversation;

import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

// Server: the users through requestUserInfo / requestUserBatch when they are not cached; a refusal through
// updateGroupMember(eventId, fromUid, refused uid, gid, type, reason) (acceptance: requestGroupApproval).
public class InternalGroupApprovalEvent extends GroupApprovalEvent {
    private final long fromUid;
    private final List<Long> approvalUserIds;

    public InternalGroupApprovalEvent(long eventId, long gid, Type type, String reason, long fromUid, String fromUsername,
                                      String fromUserAppKey, List<Long> approvalUserIds) {
        this.eventId = eventId;
        this.gid = gid;
        this.type = type;
        this.reason = reason;
        this.fromUid = fromUid;
        this.fromUsername = fromUsername;
        this.fromUserAppKey = fromUserAppKey;
        this.approvalUserIds = approvalUserIds;
    }

    @Override
    public void getFromUserInfo(GetUserInfoCallback callback) {
        UserInfoEntry user = UserInfoManager.getInstance().getUser(fromUid);
        if (user != null) {
            CallbackDispatcher.invokeCallback(callback, 0, "", user);
        } else {
            RequestDispatcher.requestUserInfo(1, fromUid, callback);
        }
    }

    @Override
    public void getApprovalUserInfoList(GetUserInfoListCallback callback) {
        List<UserInfoEntry> users = UserInfoManager.getInstance().getUsers(approvalUserIds);
        if (users.size() == approvalUserIds.size()) {
            CallbackDispatcher.invokeCallback(callback, 0, "", users);
        } else {
            RequestDispatcher.requestUserBatch(gid, approvalUserIds, CallbackDispatcher.nextSequence(), callback);
        }
    }

    @Override
    public void refuseGroupApproval(String username, String appKey, String reason, BasicCallback callback) {
        UserInfoEntry user = UserInfoManager.getInstance().getUser(username, appKey);
        RequestDispatcher.updateGroupMember(eventId, fromUid, user != null ? user.getUserID() : 0L, gid, type.ordinal(), reason,
                CallbackDispatcher.nextSequence(), callback);
    }
}

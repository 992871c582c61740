/*
 * Holds one group approval event: event id, group, type, reason, the requesting user and the users
 * waiting for approval. User details are fetched through UserLookup. A refusal is sent as an
 * updateGroupMember request that carries the event and the refused user.
 */
package cn.zensaro.biz.conversation;

import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.UserLookup;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.api.BasicCallback;

import java.util.LinkedHashSet;
import java.util.List;

// The users through UserLookup (cache, else GetUserInfoTask); server: a refusal through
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
        UserLookup.getUserInfo(fromUid, callback);
    }

    @Override
    public void getApprovalUserInfoList(GetUserInfoListCallback callback) {
        // Duplicate ids are dropped and order is kept; a null list throws.
        UserLookup.fetchUserInfos(new LinkedHashSet<>(approvalUserIds), callback);
    }

    @Override
    public void refuseGroupApproval(String username, String appKey, String reason, BasicCallback callback) {
        // A refused user missing from the cache is sent as uid 0. The type is sent as its enum
        // ordinal, so reordering the Type constants changes the request.
        UserInfoEntry user = UserInfoManager.getInstance().getUser(username, appKey);
        RequestDispatcher.updateGroupMember(eventId, fromUid, user != null ? user.getUserID() : 0L, gid, type.ordinal(), reason,
                CallbackDispatcher.nextSequence(), callback);
    }
}

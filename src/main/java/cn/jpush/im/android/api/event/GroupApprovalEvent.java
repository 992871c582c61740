/*
 * Describes a group approval event of type apply_join_group and offers batch acceptance through
 * RequestDispatcher. Its fields are protected and have no setters, so subclasses fill them, and
 * fetching user info and refusing are abstract methods that report through the given callbacks.
 */
package cn.jpush.im.android.api.event;

import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

// The approval calls go to the server: the internals subclass it.
public abstract class GroupApprovalEvent {
    public enum Type {
        apply_join_group
    }

    protected long eventId;
    protected long gid;
    protected Type type;
    protected String reason;
    protected String fromUsername;
    protected String fromUserAppKey;

    // requestGroupApproval takes the events only: isRespondInviter has no place in the request.
    public static void acceptGroupApprovalInBatch(List<GroupApprovalEvent> events, boolean isRespondInviter, BasicCallback callback) {
        // Each call takes a value from CallbackDispatcher.nextSequence() and hands it to
        // requestGroupApproval with the events and callback.
        RequestDispatcher.requestGroupApproval(events, CallbackDispatcher.nextSequence(), callback);
    }

    public long getEventId() {
        return eventId;
    }

    public long getGid() {
        return gid;
    }

    public Type getType() {
        return type;
    }

    public String getReason() {
        return reason;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public String getfromUserAppKey() {
        return fromUserAppKey;
    }

    /**
     * Implementations deliver the requester's UserInfo through the callback rather than returning
     * it.
     */
    public abstract void getFromUserInfo(GetUserInfoCallback callback);

    public abstract void getApprovalUserInfoList(GetUserInfoListCallback callback);

    public abstract void refuseGroupApproval(String username, String appKey, String reason, BasicCallback callback);
}

package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.api.BasicCallback;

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

    public abstract void getFromUserInfo(GetUserInfoCallback callback);

    public abstract void getApprovalUserInfoList(GetUserInfoListCallback callback);

    public abstract void refuseGroupApproval(String username, String appKey, String reason, BasicCallback callback);
}

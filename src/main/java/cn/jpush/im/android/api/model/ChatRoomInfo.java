/*
 * Chatroom details kept in protected fields for subclasses to fill, with getters for id, name,
 * description and member counts but none for appkey, ownerUID or createTime. Owner details arrive
 * through the callback given to getOwnerInfo.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;

public abstract class ChatRoomInfo {
    protected long roomID;
    protected String name;
    protected String appkey;
    protected long ownerUID;
    protected int maxMemberCount;
    protected String desc;
    protected int totalMemberCount;
    protected long createTime;

    public long getRoomID() {
        return roomID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return desc;
    }

    public int getMaxMemberCount() {
        return maxMemberCount;
    }

    public int getTotalMemberCount() {
        return totalMemberCount;
    }

    public abstract void getOwnerInfo(GetUserInfoCallback callback);
}

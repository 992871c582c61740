/*
 * Holds one row of a group's member list: uid, join time, group, numeric member type, silence flag
 * and group nickname. All fields except uid and join time are set one by one after construction.
 */
package cn.zensaro.biz.conversation;

import android.text.TextUtils;

import cn.zensaro.biz.cache.UserInfoManager;
import cn.jpush.im.android.api.model.GroupMemberInfo;

// A row of a group's member table.
public class GroupMember extends GroupMemberInfo {
    private final long uid;
    private long groupId;
    private int typeValue;
    private boolean keepSilence;
    private String nickName;

    public GroupMember(long uid, long joinTime) {
        this.uid = uid;
        // joinGroupTime is the inherited GroupMemberInfo field, and getJoinTime reads it back.
        this.joinGroupTime = joinTime;
    }

    /**
     * Resolves the name in three steps: a non-empty nickname wins, then the display name of the
     * user from UserInfoManager. When that user is not cached, the uid is returned as text, so uid
     * 42 gives "42".
     */
    @Override
    public String getDisplayName() {
        if (!TextUtils.isEmpty(nickName)) {
            return nickName;
        }
        UserInfoEntry user = UserInfoManager.getInstance().getUser(uid);
        return user != null ? user.getDisplayName(true) : String.valueOf(uid);
    }

    public long getUid() {
        return uid;
    }

    public long getJoinTime() {
        return joinGroupTime;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getTypeValue() {
        return typeValue;
    }

    public void setTypeValue(int typeValue) {
        this.typeValue = typeValue;
    }

    public boolean isKeepSilence() {
        return keepSilence;
    }

    public void setKeepSilence(boolean keepSilence) {
        this.keepSilence = keepSilence;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}

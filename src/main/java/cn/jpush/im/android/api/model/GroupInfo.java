/*
 * Abstract group handle that holds the group id and two int flags and declares member lookups and
 * updates, which subclasses implement and which report results through BasicCallback. Throughout,
 * a member is identified by a username and app key pair.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.util.List;

public abstract class GroupInfo {
    protected long groupID;
    /**
     * Kept as an int, and setNoDisturb likewise takes an int value.
     */
    protected int noDisturb;
    protected int isGroupBlocked;

    public long getGroupID() {
        return groupID;
    }

    public int getNoDisturb() {
        return noDisturb;
    }

    /**
     * Returns the int flag itself, not a boolean.
     */
    public int isGroupBlocked() {
        return isGroupBlocked;
    }

    public abstract UserInfo getGroupMemberInfo(String username, String appKey);

    public abstract List<GroupMemberInfo> getGroupSilenceMemberInfos();

    public abstract boolean isKeepSilence(String username, String appKey);

    public abstract void updateName(String name, BasicCallback callback);

    public abstract void updateDescription(String desc, BasicCallback callback);

    public abstract void updateAvatar(File avatar, String format, BasicCallback callback);

    public abstract void setNoDisturb(int noDisturb, BasicCallback callback);

    public abstract void setBlockGroupMessage(int block, BasicCallback callback);

    /**
     * The type comes from GroupBasicInfo, either private_group or public_group.
     */
    public abstract void changeGroupType(GroupBasicInfo.Type type, BasicCallback callback);

    public abstract void changeGroupAdmin(String username, String appKey, BasicCallback callback);

    /**
     * Keepers are passed as UserInfo objects rather than as username and app key pairs.
     */
    public abstract void addGroupKeeper(List<UserInfo> keepers, BasicCallback callback);

    public abstract void removeGroupKeeper(List<UserInfo> keepers, BasicCallback callback);

    public abstract void setGroupMemSilence(String username, String appKey, boolean silence, BasicCallback callback);

    public abstract void setMemNickname(String username, String appKey, String nickname, BasicCallback callback);

    public abstract String getGroupName();

    public abstract String getGroupDescription();
}

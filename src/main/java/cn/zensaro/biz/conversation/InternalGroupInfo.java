/*
 * Keeps one group's fields and an ordered uid-to-member map, and turns group operations into
 * RequestDispatcher requests. Each request gets a fresh sequence number and an UpdateCallback
 * built from the caller's callback and the local change to apply. Member-level changes in those
 * callbacks go through GroupInfoManager, which owns the cached groups. mergeFrom copies another
 * copy's group fields onto this one without touching the members.
 */
package cn.zensaro.biz.conversation;

import android.text.TextUtils;

import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.biz.download.MediaFileUploader;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.GroupBasicInfo;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;
import com.google.protobuf.ByteString;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// A group row of the group table with its members (the group cache's entry).
// Server: name/description/avatar -> requestGroupNameUpdate(gid, field 1/2/3, value) (the avatar after
// requestUpload), no-disturb/block/type -> updateGroupFlag(gid, flag 1/2/3, on), owner/keepers ->
// requestGroupMemberChange(gid, new member type, uids), silence -> requestMemberFlagUpdate,
// member nickname -> updateGroupMember(uid, 0, 0, gid, field 1, nickname).
public class InternalGroupInfo extends GroupInfo {
    private String name;
    private String description;
    private String avatar;
    private int level;
    private int status;
    private int maxMemberCount;
    private int groupType;
    /**
     * Keys are uids, and insertion order is the member order that refreshMembers rebuilds.
     */
    private Map<Long, GroupMember> members = new LinkedHashMap<>();

    public InternalGroupInfo(long groupID) {
        this.groupID = groupID;
    }

    // The title of a group without a name: its first members' names.
    public String buildTitle(String fallback) {
        // Takes at most the first five uids in map order, so eight members give five names joined
        // by commas. When no names come back, the fallback is used, or the group id as text when
        // the fallback is empty.
        List<Long> uids = new ArrayList<>(members.keySet());
        List<String> names = CallbackDispatcher.getMemberDisplayNames(groupID, uids.subList(0, Math.min(5, uids.size())));
        if (names.isEmpty()) {
            return TextUtils.isEmpty(fallback) ? String.valueOf(groupID) : fallback;
        }
        return TextUtils.join(",", names);
    }

    private GroupMember member(String username, String appKey) {
        // An unknown user gives null here and uid 0 in uid(), so requests for unknown users carry
        // uid 0.
        UserInfoEntry user = UserInfoManager.getInstance().getUser(username, appKey);
        return user != null ? members.get(user.getUserID()) : null;
    }

    private static long uid(String username, String appKey) {
        UserInfoEntry user = UserInfoManager.getInstance().getUser(username, appKey);
        return user != null ? user.getUserID() : 0L;
    }

    @Override
    public UserInfo getGroupMemberInfo(String username, String appKey) {
        UserInfoEntry user = UserInfoManager.getInstance().getUser(username, appKey);
        // Returns the cached user only when that user is also in the member map.
        return user != null && members.containsKey(user.getUserID()) ? user : null;
    }

    @Override
    public List<GroupMemberInfo> getGroupSilenceMemberInfos() {
        List<GroupMemberInfo> silenced = new ArrayList<>();
        for (GroupMember member : members.values()) {
            if (member.isKeepSilence()) {
                silenced.add(member);
            }
        }
        return silenced;
    }

    @Override
    public boolean isKeepSilence(String username, String appKey) {
        GroupMember member = member(username, appKey);
        return member != null && member.isKeepSilence();
    }

    @Override
    public void updateName(final String name, BasicCallback callback) {
        // Field 1 is the name; setName is the local change handed to UpdateCallback.
        RequestDispatcher.requestGroupNameUpdate(groupID, 1, name, CallbackDispatcher.nextSequence(),
                new UpdateCallback(callback, () -> setName(name)));
    }

    @Override
    public void updateDescription(final String desc, BasicCallback callback) {
        RequestDispatcher.requestGroupNameUpdate(groupID, 2, desc, CallbackDispatcher.nextSequence(),
                new UpdateCallback(callback, () -> setDescription(desc)));
    }

    @Override
    public void updateAvatar(File avatar, String format, final BasicCallback callback) {
        // Uploads the file first. A non-zero upload code goes straight to the callback and no
        // update request is sent. On success the media id is read as UTF-8 text, sent as field 3,
        // and kept as the local avatar.
        MediaFileUploader.uploadFile(avatar.getAbsolutePath(), true, new RequestCallback<ByteString>() {
            @Override
            public void gotResult(int responseCode, String responseMessage, ByteString mediaId) {
                if (responseCode != 0) {
                    CallbackDispatcher.invokeCallback(callback, responseCode, responseMessage);
                    return;
                }
                String media = mediaId.toStringUtf8();
                RequestDispatcher.requestGroupNameUpdate(groupID, 3, media, CallbackDispatcher.nextSequence(),
                        new UpdateCallback(callback, () -> setAvatar(media)));
            }
        });
    }

    @Override
    public void setNoDisturb(final int noDisturb, BasicCallback callback) {
        // The server gets true only for 1. The local change keeps the int that was passed.
        RequestDispatcher.updateGroupFlag(groupID, 1, noDisturb == 1, CallbackDispatcher.nextSequence(),
                new UpdateCallback(callback, () -> setNoDisturb(noDisturb)));
    }

    @Override
    public void setBlockGroupMessage(final int block, BasicCallback callback) {
        RequestDispatcher.updateGroupFlag(groupID, 2, block == 1, CallbackDispatcher.nextSequence(),
                new UpdateCallback(callback, () -> setGroupBlocked(block)));
    }

    @Override
    public void changeGroupType(final GroupBasicInfo.Type type, BasicCallback callback) {
        // Flag 3 is true only for public_group. Locally, groupType stores the enum ordinal.
        RequestDispatcher.updateGroupFlag(groupID, 3, type == GroupBasicInfo.Type.public_group, CallbackDispatcher.nextSequence(),
                new UpdateCallback(callback, () -> groupType = type.ordinal()));
    }

    @Override
    public void changeGroupAdmin(String username, String appKey, BasicCallback callback) {
        final long uid = uid(username, appKey);
        // The only uid is the new owner; GroupInfoManager.transferOwner applies the change to the
        // cached group.
        RequestDispatcher.requestGroupMemberChange(groupID, GroupMemberInfo.Type.group_owner.getValue(), Collections.singletonList(uid),
                CallbackDispatcher.nextSequence(), new UpdateCallback(callback, () -> GroupInfoManager.getInstance().transferOwner(groupID, uid)));
    }

    @Override
    public void addGroupKeeper(List<UserInfo> keepers, BasicCallback callback) {
        changeMemberType(keepers, GroupMemberInfo.Type.group_keeper.getValue(), callback);
    }

    @Override
    public void removeGroupKeeper(List<UserInfo> keepers, BasicCallback callback) {
        changeMemberType(keepers, GroupMemberInfo.Type.group_member.getValue(), callback);
    }

    private void changeMemberType(List<UserInfo> users, final int type, BasicCallback callback) {
        // A null user is sent as uid 0. The same uid list goes to the request and to the local
        // setMemberType.
        final List<Long> uids = new ArrayList<>();
        for (UserInfo user : users) {
            uids.add(user != null ? user.getUserID() : 0L);
        }
        RequestDispatcher.requestGroupMemberChange(groupID, type, uids, CallbackDispatcher.nextSequence(),
                new UpdateCallback(callback, () -> GroupInfoManager.getInstance().setMemberType(groupID, uids, type)));
    }

    @Override
    public void setGroupMemSilence(String username, String appKey, final boolean silence, BasicCallback callback) {
        final List<Long> uids = Collections.singletonList(uid(username, appKey));
        // The same single-uid list goes to the request and to the cached member flag.
        RequestDispatcher.requestMemberFlagUpdate(groupID, silence, uids, CallbackDispatcher.nextSequence(),
                new UpdateCallback(callback, () -> GroupInfoManager.getInstance().setMemberFlag(groupID, uids, silence)));
    }

    @Override
    public void setMemNickname(String username, String appKey, final String nickname, BasicCallback callback) {
        final long uid = uid(username, appKey);
        // The member uid goes first, with zeros in the next two positions and field 1 for the
        // nickname.
        RequestDispatcher.updateGroupMember(uid, 0L, 0L, groupID, 1, nickname, CallbackDispatcher.nextSequence(),
                new UpdateCallback(callback, () -> GroupInfoManager.getInstance().updateMemberNickName(groupID, uid, nickname)));
    }

    /**
     * The descriptive fields are always copied. noDisturb and the blocked flag are copied only
     * when asked, so local settings can be kept. Members are left unchanged.
     */
    public void mergeFrom(InternalGroupInfo other, boolean withNoDisturb, boolean withBlocked) {
        name = other.name;
        description = other.description;
        avatar = other.avatar;
        level = other.level;
        status = other.status;
        maxMemberCount = other.maxMemberCount;
        groupType = other.groupType;
        if (withNoDisturb) {
            noDisturb = other.noDisturb;
        }
        if (withBlocked) {
            isGroupBlocked = other.isGroupBlocked;
        }
    }

    public GroupMemberInfo getMemberInfo(long uid) {
        return members.get(uid);
    }

    public List<GroupMemberInfo> getMembers() {
        return new ArrayList<GroupMemberInfo>(members.values());
    }

    public Set<Long> getMemberIds() {
        return new LinkedHashSet<>(members.keySet());
    }

    public void setMembers(Map<Long, GroupMember> members) {
        // Copies the given map so later changes by the caller don't reach this group; null gives
        // an empty map.
        this.members = members != null ? new LinkedHashMap<>(members) : new LinkedHashMap<Long, GroupMember>();
    }

    public void addMembers(Map<Long, GroupMember> members) {
        // A uid already present keeps its place with the new member object, and new uids are
        // appended. A null map throws.
        this.members.putAll(members);
    }

    public void removeMembers(Collection<Long> uids) {
        // Removes through the key set view so the map shrinks in place; unknown uids are ignored.
        members.keySet().removeAll(uids);
    }

    // Orders the members by join time, then uid.
    public void refreshMembers() {
        // Sorting uses CallbackDispatcher.GroupMemberComparator. The map is cleared and refilled
        // because a LinkedHashMap keeps insertion order.
        List<GroupMember> sorted = new ArrayList<>(members.values());
        Collections.sort(sorted, new CallbackDispatcher.GroupMemberComparator());
        members.clear();
        for (GroupMember member : sorted) {
            members.put(member.getUid(), member);
        }
    }

    // The owner moves from one member to another.
    public void transferOwner(long oldOwner, long newOwner) {
        // Each side changes only if present, so an unknown old owner still lets the new one be
        // promoted.
        GroupMember old = members.get(oldOwner);
        GroupMember owner = members.get(newOwner);
        if (old != null) {
            old.setTypeValue(GroupMemberInfo.Type.group_member.getValue());
        }
        if (owner != null) {
            owner.setTypeValue(GroupMemberInfo.Type.group_owner.getValue());
        }
    }

    public void setMemberType(List<Long> uids, int type) {
        // Unknown uids are skipped.
        for (long uid : uids) {
            GroupMember member = members.get(uid);
            if (member != null) {
                member.setTypeValue(type);
            }
        }
    }

    public void setMemberFlag(List<Long> uids, boolean keepSilence) {
        for (long uid : uids) {
            GroupMember member = members.get(uid);
            if (member != null) {
                member.setKeepSilence(keepSilence);
            }
        }
    }

    public void updateMemberNickName(long uid, String nickname) {
        GroupMember member = members.get(uid);
        if (member != null) {
            member.setNickName(nickname);
        }
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public void setGroupBlocked(int blocked) {
        this.isGroupBlocked = blocked;
    }

    public File getAvatarFile() {
        return avatar != null ? new File(avatar) : null;
    }

    public String getGroupName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getLevel() {
        return level;
    }

    /**
     * This and the other Integer setters unbox their argument, so a null throws
     * NullPointerException.
     */
    public void setLevel(Integer level) {
        this.level = level;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public int getMaxMemberCount() {
        return maxMemberCount;
    }

    public void setMaxMemberCount(Integer maxMemberCount) {
        this.maxMemberCount = maxMemberCount;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setType(Integer groupType) {
        this.groupType = groupType;
    }
}

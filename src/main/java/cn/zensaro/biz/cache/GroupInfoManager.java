/*
 * Keeps an in-memory cache of InternalGroupInfo keyed by group id in front of the group info and
 * member tables, and offers static pass-through calls to the announcement table. getGroup fills
 * the cache lazily from GroupInfoTable. The update methods write the table first and change a
 * cached entry only when the write succeeds and the entry is already cached, so they never load a
 * group into the cache. Adding or replacing members then re-derives the group conversation's title
 * through ConversationCache. The cache lives on the singleton from getInstance, and clearCache
 * empties it.
 */
package cn.zensaro.biz.cache;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.conversation.InternalGroupInfo;
import cn.zensaro.biz.conversation.GroupMember;
import cn.zensaro.biz.conversation.GroupRef;
import cn.zensaro.biz.storage.GroupAnnouncementTable;
import cn.zensaro.biz.db.GroupInfoTable;
import cn.zensaro.biz.db.GroupTable;
import cn.zensaro.log.Logger;
import cn.zensaro.common.cache.Cache;
import cn.zensaro.common.cache.impl.MapCache;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupAnnouncement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class GroupInfoManager {
    /**
     * Column keys built once in the static block and picked by index in the update methods, so the
     * order of entries matters.
     */
    private static final String[] strings;
    private static final String simpleName;
    private static GroupInfoManager instance;

    /**
     * Entries enter only through getGroup; the update methods change the cached objects in place.
     */
    private Cache<Long, InternalGroupInfo> cache = new MapCache<>();

    static {
        strings = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
        simpleName = GroupInfoManager.class.getSimpleName();
    }

    // Reverses the XOR masking applied to the string literals.
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // applying the routine twice gives back the input; the result is interned.
        char[] chars = encoded.toCharArray();
        int index = 0;
        // The length check lets an empty input return an empty string without indexing into the
        // array.
        if (chars.length > 0) do {
            int slot = index % 5;
            chars[index] = (char) (chars[index] ^ (slot == 0 ? 95 : slot == 1 ? 54 : slot == 2 ? 51 : slot == 3 ? 42 : 90));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    private GroupInfoManager() {
    }

    /**
     * Synchronized, so two threads making the first call at once cannot create two managers.
     */
    public static synchronized GroupInfoManager getInstance() {
        if (instance == null) {
            instance = new GroupInfoManager();
        }

        return instance;
    }

    public static void setGroupFlag(long groupId, int flag) {
        GroupAnnouncementTable.setFlag(groupId, flag);
    }

    public static void setAnnouncementPinned(long groupId, int id, boolean enabled, long time) {
        ContentValues values = new ContentValues();
        values.put(strings[4], enabled);
        values.put(strings[3], time);
        GroupAnnouncementTable.update(groupId, id, values);
    }

    public static void saveGroup(GroupRef group) {
        // The reference is written only when the announcement table already reports the group;
        // otherwise nothing is stored.
        if (GroupAnnouncementTable.exists(group.getGroupID())) {
            GroupAnnouncementTable.saveRef(group);
        }

    }

    public static void deleteAnnouncements(long groupId) {
        GroupAnnouncementTable.delete(groupId);
    }

    public static <T extends GroupAnnouncement> void saveAnnouncements(long groupId, Collection<T> announcements) {
        // Existing entries are deleted first; if that delete fails, saveAll is skipped and the old
        // entries stay.
        if (!GroupAnnouncementTable.exists(groupId) || GroupAnnouncementTable.delete(groupId)) {
            GroupAnnouncementTable.saveAll(groupId, announcements);
        }

    }

    public static List<GroupRef> getGroupList(long groupId) {
        // A fresh list is passed in for queryRefs to fill, and whatever queryRefs returns is
        // handed back.
        return GroupAnnouncementTable.queryRefs(new ArrayList(), groupId);
    }

    public static List<GroupAnnouncement> getAnnouncements(long groupId) {
        return GroupAnnouncementTable.queryAnnouncements(new ArrayList(), groupId);
    }

    /**
     * Reads the cache only and never falls back to the table, unlike getGroup.
     */
    private InternalGroupInfo getCachedGroup(long groupId) {
        return this.cache.get(groupId);
    }

    public static boolean isGroupInactive(long groupId) {
        // True unless both member checks pass; replaceMembers uses the same test to decide whether
        // to save.
        return !GroupTable.hasSilencedMember(groupId) || !GroupTable.hasNoSilencedMember(groupId);
    }

    public static boolean isGroupAbsent(long groupId) {
        return !GroupAnnouncementTable.exists(groupId);
    }

    /**
     * Retitles only an unnamed group whose conversation title is empty, equals the target id
     * ignoring case, or belongs to a group of at most five members. For example, an unnamed group
     * of 4 members titled "Team" is retitled, but the same group with 6 members keeps "Team".
     */
    private void syncConversationTitle(long groupId) {
        InternalGroupInfo group = this.getGroup(groupId);
        Conversation conversation = ConversationCache
                .getInstance().getGroupConversation(groupId);
        if (group != null && TextUtils.isEmpty(group.getGroupName()) && conversation != null &&
                (TextUtils.isEmpty(conversation.getTitle()) || conversation.getTitle()
                        .equalsIgnoreCase(conversation.getTargetId()) || group.getMembers().size() <= 5)) {
            Logger.info(simpleName, strings[2]);
            ConversationCache.getInstance().updateConversationTitle(
                    ConversationType.group
                    , String.valueOf(groupId), "", group.buildTitle(conversation.getTitle()));
        }

    }

    /**
     * On a miss it queries GroupInfoTable and caches a non-null result under the id the loaded
     * group reports. A missing group returns null and is not cached, so every later call queries
     * the table again.
     */
    public final synchronized InternalGroupInfo getGroup(long groupId) {
        InternalGroupInfo group = this.getCachedGroup(groupId);
        if (group == null) {
            group = GroupInfoTable.query(groupId);
            if (group != null) {
                this.cache.put(group.getGroupID(), group);
            }
        }

        return group;
    }

    public final void transferOwner(long groupId, long newOwnerId) {
        long currentId = GroupTable.getOwnerUid(groupId);
        // Does nothing when the owner is unchanged. The cached copy is updated only after the
        // table transfer succeeds, and it receives both the old and the new owner id.
        if (currentId != newOwnerId && GroupTable.transferOwner(groupId, currentId, newOwnerId)) {
            InternalGroupInfo group = this.getCachedGroup(groupId);
            if (group != null) {
                group.transferOwner(currentId, newOwnerId);
            }
        }

    }

    public final void updateMemberNickName(long groupId, long memberId, String nickName) {
        // A null nickname skips both the table and the cache; an empty string is still written.
        if (nickName != null && GroupTable.updateNickName(groupId, memberId, nickName)) {
            InternalGroupInfo group = this.getCachedGroup(groupId);
            if (group != null) {
                group.updateMemberNickName(memberId, nickName);
            }
        }

    }

    public final void updateMembers(long groupId, Collection<Long> memberIds) {
        if (memberIds != null) {
            InternalGroupInfo group = this.getCachedGroup(groupId);
            // If the removed ids include the current user, the whole member list is cleared
            // instead. For example, removing {current user, 42} clears every member, not just
            // those two.
            if (memberIds.contains(UserSession.getUserId())) {
                GroupTable.clearMembers(groupId);
                if (group != null) {
                    group.setMembers(null);
                }
            } else if (GroupTable.removeMembers(groupId, memberIds) && group != null) {
                group.removeMembers(memberIds);
            }
        }

    }

    public final void setMemberType(long groupId, List<Long> memberIds, int type) {
        // A null or empty list returns at once without touching the table.
        if (memberIds != null && memberIds.size() > 0) {
            ContentValues values = new ContentValues();
            values.put(strings[0], type);
            if (GroupTable.updateMembers(groupId, memberIds, values)) {
                InternalGroupInfo group = this.getCachedGroup(groupId);
                if (group != null) {
                    group.setMemberType(memberIds, type);
                }
            }
        }

    }

    public final void setMemberFlag(long groupId, List<Long> memberIds, boolean flag) {
        if (memberIds != null && memberIds.size() > 0) {
            ContentValues values = new ContentValues();
            values.put(strings[1], flag);
            if (GroupTable.updateMembers(groupId, memberIds, values)) {
                InternalGroupInfo group = this.getCachedGroup(groupId);
                if (group != null) {
                    group.setMemberFlag(memberIds, flag);
                }
            }
        }

    }

    public final void replaceMembers(long groupId, Map<Long, GroupMember> members) {
        // The cached group is read before the branch so both paths can use it.
        InternalGroupInfo group = this.getCachedGroup(groupId);
        if (members != null) {
            // When both member checks pass, this condition is false and the method falls through
            // without saving anything.
            if (!GroupTable.hasSilencedMember(groupId) || !GroupTable.hasNoSilencedMember(groupId)) {
                if (GroupTable.saveMembers(groupId, members.values())) {
                    if (group != null) {
                        group.setMembers(members);
                        // Called after setMembers so it works on the new member map.
                        group.refreshMembers();
                    }

                    // Runs even when the group is not cached, because syncConversationTitle loads
                    // the group through getGroup.
                    this.syncConversationTitle(groupId);
                }

                return;
            }
        } else {
            // A null map means the group's stored members are cleared.
            GroupTable.clearMembers(groupId);
            if (group != null) {
                group.setMembers(null);
            }
        }

    }

    public final boolean updateGroupValues(long groupId, ContentValues values) {
        // Only the cached fields whose keys are present in values are changed; the return value
        // reflects the table write alone.
        if (GroupInfoTable.update(groupId, values)) {
            InternalGroupInfo group = this.getCachedGroup(groupId);
            if (group != null) {
                if (values.containsKey(strings[7])) {
                    group.setName(values.getAsString(strings[7]));
                }

                if (values.containsKey(strings[10])) {
                    group.setDescription(values.getAsString(strings[10]));
                }

                if (values.containsKey(strings[11])) {
                    group.setLevel(values.getAsInteger(strings[11]));
                }

                if (values.containsKey(strings[5])) {
                    group.setStatus(values.getAsInteger(strings[5]));
                }

                if (values.containsKey(strings[9])) {
                    group.setAvatar(values.getAsString(strings[9]));
                }

                if (values.containsKey(strings[8])) {
                    group.setMaxMemberCount(values.getAsInteger(strings[8]));
                }

                if (values.containsKey(strings[6])) {
                    group.setType(values.getAsInteger(strings[6]));
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean updateGroupInfo(InternalGroupInfo info, boolean firstOption, boolean secondOption) {
        // A null info returns false without saving. The same two flags go to both save and
        // mergeFrom, so the table and the cache are given matching options.
        if (info != null && GroupInfoTable.save(info, firstOption, secondOption)) {
            InternalGroupInfo group = this.getCachedGroup(info.getGroupID());
            if (group != null) {
                group.mergeFrom(info, firstOption, secondOption);
            }

            return true;
        } else {
            return false;
        }
    }

    public final void clearCache() {
        // Clears memory only; the tables are untouched, and the next getGroup reloads from
        // GroupInfoTable.
        this.cache.clear();
    }

    public final void addMembers(long groupId, Map<Long, GroupMember> members) {
        // Unlike replaceMembers, this saves only when hasSilencedMember is true, and members must
        // not be null once that check passes.
        if (GroupTable.hasSilencedMember(groupId) && GroupTable.saveMembers(groupId, members.values())) {
            InternalGroupInfo group = this.getCachedGroup(groupId);
            if (group != null) {
                group.addMembers(members);
            }

            this.syncConversationTitle(groupId);
        }

    }

}

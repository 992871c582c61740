/*
 * Tracks, for each group, the set of ids already handled. Each set is loaded lazily from IdStore
 * under a key derived from the group id and then kept in a map. addId and addRecords write through
 * IdStore and return its Task, removeHandled filters candidates against the loaded set, and putId
 * adds to memory only.
 */
package cn.zensaro.biz.cache;

import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.biz.db.IdStore;
import cn.zensaro.biz.db.ConversationTable;
import cn.zensaro.log.Logger;
import bolts.Task;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class HandledIdCache {
    private static final String[] strings;
    private static HandledIdCache instance;
    /**
     * One set per group, filled on first access and kept until clear; plain HashMap with no
     * locking.
     */
    private Map<Long, Set<Long>> membersByGroup;

    static {
        strings = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    }

    // Reverses the XOR masking applied to the string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int slot = index % 5;
            chars[index] = (char) (chars[index] ^ (slot == 0 ? 59 : slot == 1 ? 53 : slot == 2 ? 16 : slot == 3 ? 126 : 96));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    private HandledIdCache() {
        this.membersByGroup = new HashMap();
    }

    public static synchronized HandledIdCache getInstance() {
        if (instance == null) {
            instance = new HandledIdCache();
        }

        return instance;
    }

    private Set<Long> loadMembers(long groupId) {
        // Whatever queryIds returns is cached as is; if that is null, the next call queries again,
        // and containsId guards against the null.
        Set members = this.membersByGroup.get(groupId);
        if (members == null) {
            members = IdStore.queryIds(groupKey(groupId));
            this.membersByGroup.put(groupId, members);
        }

        return members;
    }

    public final Task<Long> addId(long groupId, long id, long value) {
        String key = groupKey(groupId);
        Set members = this.loadMembers(groupId);
        // The set and its key go to trimIdSet before the new id is added.
        CallbackDispatcher.trimIdSet(members, key);
        // Returns null rather than a Task when the id is already in the set, so only new ids reach
        // the store.
        return members.add(id) ? IdStore.insertId(id, value, key) : null;
    }

    public final Collection<Long> removeHandled(long groupId, Collection<Long> candidates) {
        if (candidates.isEmpty()) {
            Logger.info(strings[3], strings[2]);
            return candidates;
        } else {
            Set members = this.loadMembers(groupId);
            Logger.info(strings[3], strings[0] + groupId + strings[1] + members);
            // Filters the caller's collection in place, which therefore must be mutable. For
            // example, candidates {1, 2, 3} with handled {2} become {1, 3}.
            candidates.removeAll(members);
            return candidates;
        }
    }

    public final boolean containsId(long groupId, long id) {
        Set members = this.loadMembers(groupId);
        return members != null && members.contains(id);
    }

    public final Task<Void> addRecords(long groupId, Collection<ContactRecord> items) {
        if (items != null && !items.isEmpty()) {
            String key = groupKey(groupId);
            Set members = this.loadMembers(groupId);
            CallbackDispatcher.trimIdSet(members, key);
            // Records are written to the store but not added to the in-memory set.
            return IdStore.insertIds(items, key, groupId);
        } else {
            return Task.forResult(null);
        }
    }

    public final void clear() {
        this.membersByGroup.clear();
    }

    public final void putId(long groupId, long id) {
        // Memory only; nothing is written to IdStore.
        this.loadMembers(groupId).add(id);
    }

    private static String groupKey(long groupId) {
        // Group id 0 maps to the fixed key strings[5]; any other id maps to strings[4] followed by
        // the hash key of its decimal text.
        return groupId != 0L ? strings[4] + ConversationTable.hashKey(String.valueOf(groupId), "") : strings[5];
    }

}

/*
 * Caches user records in memory in front of a user database, and reads and writes that record
 * data. Reads check the shared cache first and fill it from the database on a miss. Writes go to
 * the database first, then patch any entry already cached, so users that were never loaded stay
 * out of the cache until a later read. The static helpers skip the cache and query the database
 * directly. Column and table keys come from a string table built once in the static initializer,
 * and the one instance is created lazily by getInstance.
 */
package cn.zensaro.biz.cache;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.zensaro.media.storage.JsonUtils;
import cn.zensaro.log.Logger;
import cn.zensaro.biz.conversation.UserInfoEntry;
import cn.zensaro.biz.db.DbTransactions;
import cn.zensaro.biz.db.UserDb;
import cn.zensaro.biz.httptask.task.JsonModels;
import cn.zensaro.biz.callback.UserLookup;
import cn.zensaro.common.cache.Cache;
import cn.zensaro.common.cache.impl.MapCache;
import cn.zensaro.core.executor.ExecutorCleaner;
import cn.jpush.im.android.api.exceptions.JMessageException;
import cn.jpush.im.android.api.model.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UserInfoManager
{
    /**
     * Column, table and filter keys, filled by the static initializer. Each index keeps the same
     * role in every method that uses it, so index 4 is the key that setBlocked, setBlockedForAll
     * and resetBlocked all write.
     */
    private static final String[] strings;
    /**
     * Lazily created singleton, guarded by the class lock in getInstance.
     */
    private static UserInfoManager instance;
    /**
     * User ID to entry map shared by all instance methods; entries are changed in place by the
     * setters, so callers holding an entry see those changes.
     */
    private Cache<Long, UserInfoEntry> cache;
    
    private UserInfoManager() {
        super();
        this.cache = new MapCache<>();
    }
    
    /**
     * Skips the cache and asks the database directly for the ID that matches the given string.
     */
    public static long getUserIdFromDb(final SQLiteDatabase sqLiteDatabase, final String s) {
        return UserDb.queryUserId(sqLiteDatabase, s);
    }
    
    public static int getStatus(final long n) {
        return UserDb.getStatus(n);
    }
    
    /**
     * Uses the first element of the name and app key pair from the database; getAppKey reads the
     * second element of the same pair.
     */
    public static String getUsername(final long n) {
        return UserDb.getUserNameAndAppKey(n)[0];
    }
    
    public static long getUserIdByNameAndAppKey(final String s, final String s2) {
        return UserDb.getUserId(s, s2);
    }
    
    /**
     * Reads every user straight from the database; the cache is neither read nor filled.
     */
    public static List<UserInfo> getAllUserInfos() {
        return UserDb.getAllUsers();
    }
    
    /**
     * Copies loaded entries into the cache, skipping any pair whose key or value is null, so IDs
     * the database could not resolve are not cached as null. Always returns true.
     */
    private boolean putAllToCache(final Map<Long, UserInfoEntry> map) {
        final Iterator<Map.Entry<Long, UserInfoEntry>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<Long, UserInfoEntry> entry = iterator.next();
            // Entries left null by a database lookup that found nothing are dropped here rather
            // than stored.
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            this.cache.put(entry.getKey(), entry.getValue());
        }
        return true;
    }
    
    public static int getBlockFlag(final long n) {
        return UserDb.getBlacklist(n);
    }
    
    /**
     * Returns false and caches nothing when given null; otherwise the entry is stored under its
     * own user ID and replaces any earlier entry for that ID.
     */
    private boolean putToCache(final UserInfoEntry userInfoEntry) {
        if (userInfoEntry != null) {
            this.cache.put(userInfoEntry.getUserID(), userInfoEntry);
            return true;
        }
        return false;
    }
    
    public static int getStarFlag(final long n) {
        return UserDb.getStarFlag(n);
    }
    
    public static String getAppKey(final long n) {
        return UserDb.getUserNameAndAppKey(n)[1];
    }
    
    /**
     * Looks only at the cache and returns null on a miss; it never falls back to the database.
     */
    private UserInfoEntry getCachedUser(final long n) {
        return this.cache.get(n);
    }
    
    public static String[] getGroupIds(final long n) {
        return UserDb.getGroupIds(n);
    }
    
    /**
     * Synchronized so two threads calling at the same time cannot each create an instance.
     */
    public static synchronized UserInfoManager getInstance() {
        if (UserInfoManager.instance == null) {
            UserInfoManager.instance = new UserInfoManager();
        }
        return UserInfoManager.instance;
    }
    
    /**
     * Resets the three note-related columns (indexes 6, 7 and 8) for every row that the filter at
     * index 15 selects, then clears the same three fields on every cached entry. Returns true
     * without checking the update's result.
     */
    public final boolean clearAllNotes() {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[6], 0);
        contentValues.put(UserInfoManager.strings[7], "");
        contentValues.put(UserInfoManager.strings[8], "");
        // The database update runs before the cached entries are touched, so if it throws, the
        // cache keeps its old values.
        DbTransactions.update(UserInfoManager.strings[10], contentValues, UserInfoManager.strings[15], null);
        for (final UserInfoEntry userInfoEntry : this.cache.values()) {
            if (userInfoEntry != null) {
                userInfoEntry.setFriend(false);
                userInfoEntry.setNotename("");
                userInfoEntry.setNoteText("");
            }
        }
        return true;
    }
    
    public final void clearCache() {
        this.cache.clear();
    }
    
    /**
     * Same reset as clearAllNotes, but limited to the given IDs; cached entries for other users
     * are left as they are. IDs that are not cached are only changed in the database.
     */
    public final boolean clearNotes(final Collection<Long> c) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[6], 0);
        contentValues.put(UserInfoManager.strings[7], "");
        contentValues.put(UserInfoManager.strings[8], "");
        UserDb.updateUsers(c, contentValues);
        final Iterator<Long> iterator = c.iterator();
        while (iterator.hasNext()) {
            final UserInfoEntry cachedUser = this.getCachedUser(iterator.next());
            if (cachedUser != null) {
                cachedUser.setFriend(false);
                cachedUser.setNotename("");
                cachedUser.setNoteText("");
            }
        }
        return true;
    }
    
    /**
     * Read-through lookup: a cache hit is returned as is; on a miss the database is asked and a
     * found entry is cached before being returned. Returns null when neither has the user, and
     * nothing is cached for that ID.
     */
    public final UserInfoEntry getUser(final long n) {
        UserInfoEntry user = this.getCachedUser(n);
        if (user == null) {
            user = UserDb.getUser(n);
            if (user != null) {
                this.putToCache(user);
            }
        }
        return user;
    }
    
    /**
     * Turns the name and app key into an ID through UserLookup first, then runs the same
     * cache-then-database path as getUser(long).
     */
    public final UserInfoEntry getUser(final String username, final String appKey) {
        final long n = UserLookup.getUserId(username, appKey);
        UserInfoEntry user = this.getCachedUser(n);
        if (user == null) {
            user = UserDb.getUser(n);
            if (user != null) {
                this.putToCache(user);
            }
        }
        return user;
    }
    
    /**
     * Batch read that keeps the caller's order. A null collection gives null, not an empty list.
     * Elements are unboxed to long, so a null element throws NullPointerException. Duplicate IDs
     * collapse into one result. Users found in neither cache nor database are left out of the
     * list.
     */
    public final List<UserInfoEntry> getUsers(final Collection<Long> c) {
        if (c != null) {
            // Holds every requested ID in first-seen order, with the cached entry or a null
            // placeholder.
            final LinkedHashMap<Long, UserInfoEntry> linkedHashMap = new LinkedHashMap<Long, UserInfoEntry>();
            // Holds only the cache misses, all starting as null, to be passed to the database in
            // one batch.
            final HashMap<Long, UserInfoEntry> hashMap = new HashMap<Long, UserInfoEntry>();
            final ArrayList<UserInfoEntry> list = new ArrayList<UserInfoEntry>();
            for (final long n : c) {
                final UserInfoEntry cachedUser = this.getCachedUser(n);
                linkedHashMap.put(n, cachedUser);
                if (cachedUser != null) {
                    continue;
                }
                // Example: for IDs [5, 3, 5, 9] with only 3 cached, the ordered map becomes
                // {5:null, 3:e3, 9:null} and this map becomes {5:null, 9:null}.
                hashMap.put(n, null);
            }
            if (hashMap.size() > 0) {
                // One batch call for all misses instead of one query per ID; the entries of this
                // map are read back afterwards as the load result.
                UserDb.loadUsers(hashMap);
                this.putAllToCache(hashMap);
                // Putting an existing key into a LinkedHashMap keeps its original position, so
                // loaded entries fill their placeholders without changing the order. In the
                // example, if 5 loads and 9 does not, the map becomes {5:e5, 3:e3, 9:null}.
                linkedHashMap.putAll(hashMap);
            }
            list.addAll(linkedHashMap.values());
            // Drops placeholders that are still null, so the example returns [e5, e3].
            list.removeIf(java.util.Objects::isNull);
            return list;
        }
        return null;
    }
    
    /**
     * Writes any set of fields, keyed by field name, in one database update. The extras value is
     * stored as JSON and every other value as its String.valueOf text, so a null value becomes the
     * text "null". Only seven known fields are then applied to a cached entry; other keys reach
     * the database only.
     */
    public final void updateUserInfo(final long n, final Map<String, Object> map) {
        final ContentValues contentValues = new ContentValues();
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            if (UserInfo.Field.extras.toString().equals(entry.getKey())) {
                contentValues.put(entry.getKey(), JsonUtils.toJson(entry.getValue()));
            }
            else {
                contentValues.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // The database is written before the cache, so if the update throws, the cached entry
        // keeps its old values.
        UserDb.updateUser(contentValues, n);
        final UserInfoEntry cachedUser = this.getCachedUser(n);
        if (cachedUser != null) {
            // These casts expect String values for the text fields, an Integer for gender and a
            // Map for extras; a value of another type throws ClassCastException after the database
            // write has already happened.
            if (map.containsKey(UserInfo.Field.address.toString())) cachedUser.setAddress((String)map.get(UserInfo.Field.address.toString()));
            if (map.containsKey(UserInfo.Field.birthday.toString())) cachedUser.setBirthday((String)map.get(UserInfo.Field.birthday.toString()));
            if (map.containsKey(UserInfo.Field.gender.toString())) cachedUser.setGender(UserInfo.Gender.get((Integer)map.get(UserInfo.Field.gender.toString())));
            if (map.containsKey(UserInfo.Field.region.toString())) cachedUser.setRegion((String)map.get(UserInfo.Field.region.toString()));
            if (map.containsKey(UserInfo.Field.nickname.toString())) cachedUser.setNickname((String)map.get(UserInfo.Field.nickname.toString()));
            if (map.containsKey(UserInfo.Field.signature.toString())) cachedUser.setSignature((String)map.get(UserInfo.Field.signature.toString()));
            if (map.containsKey(UserInfo.Field.extras.toString())) cachedUser.setUserExtras((Map)map.get(UserInfo.Field.extras.toString()));
        }
    }
    
    /**
     * Sets the column at index 4 to 0 on every row that the filter at index 13 selects, then sets
     * blocked to 0 on every cached entry. Only entries already in the cache are touched in memory.
     */
    public final boolean resetBlocked() {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[4], 0);
        DbTransactions.update(UserInfoManager.strings[10], contentValues, UserInfoManager.strings[13], null);
        for (final UserInfoEntry userInfoEntry : this.cache.values()) {
            if (userInfoEntry != null) {
                userInfoEntry.setBlocked(0);
            }
        }
        return true;
    }
    
    /**
     * Same pattern as resetBlocked for the column at index 2, with the filter at index 11, and the
     * starred field in the cache.
     */
    public final boolean resetStarred() {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[2], 0);
        DbTransactions.update(UserInfoManager.strings[10], contentValues, UserInfoManager.strings[11], null);
        for (final UserInfoEntry userInfoEntry : this.cache.values()) {
            if (userInfoEntry != null) {
                userInfoEntry.setStarred(0);
            }
        }
        return true;
    }
    
    /**
     * Writes the whole entry to the database, then merges it into the cached copy if there is one,
     * with all three merge flags false. The database result is not checked: the method returns
     * true for any non-null entry and false only for null.
     */
    public final boolean saveUser(final UserInfoEntry userInfoEntry) {
        if (userInfoEntry != null) {
            UserDb.saveUser(userInfoEntry);
            final UserInfoEntry cachedUser = this.getCachedUser(userInfoEntry.getUserID());
            if (cachedUser != null) {
                // The cached object is updated in place rather than swapped for the argument, so
                // references that callers already hold stay current.
                cachedUser.updateFrom(userInfoEntry, false, false, false);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Like every single-field setter below: one column update for the given ID, then the same
     * field on the cached entry if there is one. Each always returns true.
     */
    public final boolean setAddress(final long n, final String s) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[3], s);
        UserDb.updateUser(contentValues, n);
        final UserInfoEntry cachedUser = this.getCachedUser(n);
        if (cachedUser != null) {
            cachedUser.setAddress(s);
        }
        return true;
    }
    
    public final boolean setAvatarPath(final long n, final String s) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[14], s);
        UserDb.updateUser(contentValues, n);
        final UserInfoEntry cachedUser = this.getCachedUser(n);
        if (cachedUser != null) {
            cachedUser.setAvatarPath(s);
        }
        return true;
    }
    
    public final boolean setBirthday(final long n, final String s) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[17], s);
        UserDb.updateUser(contentValues, n);
        final UserInfoEntry cachedUser = this.getCachedUser(n);
        if (cachedUser != null) {
            cachedUser.setBirthday(s);
        }
        return true;
    }
    
    /**
     * Flags are stored as 1 or 0 both in the column at index 4 and in the cached entry, matching
     * the 0 that resetBlocked writes.
     */
    public final boolean setBlocked(final long n, final boolean b) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[4], b ? 1 : 0);
        UserDb.updateUser(contentValues, n);
        final UserInfoEntry cachedUser = this.getCachedUser(n);
        if (cachedUser != null) {
            cachedUser.setBlocked(b ? 1 : 0);
        }
        return true;
    }
    
    /**
     * Batch form of setBlocked: one database update covers all the IDs, then each cached entry is
     * patched. IDs that are not cached change only in the database.
     */
    public final boolean setBlockedForAll(final Collection<Long> c, final boolean b) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[4], b ? 1 : 0);
        UserDb.updateUsers(c, contentValues);
        for (final Long n : c) {
            final UserInfoEntry cachedUser = this.getCachedUser(n);
            if (cachedUser != null) {
                cachedUser.setBlocked(b ? 1 : 0);
            }
        }
        return true;
    }
    
    public final boolean setExtras(final long n, final String s) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[5], s);
        UserDb.updateUser(contentValues, n);
        final UserInfoEntry cachedUser = this.getCachedUser(n);
        if (cachedUser != null) {
            cachedUser.setExtras(s);
        }
        return true;
    }
    
    /**
     * The column at index 6 holds 1 or 0, while the cached entry takes the boolean directly.
     */
    public final boolean setFriend(final long n, final boolean b) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[6], b ? 1 : 0);
        UserDb.updateUser(contentValues, n);
        final UserInfoEntry cachedUser = this.getCachedUser(n);
        if (cachedUser != null) {
            cachedUser.setFriend(b);
        }
        return true;
    }
    
    /**
     * The database stores the gender's ordinal as text, for example "2" for the third constant,
     * while the cache keeps the enum. A null gender throws NullPointerException before anything is
     * written.
     */
    public final boolean setGender(final long n, final UserInfo.Gender gender) {
        final String value = String.valueOf(gender.ordinal());
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[9], value);
        UserDb.updateUser(contentValues, n);
        final UserInfoEntry cachedUser = this.getCachedUser(n);
        if (cachedUser != null) {
            cachedUser.setGender(gender);
        }
        return true;
    }
    
    public final boolean setNickname(final long n, final String nickname) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[1], nickname);
        UserDb.updateUser(contentValues, n);
        final UserInfoEntry cachedUser = this.getCachedUser(n);
        if (cachedUser != null) {
            cachedUser.setNickname(nickname);
        }
        return true;
    }
    
    public final boolean setNoteName(final long n, final String notename) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[7], notename);
        UserDb.updateUser(contentValues, n);
        final UserInfoEntry cachedUser = this.getCachedUser(n);
        if (cachedUser != null) {
            cachedUser.setNotename(notename);
        }
        return true;
    }
    
    public final boolean setNoteText(final long n, final String noteText) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[8], noteText);
        UserDb.updateUser(contentValues, n);
        final UserInfoEntry cachedUser = this.getCachedUser(n);
        if (cachedUser != null) {
            cachedUser.setNoteText(noteText);
        }
        return true;
    }
    
    public final boolean setRegion(final long n, final String s) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[0], s);
        UserDb.updateUser(contentValues, n);
        final UserInfoEntry cachedUser = this.getCachedUser(n);
        if (cachedUser != null) {
            cachedUser.setRegion(s);
        }
        return true;
    }
    
    public final boolean setSignature(final long n, final String signature) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[12], signature);
        UserDb.updateUser(contentValues, n);
        final UserInfoEntry cachedUser = this.getCachedUser(n);
        if (cachedUser != null) {
            cachedUser.setSignature(signature);
        }
        return true;
    }
    
    public final boolean setStarred(final long n, final boolean b) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[2], b ? 1 : 0);
        UserDb.updateUser(contentValues, n);
        final UserInfoEntry cachedUser = this.getCachedUser(n);
        if (cachedUser != null) {
            cachedUser.setStarred(b ? 1 : 0);
        }
        return true;
    }
    
    /**
     * Batch form of setStarred, following the same pattern as setBlockedForAll with the column at
     * index 2.
     */
    public final boolean setStarredForAll(final Collection<Long> c, final boolean b) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[2], b ? 1 : 0);
        UserDb.updateUsers(c, contentValues);
        for (final Long n : c) {
            final UserInfoEntry cachedUser = this.getCachedUser(n);
            if (cachedUser != null) {
                cachedUser.setStarred(b ? 1 : 0);
            }
        }
        return true;
    }
    
    /**
     * The status integer is stored unchanged in both the database and the cache; no range is
     * checked.
     */
    public final boolean setStatus(final long n, final int i) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(UserInfoManager.strings[16], i);
        UserDb.updateUser(contentValues, n);
        final UserInfoEntry cachedUser = this.getCachedUser(n);
        if (cachedUser != null) {
            cachedUser.setStatus(i);
        }
        return true;
    }
    
    /**
     * Marks each user in the map as a friend and copies the contact's note fields, all inside one
     * database transaction. A null map returns false and writes nothing. Otherwise it returns true
     * once runInTransaction returns.
     */
    public final boolean updateContactInfos(final Map<Long, JsonModels.ContactInfoEntity> map) {
        if (map == null) {
            return false;
        }
        DbTransactions.runInTransaction(new DbTransactions.TransactionTask() {
            // A separate key table for this task, whose values are read as strings[n] inside the
            // task; the outer table is reached as UserInfoManager.strings.
            private static final String[] strings;
            
            // Decodes the XOR-obfuscated string table.
            static {
                final String[] encoded = { "", "", "", "", "" };
                final String[] decoded = new String[5];
                for (int index = 0; index < decoded.length; index++) {
                    final char[] chars = encoded[index].toCharArray();
                    int position = 0;
                    if (chars.length > 0) do {
                        final int keyIndex = position % 5;
                        // The key value cycles by position modulo 5, so position 7 uses the third
                        // key value (7 % 5 = 2).
                        chars[position] = (char)(chars[position] ^ (keyIndex == 0 ? 8 : keyIndex == 1 ? 13 : keyIndex == 2 ? 5 : keyIndex == 3 ? 30 : 115));
                        position++;
                    } while (position < chars.length);
                    decoded[index] = new String(chars).intern();
                }
                strings = decoded;
            }
            
            @Override
            public final Object execInTransaction(final ExecutorCleaner executorCleaner) throws JMessageException {
                for (final Map.Entry<Long, JsonModels.ContactInfoEntity> entry : map.entrySet()) {
                    final long uid = entry.getKey();
                    final JsonModels.ContactInfoEntity contactInfoEntity = entry.getValue();
                    final ContentValues values = new ContentValues();
                    // The column at index 6 is the same one that setFriend writes, so every user
                    // in the map is stored as a friend even when its value is null.
                    values.put(UserInfoManager.strings[6], 1);
                    // Note fields are written only when the contact carries them, so a null value
                    // or a null memo keeps the stored note rather than clearing it.
                    if (contactInfoEntity != null && contactInfoEntity.memo_name != null) {
                        values.put(strings[1], contactInfoEntity.memo_name);
                    }
                    if (contactInfoEntity != null && contactInfoEntity.memo_others != null) {
                        values.put(strings[3], contactInfoEntity.memo_others);
                    }
                    UserDb.updateUser(values, uid);
                    // Refers to the outer instance's cache; the cached entry is patched with the
                    // same values that were just written.
                    final UserInfoEntry cachedUser = UserInfoManager.this.getCachedUser(uid);
                    if (cachedUser != null) {
                        cachedUser.setFriend(true);
                        if (contactInfoEntity != null && contactInfoEntity.memo_name != null) {
                            cachedUser.setNotename(contactInfoEntity.memo_name);
                        }
                        if (contactInfoEntity != null && contactInfoEntity.memo_others != null) {
                            cachedUser.setNoteText(contactInfoEntity.memo_others);
                        }
                    }
                    // Logs the user ID and the exact values written for each entry, one line per
                    // map entry.
                    Logger.debug(strings[2], new StringBuilder(strings[4]).append(uid).append(strings[0]).append(values).toString());
                }
                return null;
            }
        });
        return true;
    }
    
    /**
     * Unlike saveUser, this goes through the synchronous save and patches the cache only when the
     * save reports success. Its result is returned, so false means either a null entry or a failed
     * save.
     */
    public final boolean updateUser(final UserInfoEntry userInfoEntry) {
        boolean b = false;
        if (userInfoEntry != null) {
            b = UserDb.saveUserSync(userInfoEntry, true, false, false, false);
            if (b) {
                final UserInfoEntry cachedUser = this.getCachedUser(userInfoEntry.getUserID());
                if (cachedUser != null) {
                    cachedUser.updateFrom(userInfoEntry, false, false, false);
                }
            }
        }
        return b;
    }
    
    /**
     * The first flag is passed only to the database save; the other three are passed to both the
     * save and the in-place cache merge. A null list returns false; a null element throws when its
     * ID is read.
     */
    public final boolean updateUsers(final List<UserInfoEntry> list, final boolean b, final boolean b2, final boolean b3, final boolean b4) {
        if (list != null) {
            // All entries are saved before any cached entry is merged; the save's result is
            // ignored and the method returns true.
            UserDb.saveUsers(list, b, b2, b3, b4);
            for (final UserInfoEntry userInfoEntry : list) {
                final UserInfoEntry cachedUser = this.getCachedUser(userInfoEntry.getUserID());
                if (cachedUser != null) {
                    cachedUser.updateFrom(userInfoEntry, b2, b3, b4);
                }
            }
            return true;
        }
        return false;
    }
    
    // Decodes the XOR-obfuscated string table.
    static {
        // The XOR pass below uses a different five-value key from the one in the transaction
        // task's table.
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        final String[] decoded = new String[18];
        for (int index = 0; index < decoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            int position = 0;
            if (chars.length > 0) do {
                final int keyIndex = position % 5;
                chars[position] = (char)(chars[position] ^ (keyIndex == 0 ? 19 : keyIndex == 1 ? 116 : keyIndex == 2 ? 87 : keyIndex == 3 ? 62 : 118));
                position++;
            } while (position < chars.length);
            // Interning makes equal decoded keys share one String instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // Runs after the table is built; the instance itself is created only by the first
        // getInstance call.
        UserInfoManager.instance = null;
    }
}

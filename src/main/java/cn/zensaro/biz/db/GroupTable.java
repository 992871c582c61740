/*
 * Keeps each group's members in their own SQLite table, named by a fixed prefix plus the group id,
 * and maps rows to and from GroupMember objects. Most public methods first build the table name
 * with getTableName and check it with tableExists, returning null, 0 or false when the table is
 * absent. The readers hand a cursor to a helper that copies rows into a map, set, member or uid
 * and then closes it. The readers and updateMembers return early when
 * CallbackDispatcher.checkSdkInit is false. saveMembers and transferOwner run their writes as
 * tasks passed to DbTransactions.runInTransaction.
 */
package cn.zensaro.biz.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.CryptoUtil;
import cn.zensaro.biz.conversation.GroupMember;
import cn.zensaro.biz.storage.tables.TableCreator;
import cn.zensaro.log.Logger;
import cn.zensaro.core.executor.ExecutorCleaner;
import cn.jpush.im.android.api.exceptions.JMessageException;
import cn.jpush.im.android.api.model.GroupMemberInfo;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class GroupTable {
    /**
     * Built once at class load and used below as column keys, SQL fragments and log texts, always
     * by index, so moving an entry changes what every method using that index reads.
     */
    private static final String[] STRINGS = decode(new String[]{
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""}, new int[]{86, 83, 59, 21, 82});

    // String constants are XOR-obfuscated with a key that repeats every five characters.
    private static String[] decode(String[] encoded, int[] key) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            int index = 0;
            // The do-while body would fail on an empty array, so this guard passes empty strings
            // through unchanged.
            if (chars.length > 0) do {
                // The key index wraps with % 5, so index 5 reuses key[0] and index 7 reuses
                // key[2].
                chars[index] = (char) (chars[index] ^ key[index % 5]);
                index++;
            } while (index < chars.length);
            // intern() lets equal decoded strings share one instance.
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Builds the row that saveMembers inserts or updates. The uid is written too, so an update by
     * uid rewrites it with the same value. keepSilence is stored as a Boolean and readMember reads
     * it back as an int compared with 1.
     */
    public static ContentValues toContentValues(GroupMember groupMember) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(STRINGS[0], groupMember.getUid());
        contentValues.put(STRINGS[21], Integer.valueOf(groupMember.getTypeValue()));
        contentValues.put(STRINGS[22], Boolean.valueOf(groupMember.isKeepSilence()));
        contentValues.put(STRINGS[17], groupMember.getNickName());
        contentValues.put(STRINGS[20], Long.valueOf(groupMember.getJoinTime()));
        return contentValues;
    }

    /**
     * Returns null when the SDK check fails, the table is missing or no row matches. The uid is
     * bound as a query argument, and only the first matching row is read.
     */
    public static GroupMember getMember(long groupId, long uid) {
        if (!CallbackDispatcher.checkSdkInit(STRINGS[2])) {
            return null;
        }
        String tableName = getTableName(groupId);
        if (!tableExists(tableName)) {
            Logger.warn(STRINGS[5], STRINGS[3]);
            return null;
        }
        return readFirstMember(groupId, DbTransactions.rawQuery(new StringBuilder(STRINGS[4]).append(tableName).append(STRINGS[1]).toString(), new String[]{String.valueOf(uid)}));
    }

    /**
     * Returns null when the SDK check fails or the table is missing, but an existing empty table
     * gives an empty map, so callers must tell the two apart.
     */
    public static Map<Long, GroupMember> getMembers(long groupId) {
        if (!CallbackDispatcher.checkSdkInit(STRINGS[12])) {
            return null;
        }
        String tableName = getTableName(groupId);
        if (!tableExists(tableName)) {
            Logger.warn(STRINGS[5], STRINGS[11]);
            return null;
        }
        return readMembers(groupId, DbTransactions.query(tableName, null, null, null, null, null));
    }

    /**
     * Keyed by uid, so if two rows share a uid the later row replaces the earlier value while the
     * key keeps its first position in the LinkedHashMap order.
     */
    private static Map<Long, GroupMember> readMembers(long groupId, Cursor cursor) {
        Map<Long, GroupMember> members = new LinkedHashMap();
        try {
            if (!(cursor == null || cursor.getCount() <= 0)) {
                while (cursor.moveToNext()) {
                    GroupMember member = readMember(groupId, cursor);
                    members.put(member.getUid(), member);
                }
            }
            // The cursor is closed on the normal path here and on the exception path in the catch
            // block before the throwable is rethrown.
            if (cursor != null) {
                cursor.close();
            }
            return members;
        } catch (Throwable th) {
            cursor.close();
            throw th;
        }
    }

    /**
     * The LinkedHashSet drops repeated uids and keeps the order in which each uid was first read.
     */
    private static Set<Long> readUids(Cursor cursor) {
        Set<Long> uids = new LinkedHashSet();
        try {
            if (!(cursor == null || cursor.getCount() <= 0)) {
                while (cursor.moveToNext()) {
                    uids.add(Long.valueOf(cursor.getLong(cursor.getColumnIndex(STRINGS[0]))));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return uids;
        } catch (Throwable th) {
            cursor.close();
            throw th;
        }
    }

    /**
     * Promotes the new owner first. Only if that update succeeds is the old owner demoted to a
     * plain member. For example, with oldOwnerUid 0 nothing is demoted and the result is the
     * promotion alone.
     */
    public static boolean transferOwner(final long groupId, final long oldOwnerUid, final long newOwnerUid) {
        Boolean transferred = (Boolean) DbTransactions.runInTransaction(new DbTransactions.TransactionTask() {
            private static final String[] STRINGS = decode(new String[]{"", "", "", ""}, new int[]{74, 47, 57, 87, 95});

            @Override
            public final Object execInTransaction(ExecutorCleaner executorCleaner) throws JMessageException {
                String tableName = GroupTable.getTableName(groupId);
                if (!GroupTable.tableExists(tableName)) {
                    Logger.d(STRINGS[0], STRINGS[2]);
                    return Boolean.valueOf(false);
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put(STRINGS[3], Integer.valueOf(GroupMemberInfo.Type.group_owner.getValue()));
                boolean updated = DbTransactions.update(tableName, contentValues, STRINGS[1], new String[]{String.valueOf(newOwnerUid)});
                // 0 is the value getOwnerUid returns when no owner is found, so any uid of 0 or
                // less skips the demotion.
                if (updated && oldOwnerUid > 0) {
                    // The same ContentValues is reused, so it is cleared to keep the owner type
                    // from carrying into the demotion.
                    contentValues.clear();
                    contentValues.put(STRINGS[3], Integer.valueOf(GroupMemberInfo.Type.group_member.getValue()));
                    updated = DbTransactions.update(tableName, contentValues, STRINGS[1], new String[]{String.valueOf(oldOwnerUid)});
                }
                return Boolean.valueOf(updated);
            }
        }).getResult();
        // A null task result, or a missing table inside the task, ends up as false.
        return transferred == null ? false : transferred.booleanValue();
    }

    /**
     * Unlike the readers, this makes no SDK check. It returns false when the table is missing and
     * otherwise returns the update's boolean.
     */
    public static boolean updateNickName(long groupId, long uid, String nickName) {
        String tableName = getTableName(groupId);
        if (tableExists(tableName)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(STRINGS[17], nickName);
            return DbTransactions.update(tableName, contentValues, CryptoUtil.joinWithDelimiter(new String[]{STRINGS[0]}), new String[]{String.valueOf(uid)});
        }
        Logger.warn(STRINGS[5], STRINGS[18]);
        return false;
    }

    // Checks whether the member table already holds a row for the given uid.
    static boolean memberExists(long uid, String tableName) {
        // Only one column is selected because only the row count matters. The cursor is closed
        // before returning.
        Cursor cursor = DbTransactions.query(tableName, new String[]{STRINGS[10]}, CryptoUtil.joinWithDelimiter(new String[]{STRINGS[0]}), new String[]{String.valueOf(uid)}, null, null);
        boolean exists = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return exists;
    }

    /**
     * A null collection makes saveAll return null, which becomes false. An empty collection
     * returns true without creating the table.
     */
    public static boolean saveMembers(final long groupId, final Collection<GroupMember> collection) {
        Boolean saved = (Boolean) DbTransactions.runInTransaction(new DbTransactions.TransactionTask() {
            private static final String[] STRINGS = decode(new String[]{"", ""}, new int[]{89, 85, 4, 16, 57});

            private Boolean saveAll() throws JMessageException {
                String tableName;
                if (collection == null) {
                    return null;
                }
                tableName = GroupTable.getTableName(groupId);
                // The table is created only when it is missing and there is at least one member to
                // write.
                if (!GroupTable.tableExists(tableName) && !collection.isEmpty()) {
                    DbTransactions.execSQL(TableCreator.createTableSql(tableName));
                }
                for (GroupMember groupMember : collection) {
                    ContentValues toContentValues = GroupTable.toContentValues(groupMember);
                    // Inserts when no row exists for the uid, otherwise updates by uid. An insert
                    // result of 0 or less, or a failed update, throws JMessageException and stops
                    // the loop, so later members are not written by this call.
                    if (!GroupTable.memberExists(groupMember.getUid(), tableName)) {
                        if (DbTransactions.insert(tableName, toContentValues, SQLiteDatabase.CONFLICT_IGNORE) <= 0) {
                            throw new JMessageException(STRINGS[0]);
                        }
                    } else if (!DbTransactions.update(tableName, toContentValues, CryptoUtil.joinWithDelimiter(new String[]{STRINGS[1]}), new String[]{String.valueOf(groupMember.getUid())})) {
                        throw new JMessageException(STRINGS[0]);
                    }
                }
                return Boolean.valueOf(true);
            }

            @Override
            public final Object execInTransaction(ExecutorCleaner executorCleaner) throws JMessageException {
                return saveAll();
            }
        }).getResult();
        return saved == null ? false : saved.booleanValue();
    }

    /**
     * A null or empty collection logs an error and returns false before the SDK check runs. The
     * where clause comes from CryptoUtil.joinIds over the given ids, so no selection arguments are
     * passed. The caller supplies the values to set.
     */
    public static boolean updateMembers(long groupId, Collection<Long> collection, ContentValues contentValues) {
        if (collection == null || collection.isEmpty()) {
            Logger.e(STRINGS[5], STRINGS[9]);
            return false;
        } else if (!CallbackDispatcher.checkSdkInit(STRINGS[7])) {
            return false;
        } else {
            String tableName = getTableName(groupId);
            if (tableExists(tableName)) {
                return DbTransactions.update(tableName, contentValues, CryptoUtil.joinIds(STRINGS[0], collection), null);
            }
            Logger.warn(STRINGS[5], STRINGS[8]);
            return false;
        }
    }

    /**
     * Returns 0 for a null or empty cursor and otherwise the uid from the first row only. The
     * cursor is always closed before returning on the normal path.
     */
    private static long readFirstUid(Cursor cursor) {
        long uid = 0;
        try {
            if (!(cursor == null || cursor.getCount() <= 0)) {
                if (cursor.moveToNext()) {
                    uid = cursor.getLong(cursor.getColumnIndex(STRINGS[0]));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return uid;
        } catch (Throwable th) {
            cursor.close();
            throw th;
        }
    }

    /**
     * Reads the row the cursor is on and does not move it, so the caller must position it first.
     * keepSilence is true only when the stored int is exactly 1. The group id comes from the
     * argument, not from the row.
     */
    private static GroupMember readMember(long groupId, Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        GroupMember groupMember = new GroupMember(cursor.getLong(cursor.getColumnIndex(STRINGS[0])), cursor.getLong(cursor.getColumnIndex(STRINGS[20])));
        groupMember.setTypeValue(cursor.getInt(cursor.getColumnIndex(STRINGS[21])));
        groupMember.setKeepSilence(cursor.getInt(cursor.getColumnIndex(STRINGS[22])) == 1);
        groupMember.setNickName(cursor.getString(cursor.getColumnIndex(STRINGS[17])));
        groupMember.setGroupId(groupId);
        return groupMember;
    }

    /**
     * Like getMembers, this returns null for a failed SDK check or a missing table, and an empty
     * set for an empty table.
     */
    public static Set<Long> getUids(long groupId) {
        if (!CallbackDispatcher.checkSdkInit(STRINGS[14])) {
            return null;
        }
        String tableName = getTableName(groupId);
        if (!tableExists(tableName)) {
            Logger.warn(STRINGS[5], STRINGS[16]);
            return null;
        }
        return readUids(DbTransactions.rawQuery(new StringBuilder(STRINGS[15]).append(tableName).toString(), null));
    }

    /**
     * The collection goes straight to CryptoUtil.joinIds to build the delete clause. A missing
     * table logs a message and returns false.
     */
    public static boolean removeMembers(long groupId, Collection<Long> collection) {
        String tableName = getTableName(groupId);
        if (tableExists(tableName)) {
            return DbTransactions.delete(tableName, CryptoUtil.joinIds(STRINGS[0], collection), null);
        }
        Logger.d(STRINGS[5], STRINGS[30]);
        return false;
    }

    /**
     * A null or empty name returns false without querying. Otherwise the table counts as present
     * when the lookup query returns at least one row.
     */
    private static boolean tableExists(String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return false;
        }
        boolean exists;
        Cursor cursor = DbTransactions.rawQuery(new StringBuilder(STRINGS[13]).append(tableName).append("").toString(), null);
        if (cursor == null || cursor.getCount() <= 0) {
            exists = false;
        } else {
            exists = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return exists;
    }

    /**
     * Returns 0 when the SDK check fails, the table is missing or no row has the owner type, which
     * the query binds as an argument. Only the first matching row is read.
     */
    public static long getOwnerUid(long groupId) {
        if (!CallbackDispatcher.checkSdkInit(STRINGS[25])) {
            return 0;
        }
        String tableName = getTableName(groupId);
        if (!tableExists(tableName)) {
            Logger.warn(STRINGS[5], STRINGS[24]);
            return 0;
        }
        return readFirstUid(DbTransactions.rawQuery(new StringBuilder(STRINGS[15]).append(tableName).append(STRINGS[23]).toString(), new String[]{String.valueOf(GroupMemberInfo.Type.group_owner.getValue())}));
    }

    /**
     * Returns null for a null or empty cursor and otherwise the member built from the first row.
     */
    private static GroupMember readFirstMember(long groupId, Cursor cursor) {
        GroupMember groupMember = null;
        try {
            if (!(cursor == null || cursor.getCount() <= 0)) {
                if (cursor.moveToNext()) {
                    groupMember = readMember(groupId, cursor);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return groupMember;
        } catch (Throwable th) {
            cursor.close();
            throw th;
        }
    }

    /**
     * Deletes every row with a null where clause but keeps the table. dropTable removes the table
     * itself.
     */
    public static boolean clearMembers(long groupId) {
        String tableName = getTableName(groupId);
        if (tableExists(tableName)) {
            return DbTransactions.delete(tableName, null, null);
        }
        Logger.d(STRINGS[5], STRINGS[19]);
        return false;
    }

    /**
     * Reads an int column from the first result row and returns true only when it is above 0. A
     * missing table or an empty result returns false.
     */
    public static boolean hasSilencedMember(long groupId) {
        String tableName = getTableName(groupId);
        if (tableExists(tableName)) {
            Cursor cursor = DbTransactions.rawQuery(new StringBuilder(STRINGS[28]).append(tableName).toString(), null);
            if (cursor == null || cursor.getCount() <= 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return false;
            }
            try {
                if (!cursor.moveToNext() || cursor.getInt(cursor.getColumnIndex(STRINGS[29])) <= 0) {
                    return false;
                }
                return true;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Every method depends on this name. For example, group 42 maps to the prefix in STRINGS[26]
     * followed by "42".
     */
    public static String getTableName(long groupId) {
        return new StringBuilder(STRINGS[26]).append(groupId).toString();
    }

    /**
     * Does nothing when the table is missing and reports no result either way.
     */
    public static void dropTable(long groupId) {
        String tableName = getTableName(groupId);
        if (tableExists(tableName)) {
            DbTransactions.execSQL(new StringBuilder(STRINGS[6]).append(tableName).toString());
        }
    }

    /**
     * Runs the same query as hasSilencedMember with an extra fragment appended, and returns true
     * only when the value is exactly 0. A missing table or an empty result also gives false, so
     * false here does not mean that silenced members exist.
     */
    public static boolean hasNoSilencedMember(long groupId) {
        String tableName = getTableName(groupId);
        if (tableExists(tableName)) {
            Cursor cursor = DbTransactions.rawQuery(new StringBuilder(STRINGS[28]).append(tableName).append(STRINGS[27]).toString(), null);
            if (cursor == null || cursor.getCount() <= 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return false;
            }
            try {
                if (!cursor.moveToNext() || cursor.getInt(cursor.getColumnIndex(STRINGS[29])) != 0) {
                    return false;
                }
                return true;
            } finally {
                cursor.close();
            }
        }
        return false;
    }
}

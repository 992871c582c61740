package cn.zensaro.biz.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;

import cn.zensaro.biz.conversation.InternalGroupInfo;

/**
 * Reads and writes rows of the group_info table, keyed by group_id, through DbTransactions,
 * mapping columns to and from InternalGroupInfo. Flag reads default to 0, and save updates an
 * existing row before falling back to an insert, with the no-disturb and blocked columns written
 * only on request.
 */
public final class GroupInfoTable {
    private static final String TABLE = "group_info";
    private static final String WHERE = "group_id=?";

    private static String[] args(long groupId) {
        return new String[]{String.valueOf(groupId)};
    }

    /**
     * Returns 0 when the query fails or no row exists; e.g. getGroupFlag(7, "no_disturb") with no
     * row for 7 gives 0.
     */
    public static int getGroupFlag(long groupId, String column) {
        int flag = 0;
        Cursor cursor = DbTransactions.query(TABLE, new String[]{column}, WHERE, args(groupId), null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                flag = cursor.getInt(0);
            }
            cursor.close();
        }
        return flag;
    }

    /**
     * Each id is updated on its own, outside a transaction; ids without a row are skipped without
     * notice.
     */
    public static void updateFlags(Collection<Long> groupIds, ContentValues values) {
        for (long groupId : groupIds) {
            update(groupId, values);
        }
    }

    public static boolean update(long groupId, ContentValues values) {
        return DbTransactions.update(TABLE, values, WHERE, args(groupId));
    }

    /**
     * Null when the query fails or no row exists for the group.
     */
    public static InternalGroupInfo query(long groupId) {
        Cursor cursor = DbTransactions.query(TABLE, null, WHERE, args(groupId), null, null);
        if (cursor == null) {
            return null;
        }
        InternalGroupInfo info = null;
        if (cursor.moveToFirst()) {
            info = new InternalGroupInfo(groupId);
            info.setName(cursor.getString(cursor.getColumnIndex("name")));
            info.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            info.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
            info.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            info.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
            info.setMaxMemberCount(cursor.getInt(cursor.getColumnIndex("max_member_count")));
            info.setType(cursor.getInt(cursor.getColumnIndex("type")));
            info.setNoDisturb(cursor.getInt(cursor.getColumnIndex("no_disturb")));
            info.setGroupBlocked(cursor.getInt(cursor.getColumnIndex("blocked")));
        }
        cursor.close();
        return info;
    }

    // Inserts or updates the group's row; the flags are written only when asked for.
    public static boolean save(InternalGroupInfo info, boolean withNoDisturb, boolean withBlocked) {
        ContentValues values = new ContentValues();
        values.put("group_id", info.getGroupID());
        values.put("name", info.getGroupName());
        values.put("description", info.getGroupDescription());
        values.put("level", info.getLevel());
        values.put("status", info.getStatus());
        values.put("avatar", info.getAvatar());
        values.put("max_member_count", info.getMaxMemberCount());
        values.put("type", info.getGroupType());
        // When a flag is left out, an update keeps the row's current value and an insert leaves
        // that column out.
        if (withNoDisturb) {
            values.put("no_disturb", info.getNoDisturb());
        }
        if (withBlocked) {
            values.put("blocked", info.isGroupBlocked());
        }
        // Update comes first; only when it changed no row is an insert tried. e.g. a new group
        // gives update false, then insert; an insert returning -1 gives false.
        return update(info.getGroupID(), values) || DbTransactions.insert(TABLE, values, SQLiteDatabase.CONFLICT_NONE) > 0;
    }
}

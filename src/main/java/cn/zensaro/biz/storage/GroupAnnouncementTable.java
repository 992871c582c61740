/*
 * Stores two kinds of rows per group in the group_announcement table, told apart by the ref
 * column, each holding one object serialized by Gson in the data column. Saves insert one row per
 * object through DbTransactions. Reads parse every row of one kind back into a list the caller
 * supplies. The remaining methods act on all of a group's rows at once or on one row by its id.
 */
package cn.zensaro.biz.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.List;

import cn.jpush.im.android.api.model.GroupAnnouncement;
import cn.zensaro.biz.conversation.GroupRef;
import cn.zensaro.biz.db.DbTransactions;

// A group's announcements (ref 0) and group references (ref 1), stored as JSON.
public final class GroupAnnouncementTable {
    private static final String TABLE = "group_announcement";
    private static final String WHERE = "group_id=?";
    private static final Gson GSON = new Gson();

    private static String[] args(long groupId) {
        return new String[]{String.valueOf(groupId)};
    }

    /**
     * Asks only for the id column with "1" as the last argument and reports whether any row exists
     * for the group; the cursor is closed whenever one is returned.
     */
    public static boolean exists(long groupId) {
        Cursor cursor = DbTransactions.query(TABLE, new String[]{"id"}, WHERE, args(groupId), null, "1");
        boolean exists = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return exists;
    }

    public static boolean delete(long groupId) {
        return DbTransactions.delete(TABLE, WHERE, args(groupId));
    }

    /**
     * Sets the flag on every row of the group, announcements and references alike.
     */
    public static void setFlag(long groupId, int flag) {
        ContentValues values = new ContentValues();
        values.put("flag", flag);
        DbTransactions.update(TABLE, values, WHERE, args(groupId));
    }

    public static void update(long groupId, int id, ContentValues values) {
        DbTransactions.update(TABLE, values, "group_id=? AND id=?", new String[]{String.valueOf(groupId), String.valueOf(id)});
    }

    /**
     * The flag column is left unset on insert.
     */
    private static void insert(long groupId, int ref, Object item) {
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        values.put("ref", ref);
        values.put("data", GSON.toJson(item));
        DbTransactions.insert(TABLE, values, 0);
    }

    public static void saveRef(GroupRef ref) {
        insert(ref.getGroupID(), 1, ref);
    }

    /**
     * Adds a row per announcement; rows already stored for the group are kept.
     */
    public static <T extends GroupAnnouncement> void saveAll(long groupId, Collection<T> announcements) {
        for (T announcement : announcements) {
            insert(groupId, 0, announcement);
        }
    }

    /**
     * Appends to the given list and returns it, so results can be collected into an existing list;
     * with no cursor the list comes back unchanged.
     */
    private static <T> List<T> query(List<T> list, long groupId, int ref, Class<? extends T> type) {
        Cursor cursor = DbTransactions.query(TABLE, new String[]{"data"}, "group_id=? AND ref=?",
                new String[]{String.valueOf(groupId), String.valueOf(ref)}, "id", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(GSON.fromJson(cursor.getString(0), type));
            }
            cursor.close();
        }
        return list;
    }

    public static List<GroupRef> queryRefs(List<GroupRef> list, long groupId) {
        return query(list, groupId, 1, GroupRef.class);
    }

    public static List<GroupAnnouncement> queryAnnouncements(List<GroupAnnouncement> list, long groupId) {
        return query(list, groupId, 0, GroupAnnouncement.class);
    }
}

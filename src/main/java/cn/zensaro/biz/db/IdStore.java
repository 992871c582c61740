/*
 * Stores (key, id, value) rows in id_store through DbTransactions. queryIds reads ids back in
 * insertion order into a LinkedHashSet, so a repeated id appears once, at its first position.
 * Single ids are inserted asynchronously, record batches in one transaction, and dropOldest
 * deletes the earliest rows by rowid.
 */
package cn.zensaro.biz.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import bolts.Task;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.core.executor.ExecutorCleaner;

// Ids already handled, per key, oldest first.
public final class IdStore {
    private static final String TABLE = "id_store";

    private static ContentValues row(String key, long id, long value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("id", id);
        values.put("value", value);
        return values;
    }

    public static Set<Long> queryIds(String key) {
        Set<Long> ids = new LinkedHashSet<>();
        // Ordering by rowid gives insertion order; a failed query yields an empty set.
        Cursor cursor = DbTransactions.query(TABLE, new String[]{"id"}, "key=?", new String[]{key}, "rowid", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
            cursor.close();
        }
        return ids;
    }

    public static Task<Long> insertId(long id, long value, String key) {
        return DbTransactions.insertAsync(TABLE, row(key, id, value));
    }

    /**
     * runInTransaction runs on the calling thread, so the returned Task is already complete.
     */
    public static Task<Void> insertIds(final Collection<ContactRecord> items, final String key, long groupId) {
        return DbTransactions.runInTransaction(new DbTransactions.TransactionTask() {
            @Override
            public final Object execInTransaction(ExecutorCleaner executorCleaner) {
                for (ContactRecord item : items) {
                    // Each record stores its msgId as id and its seqId as value; a failing insert
                    // returns -1 inside DbTransactions, the loop goes on and the transaction still
                    // commits.
                    DbTransactions.insert(TABLE, row(key, item.getMsgId(), item.getSeqId()), SQLiteDatabase.CONFLICT_NONE);
                }
                return null;
            }
        });
    }

    // Drops the 300 oldest ids of the key, as CallbackDispatcher.trimIdSet does in memory.
    public static void dropOldest(String key) {
        // The subquery picks the key's 300 smallest rowids; with fewer rows, all of the key's rows
        // are deleted.
        DbTransactions.delete(TABLE, "rowid IN (SELECT rowid FROM id_store WHERE key=? ORDER BY rowid LIMIT 300)", new String[]{key});
    }
}

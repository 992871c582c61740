/*
 * Every call goes through db(), which opens, or reopens on a change of session user, a per-user
 * SQLiteOpenHelper. The plain methods run synchronously and turn a RuntimeException into a log
 * entry plus a neutral return. The async variants run the same methods as bolts Tasks on
 * ExecutorCleaner.executor. runInTransaction runs a TransactionTask between begin and end on the
 * calling thread.
 */
package cn.zensaro.biz.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;
import java.util.concurrent.Callable;

import bolts.Task;
import cn.jpush.im.android.api.exceptions.JMessageException;
import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.storage.tables.TableCreator;
import cn.zensaro.core.executor.ExecutorCleaner;
import cn.zensaro.log.Logger;

// The logged-in user's database; a failed statement is logged and reported as null, false or -1.
public final class DbTransactions {
    private static final String TAG = "DbTransactions";
    private static Helper helper;

    /**
     * Work for runInTransaction; the cleaner it receives there is always null.
     */
    public abstract static class TransactionTask {
        public abstract Object execInTransaction(ExecutorCleaner cleaner) throws JMessageException;
    }

    private static final class Helper extends SQLiteOpenHelper {
        final long uid;

        Helper(long uid) {
            // One file per user at schema version 1; e.g. uid 42 gives "im_42.db".
            super(AppContext.context, "im_" + uid + ".db", null, 1);
            this.uid = uid;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs every TableCreator statement in order, only when the database file is first
            // created.
            for (String sql : TableCreator.TABLES) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static synchronized SQLiteDatabase db() {
        long uid = UserSession.getUserId();
        // A new session user closes the previous helper before the new user's database is opened.
        if (helper == null || helper.uid != uid) {
            if (helper != null) {
                helper.close();
            }
            helper = new Helper(uid);
        }
        // Opening may create the file and trigger onCreate.
        return helper.getWritableDatabase();
    }

    private static void fail(RuntimeException e) {
        Logger.warn(TAG, "statement failed", e);
    }

    /**
     * Null on failure; a returned cursor must be closed by the caller.
     */
    public static Cursor query(String table, String[] columns, String selection, String[] args, String orderBy, String limit) {
        try {
            return db().query(table, columns, selection, args, null, null, orderBy, limit);
        } catch (RuntimeException e) {
            fail(e);
            return null;
        }
    }

    public static Cursor rawQuery(String sql, String[] args) {
        try {
            return db().rawQuery(sql, args);
        } catch (RuntimeException e) {
            fail(e);
            return null;
        }
    }

    public static boolean update(String table, ContentValues values, String where, String[] args) {
        try {
            // True only when at least one row changed, so a missing row gives false just as a
            // failure does.
            return db().update(table, values, where, args) > 0;
        } catch (RuntimeException e) {
            fail(e);
            return false;
        }
    }

    public static boolean delete(String table, String where, String[] args) {
        try {
            return db().delete(table, where, args) > 0;
        } catch (RuntimeException e) {
            fail(e);
            return false;
        }
    }

    public static long insert(String table, ContentValues values, int conflictAlgorithm) {
        try {
            // Returns the new row id, or -1 when the insert fails or throws.
            return db().insertWithOnConflict(table, null, values, conflictAlgorithm);
        } catch (RuntimeException e) {
            fail(e);
            return -1;
        }
    }

    public static void execSQL(String sql) {
        try {
            db().execSQL(sql);
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    /**
     * Statements run one by one outside a transaction; a failing one is logged and the rest still
     * run.
     */
    public static void execSqlList(List<String> statements) {
        for (String sql : statements) {
            execSQL(sql);
        }
    }

    private static <T> Task<T> async(Callable<T> callable) {
        // bolts runs the callable on the given executor and returns its result or exception as a
        // Task.
        return Task.call(callable, ExecutorCleaner.executor);
    }

    public static Task<Cursor> rawQueryAsync(final String sql, final String[] args) {
        return async(() -> rawQuery(sql, args));
    }

    public static Task<Boolean> updateAsync(final String table, final ContentValues values, final String where, final String[] args) {
        return async(() -> update(table, values, where, args));
    }

    public static Task<Boolean> deleteAsync(final String table, final String where, final String[] args) {
        return async(() -> delete(table, where, args));
    }

    public static Task<Long> insertAsync(final String table, final ContentValues values) {
        // Uses CONFLICT_NONE, so a constraint clash yields -1.
        return async(() -> insert(table, values, SQLiteDatabase.CONFLICT_NONE));
    }

    // Runs the task in one transaction on the calling thread; a thrown exception rolls it back.
    @SuppressWarnings("unchecked")
    public static <T> Task<T> runInTransaction(TransactionTask task) {
        // Statements issued by the task through this class's methods use the same helper and so
        // join this transaction.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Methods of this class catch their own RuntimeExceptions, so only an exception that
            // escapes the task rolls back.
            T result = (T) task.execInTransaction(null);
            // Reached only when the task returned; endTransaction in finally then commits,
            // otherwise it rolls back.
            db.setTransactionSuccessful();
            return Task.forResult(result);
        } catch (Exception e) {
            Logger.warn(TAG, "transaction rolled back", e);
            // The error is returned as a completed faulted Task rather than thrown.
            return Task.forError(e);
        } finally {
            db.endTransaction();
        }
    }
}

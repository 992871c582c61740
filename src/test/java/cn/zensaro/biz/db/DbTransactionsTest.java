package cn.zensaro.biz.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import bolts.Task;
import cn.jpush.im.android.api.exceptions.JMessageException;
import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.UserSession;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DbTransactionsTest {
    private static int value(String key) {
        Cursor c = DbTransactions.query("id_store", new String[]{"value"}, "key=?", new String[]{key}, null, null);
        c.moveToFirst();
        int v = c.getInt(0);
        c.close();
        return v;
    }

    @Test
    public void insertsQueriesAndUpdatesInTransactions() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        UserSession.setUserId(7L);
        ContentValues cv = new ContentValues();
        cv.put("key", "k");
        cv.put("id", 1L);
        cv.put("value", 10);
        assertTrue(DbTransactions.insert("id_store", cv, 0) > 0);

        Task<Boolean> done = DbTransactions.runInTransaction(new DbTransactions.TransactionTask() {
            @Override
            public Object execInTransaction(cn.zensaro.core.executor.ExecutorCleaner cleaner) {
                ContentValues v = new ContentValues();
                v.put("value", 20);
                return DbTransactions.update("id_store", v, "key=?", new String[]{"k"});
            }
        });
        assertTrue(done.getResult());
        assertEquals(20, value("k"));

        Task<Object> failed = DbTransactions.runInTransaction(new DbTransactions.TransactionTask() {
            @Override
            public Object execInTransaction(cn.zensaro.core.executor.ExecutorCleaner cleaner) throws JMessageException {
                ContentValues v = new ContentValues();
                v.put("value", 30);
                DbTransactions.update("id_store", v, "key=?", new String[]{"k"});
                throw new JMessageException("rollback");
            }
        });
        assertTrue(failed.isFaulted());
        assertEquals(20, value("k"));

        Task<Long> inserted = DbTransactions.insertAsync("id_store", cv);
        inserted.waitForCompletion();
        assertTrue(inserted.getResult() > 0);
        Task<Cursor> rows = DbTransactions.rawQueryAsync("SELECT COUNT(*) FROM id_store WHERE key=?", new String[]{"k"});
        rows.waitForCompletion();
        Cursor c = rows.getResult();
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.close();
    }
}

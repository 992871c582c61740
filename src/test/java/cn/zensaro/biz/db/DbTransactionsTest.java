/*
 * Seeds one id_store row with key k and value 10 for user 7, commits an update to 20, then runs a
 * task that updates to 30 and throws. The row must still read 20 and the second result must be
 * faulted.
 */
package cn.zensaro.biz.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.im.android.api.exceptions.JMessageException;
import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.UserSession;
import cn.zensaro.core.executor.ExecutorCleaner;

// The logged-in user's database: a transaction keeps its changes, one that throws leaves none.
@RunWith(RobolectricTestRunner.class)
public class DbTransactionsTest {
    /**
     * The update happens before the throw, so passing requires the rollback to undo a write
     * already made.
     */
    private static Object set(int value, boolean fail) throws JMessageException {
        ContentValues v = new ContentValues();
        v.put("value", value);
        DbTransactions.update("id_store", v, "key=?", new String[]{"k"});
        if (fail) {
            throw new JMessageException("rollback");
        }
        return null;
    }

    /**
     * Reads the single row for key k; moveToFirst is not checked, so the row must exist.
     */
    private static int value() {
        Cursor c = DbTransactions.query("id_store", new String[]{"value"}, "key=?", new String[]{"k"}, null, null);
        c.moveToFirst();
        int v = c.getInt(0);
        c.close();
        return v;
    }

    @Test
    public void transactionCommitsOrRollsBack() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        // Sets user 7 as the session user, whose database the calls below use.
        UserSession.setUserId(7L);
        ContentValues cv = new ContentValues();
        cv.put("key", "k");
        cv.put("id", 1L);
        cv.put("value", 10);
        // A positive return is taken as a successful insert.
        assertTrue(DbTransactions.insert("id_store", cv, 0) > 0);

        // The committed result is not inspected; the value read afterwards shows the commit.
        DbTransactions.runInTransaction(new DbTransactions.TransactionTask() {
            @Override
            public Object execInTransaction(ExecutorCleaner cleaner) throws JMessageException {
                return set(20, false);
            }
        });
        assertEquals(20, value());
        // The thrown JMessageException does not escape runInTransaction; it comes back as a
        // faulted result.
        assertTrue(DbTransactions.runInTransaction(new DbTransactions.TransactionTask() {
            @Override
            public Object execInTransaction(ExecutorCleaner cleaner) throws JMessageException {
                return set(30, true);
            }
        }).isFaulted());
        // Still 20, so the update to 30 was rolled back.
        assertEquals(20, value());
    }
}

/*
 * Bolts continuation that passes the previous task's Cursor to ConversationTable.readCountColumn
 * and returns whatever that reads as the task result.
 */
package cn.zensaro.biz.db;

import android.database.Cursor;

import bolts.Continuation;
import bolts.Task;

final class QueryCountContinuation implements Continuation {
    @Override
    public final Object then(Task result) throws Exception {
        return ConversationTable.readCountColumn((Cursor) result.getResult());
    }
}

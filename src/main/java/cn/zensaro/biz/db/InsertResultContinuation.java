/*
 * Turns the row id left by an insert task into a Boolean result, and logs the upsert's
 * conversation target id when nothing was inserted.
 */
package cn.zensaro.biz.db;

import bolts.Continuation;
import bolts.Task;
import cn.zensaro.log.Logger;

final class InsertResultContinuation implements Continuation {
    private final UpsertConversationContinuation upsert;

    InsertResultContinuation(UpsertConversationContinuation upsert) {
        this.upsert = upsert;
    }

    @Override
    public final Object then(Task result) throws Exception {
        Long rowId = (Long) result.getResult();
        // A null id or any id at or below zero counts as a failure: -1 gives false, 7 gives true.
        boolean inserted = rowId != null && rowId > 0;
        if (!inserted) {
            Logger.warn("ConversationTable", "conversation not inserted: " + upsert.conversation.getTargetId());
        }
        return inserted;
    }
}

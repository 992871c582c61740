/*
 * Stores chat messages in per-conversation SQLite tables and reads them back, with all database
 * access going through DbTransactions. On write, a ConversationMessage is flattened into
 * ContentValues; on read, cursor rows are rebuilt into messages by buildMessage and tagged with
 * the caller's target and conversation type in bindMessage. Nearly every public method first
 * confirms the table with hasTable or hasTableAsync, and when that check fails it logs a warning
 * and returns false, null, 0 or the caller's list unchanged. Reading a row can queue asynchronous
 * writes back into the same table, which fill in a missing app key or a content type recovered by
 * reparsing. Column names, SQL fragments and log text all come from STRINGS tables that are filled
 * by index in static initializers, so index positions must stay in step with their uses.
 */
package cn.zensaro.biz.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import cn.zensaro.core.config.AppConfig;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.dispatch.proto.PushProtos.ReceiptInfo;
import cn.zensaro.biz.message.factory.MessageFactory;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.CryptoUtil;
import cn.zensaro.log.Logger;
import bolts.Continuation;
import bolts.Task;
import cn.zensaro.media.storage.JsonUtils;
import cn.zensaro.core.executor.ExecutorCleaner;
import com.google.gson.reflect.TypeToken;
import cn.jpush.im.android.api.content.CustomContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.MessageReceiptStatusChangeEvent;
import cn.jpush.im.android.api.exceptions.JMessageException;
import cn.jpush.im.android.api.model.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exposes only static members; the anonymous classes inside it each carry their own string table
 * and capture the arguments of the method that creates them.
 */
public final class MessageDao {
    /**
     * Holds 48 strings used by position as ContentValues keys, cursor column names, raw SQL
     * fragments and log tags or text, so the same index must mean the same thing in every method
     * that uses it.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the string table with a five-step XOR key.
        String[] strings = new String[48];
        // Each pass of the outer loop decodes whatever encoded holds at that moment and then
        // writes the result into strings[slot].
        String encoded = "";
        // Starting at -1 sends the first result to the default branch, which fills slot 0; steps 0
        // to 46 then fill slots 1 to 47 in order.
        int step = -1;
        int slot = 0;
        outer: while (true) {
            char[] chars = encoded.toCharArray();
            int length;
            int size = length = chars.length;
            int pos = 0;
            int pending;
            // A one-character source goes straight to the XOR step, while longer sources reach it
            // through the length check below, so either way each character is transformed exactly
            // once.
            if (size == 1) {
                pending = 1;
            } else {
                pending = 0;
            }
            while (true) {
                if (pending != 0) {
                    int next = pos;
                    while (true) {
                        // The key value depends only on the character's position modulo 5; for
                        // example, position 7 gives 7 % 5 = 2 and uses the third value in the
                        // chain.
                        char ch = chars[pos];
                        int keyIndex = next % 5;
                        chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 34 : 40 : 66 : 60 : 30));
                        next++;
                        // Because this inner loop is entered only while characters remain, length
                        // is non-zero here and the loop exits after one character, which hands
                        // control back to the length check.
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    // Moves past the character just transformed, so the next round either handles
                    // the following position or finds the array finished.
                    pos = next;
                    pending = 0;
                    continue;
                }
                // Only after every position has been processed is the array turned into an
                // interned String and stored.
                if (length <= pos) {
                    String decoded = new String(chars).intern();
                    // Each case stores the result in the current slot and moves step and slot
                    // forward by one, which keeps slot equal to step + 1 all the way through.
                    switch (step) {
                        case 0:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 1;
                            slot = 2;
                            continue outer;
                        case 1:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 2;
                            slot = 3;
                            continue outer;
                        case 2:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 3;
                            slot = 4;
                            continue outer;
                        case 3:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 4;
                            slot = 5;
                            continue outer;
                        case 4:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 5;
                            slot = 6;
                            continue outer;
                        case 5:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 6;
                            slot = 7;
                            continue outer;
                        case 6:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 7;
                            slot = 8;
                            continue outer;
                        case 7:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 8;
                            slot = 9;
                            continue outer;
                        case 8:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 9;
                            slot = 10;
                            continue outer;
                        case 9:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 10;
                            slot = 11;
                            continue outer;
                        case 10:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 11;
                            slot = 12;
                            continue outer;
                        case 11:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 12;
                            slot = 13;
                            continue outer;
                        case 12:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 13;
                            slot = 14;
                            continue outer;
                        case 13:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 14;
                            slot = 15;
                            continue outer;
                        case 14:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 15;
                            slot = 16;
                            continue outer;
                        case 15:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 16;
                            slot = 17;
                            continue outer;
                        case 16:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 17;
                            slot = 18;
                            continue outer;
                        // The order of assignments differs from the cases above, but the effect is
                        // the same: store, then advance to slot 19 and step 18.
                        case 17:
                            strings[slot] = decoded;
                            slot = 19;
                            encoded = "";
                            step = 18;
                            continue outer;
                        case 18:
                            strings[slot] = decoded;
                            slot = 20;
                            encoded = "";
                            step = 19;
                            continue outer;
                        case 19:
                            strings[slot] = decoded;
                            slot = 21;
                            encoded = "";
                            step = 20;
                            continue outer;
                        case 20:
                            strings[slot] = decoded;
                            slot = 22;
                            encoded = "";
                            step = 21;
                            continue outer;
                        case 21:
                            strings[slot] = decoded;
                            slot = 23;
                            encoded = "";
                            step = 22;
                            continue outer;
                        case 22:
                            strings[slot] = decoded;
                            slot = 24;
                            encoded = "";
                            step = 23;
                            continue outer;
                        case 23:
                            strings[slot] = decoded;
                            slot = 25;
                            encoded = "";
                            step = 24;
                            continue outer;
                        case 24:
                            strings[slot] = decoded;
                            slot = 26;
                            encoded = "";
                            step = 25;
                            continue outer;
                        case 25:
                            strings[slot] = decoded;
                            slot = 27;
                            encoded = "";
                            step = 26;
                            continue outer;
                        case 26:
                            strings[slot] = decoded;
                            slot = 28;
                            encoded = "";
                            step = 27;
                            continue outer;
                        case 27:
                            strings[slot] = decoded;
                            slot = 29;
                            encoded = "";
                            step = 28;
                            continue outer;
                        case 28:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 29;
                            slot = 30;
                            continue outer;
                        case 29:
                            strings[slot] = decoded;
                            slot = 31;
                            encoded = "";
                            step = 30;
                            continue outer;
                        case 30:
                            strings[slot] = decoded;
                            slot = 32;
                            encoded = "";
                            step = 31;
                            continue outer;
                        case 31:
                            strings[slot] = decoded;
                            slot = 33;
                            encoded = "";
                            step = 32;
                            continue outer;
                        case 32:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 33;
                            slot = 34;
                            continue outer;
                        case 33:
                            strings[slot] = decoded;
                            slot = 35;
                            encoded = "";
                            step = 34;
                            continue outer;
                        case 34:
                            strings[slot] = decoded;
                            slot = 36;
                            encoded = "";
                            step = 35;
                            continue outer;
                        case 35:
                            strings[slot] = decoded;
                            slot = 37;
                            encoded = "";
                            step = 36;
                            continue outer;
                        case 36:
                            strings[slot] = decoded;
                            slot = 38;
                            encoded = "";
                            step = 37;
                            continue outer;
                        case 37:
                            strings[slot] = decoded;
                            slot = 39;
                            encoded = "";
                            step = 38;
                            continue outer;
                        case 38:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 39;
                            slot = 40;
                            continue outer;
                        case 39:
                            strings[slot] = decoded;
                            slot = 41;
                            encoded = "";
                            step = 40;
                            continue outer;
                        case 40:
                            strings[slot] = decoded;
                            slot = 42;
                            encoded = "";
                            step = 41;
                            continue outer;
                        case 41:
                            strings[slot] = decoded;
                            slot = 43;
                            encoded = "";
                            step = 42;
                            continue outer;
                        case 42:
                            strings[slot] = decoded;
                            slot = 44;
                            encoded = "";
                            step = 43;
                            continue outer;
                        case 43:
                            strings[slot] = decoded;
                            slot = 45;
                            encoded = "";
                            step = 44;
                            continue outer;
                        case 44:
                            strings[slot] = decoded;
                            slot = 46;
                            encoded = "";
                            step = 45;
                            continue outer;
                        case 45:
                            strings[slot] = decoded;
                            slot = 47;
                            encoded = "";
                            step = 46;
                            continue outer;
                        case 46:
                            strings[slot] = decoded;
                            // STRINGS is published only here, after slot 47 is written, so no
                            // method can see a partly filled table.
                            STRINGS = strings;
                            break outer;
                        // Handles only the initial step of -1 and starts the sequence at slot 0.
                        default:
                            strings[slot] = decoded;
                            encoded = "";
                            step = 0;
                            slot = 1;
                            continue outer;
                    }
                }
                // Characters are still left, so the next round of the loop transforms the one at
                // pos.
                pending = 1;
            }
        }
    }

    /**
     * Returns the local row id and also writes it into the message; it returns 0 and leaves the
     * message untouched when the table check fails.
     */
    public static Long saveMessage(ConversationMessage message, String table) {
        ContentValues contentValues = toContentValues(message);
        boolean tableExists = hasTable(table);
        long id = 0L;
        if (tableExists) {
            int localId;
            // A server id of 0 skips the lookup and always inserts. A non-zero id whose lookup
            // returns 0 means no stored row, so the code also inserts; otherwise the existing
            // local id is reused and nothing is written.
            if (0L != message.getServerMessageId().longValue() && (localId = getLocalId(message.getServerMessageId().longValue(), table)) != 0) {
                id = localId;
            } else {
                // The conflict mode is passed to DbTransactions, which decides what a conflicting
                // row produces as the returned id.
                id = DbTransactions.insert(table, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // The long row id is narrowed to int here, so ids above Integer.MAX_VALUE would wrap.
            message.setId((int) id);
        } else {
            Logger.warn(STRINGS[16], STRINGS[24]);
        }
        return id;
    }

    /**
     * Builds a one-condition where clause from the column at STRINGS[17] and binds localId as a
     * string argument; returns the DbTransactions result, or false when the table is missing.
     */
    public static Boolean deleteMessage(int localId, String table) {
        if (hasTable(table)) {
            return DbTransactions.delete(table, CryptoUtil.joinWithDelimiter(new String[]{STRINGS[17]}), new String[]{String.valueOf(localId)});
        }
        Logger.warn(STRINGS[16], STRINGS[18]);
        return false;
    }

    /**
     * Synchronous update keyed on the column at STRINGS[17]; updateCreateTime,
     * updateServerMessageId, updateStatusOnly and updateContentAndType all funnel through it.
     */
    private static Boolean updateByLocalId(String table, int localId, ContentValues contentValues) {
        if (hasTable(table)) {
            return DbTransactions.update(table, contentValues, CryptoUtil.joinWithDelimiter(new String[]{STRINGS[17]}), new String[]{String.valueOf(localId)});
        }
        Logger.warn(STRINGS[16], STRINGS[19]);
        return false;
    }

    /**
     * Same shape as updateByLocalId, but it matches on the column at STRINGS[5], which holds the
     * server message id written by toContentValues.
     */
    private static Boolean updateByServerId(String table, long serverMessageId, ContentValues contentValues) {
        if (hasTable(table)) {
            return DbTransactions.update(table, contentValues, CryptoUtil.joinWithDelimiter(new String[]{STRINGS[5]}), new String[]{String.valueOf(serverMessageId)});
        }
        Logger.warn(STRINGS[16], STRINGS[19]);
        return false;
    }

    /**
     * Asynchronous counterpart of hasTable. A null or empty name completes at once with false and
     * runs no query; otherwise the query's cursor is passed through hasRows inside the
     * continuation.
     */
    private static Task<Boolean> hasTableAsync(String table) {
        if (TextUtils.isEmpty(table)) {
            return Task.forResult(Boolean.valueOf(false));
        }
        // The table name is concatenated into the SQL text rather than bound as an argument, so it
        // has to be a literal identifier the query can accept.
        return DbTransactions.rawQueryAsync(new StringBuilder(STRINGS[0]).append(table).append("").toString(), null)
                .continueWith(new Continuation() {
            @Override
            public final Object then(Task result) throws Exception {
                return MessageDao.hasRows((Cursor) result.getResult());
            }
        });
    }

    /**
     * Returns true only for a non-null cursor with at least one row, and closes every non-null
     * cursor it receives, so callers must not use the cursor afterwards.
     */
    private static boolean hasRows(Cursor cursor) {
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Reads the column at STRINGS[3] from the first row whose server id matches. It returns 0 when
     * the table is missing, the cursor is null or no row matches, and it closes the cursor on both
     * the normal and the exception path.
     */
    private static long getUnreceiptMtime(long serverMessageId, String table) {
        boolean tableExists = hasTable(table);
        long unreceiptMtime = 0L;
        if (tableExists) {
            Cursor cursor = DbTransactions.query(table, new String[]{STRINGS[3]}, CryptoUtil.joinWithDelimiter(new String[]{STRINGS[5]}), new String[]{String.valueOf(serverMessageId)}, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    if (cursor.moveToNext()) {
                        // moveToNext on a fresh cursor positions it at the first row, so only that
                        // row's value is read even if several rows share the server id.
                        unreceiptMtime = cursor.getLong(cursor.getColumnIndex(STRINGS[3]));
                    }
                } catch (Throwable e) {
                    cursor.close();
                    throw e;
                }
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        }
        // Logs on every path, including the 0 fallback.
        Logger.debug(STRINGS[16], new StringBuilder(STRINGS[46]).append(serverMessageId).append(STRINGS[45]).append(unreceiptMtime).toString());
        return unreceiptMtime;
    }

    /**
     * Synchronous single-column update of the value read back as createTime in buildMessage.
     */
    public static boolean updateCreateTime(String table, int localId, long createTime) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(STRINGS[13], Long.valueOf(createTime));
        return updateByLocalId(table, localId, contentValues);
    }

    /**
     * Writes the column that getLocalId and updateByServerId later match on, so a message saved
     * before its server id was known can be found by that id afterwards.
     */
    public static boolean updateServerMessageId(String table, int localId, Long serverMessageId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(STRINGS[5], serverMessageId);
        return updateByLocalId(table, localId, contentValues);
    }

    /**
     * Runs the whole batch inside one DbTransactions transaction and reports success through the
     * returned Task.
     */
    public static Task<Boolean> saveMessages(long uid, Collection<ConversationMessage> messages, String table) {
        return DbTransactions.runInTransaction(new DbTransactions.TransactionTask() {
            // Separate 4-entry table, decoded by the same scheme with different key values;
            // STRINGS[0] to [3] here are not the outer class's entries.
            private static final String[] STRINGS;

            static {
                String[] strings = new String[4];
                String encoded = "";
                int step = -1;
                int slot = 0;
                outer: while (true) {
                    char[] chars = encoded.toCharArray();
                    int length;
                    int size = length = chars.length;
                    int pos = 0;
                    int pending;
                    if (size == 1) {
                        pending = 1;
                    } else {
                        pending = 0;
                    }
                    while (true) {
                        if (pending != 0) {
                            int next = pos;
                            while (true) {
                                char ch = chars[pos];
                                int keyIndex = next % 5;
                                chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 26 : 22 : 57 : 103 : 12));
                                next++;
                                if (length != 0) {
                                    break;
                                }
                                pos = length;
                            }
                            pos = next;
                            pending = 0;
                            continue;
                        }
                        if (length <= pos) {
                            String decoded = new String(chars).intern();
                            // Step -1 fills slot 0, step 0 fills slot 1, step 1 fills slot 2, and
                            // step 2 fills slot 3 and publishes the table; the break returns to
                            // the outer loop for the next source.
                            if (step != 0) {
                                if (step != 1) {
                                    if (step == 2) {
                                        strings[slot] = decoded;
                                        STRINGS = strings;
                                        break outer;
                                    }
                                    strings[slot] = decoded;
                                    encoded = "";
                                    step = 0;
                                    slot = 1;
                                } else {
                                    strings[slot] = decoded;
                                    encoded = "";
                                    step = 2;
                                    slot = 3;
                                }
                            } else {
                                strings[slot] = decoded;
                                encoded = "";
                                step = 1;
                                slot = 2;
                            }
                            break;
                        }
                        pending = 1;
                    }
                }
            }

            @Override
            public final Object execInTransaction(ExecutorCleaner executorCleaner) throws JMessageException {
                Boolean saved = false;
                if (MessageDao.hasTable(table)) {
                    // uid is captured when saveMessages is called but compared when the
                    // transaction runs, so a session that switched users in between writes nothing
                    // and yields false.
                    if (uid != UserSession.getUserId()) {
                        Logger.error(STRINGS[1], STRINGS[0]);
                    } else {
                        for (ConversationMessage message : messages) {
                            ContentValues contentValues = MessageDao.toContentValues(message);
                            // Looks up by server id for every message, so a message already stored
                            // keeps its row and is not inserted again.
                            int localId = MessageDao.getLocalId(message.getServerMessageId().longValue(), table);
                            long id = localId;
                            if (localId == 0) {
                                id = DbTransactions.insert(table, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                                // A non-positive insert id is treated as a failure and thrown;
                                // messages handled earlier in the loop have already had their ids
                                // set on the objects.
                                if (id <= 0L) {
                                    throw new JMessageException(STRINGS[2]);
                                }
                            }
                            message.setId((int) id);
                        }
                        // Set only after every message has been processed, so an empty collection
                        // still yields true while a missing table or a user mismatch yields false.
                        saved = true;
                    }
                } else {
                    Logger.warn(STRINGS[1], STRINGS[3]);
                }
                return saved;
            }
        });
    }

    /**
     * Asynchronous: the content is serialized with toJson now, and the row is updated once the
     * table check completes.
     */
    public static Task<Boolean> updateContent(String table, int localId, MessageContent messageContent) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(STRINGS[7], messageContent.toJson());
        return updateRecord(table, localId, contentValues);
    }

    /**
     * Chains the asynchronous table check into an asynchronous update keyed on local id. Because
     * continueWithTask is used, the returned Task finishes with the update's own result instead of
     * the check's.
     */
    private static Task<Boolean> updateRecord(String table, int localId, ContentValues contentValues) {
        return hasTableAsync(table).continueWithTask(new Continuation() {
            // Own 3-entry table: step -1 fills slot 0, step 0 fills slot 1, and step 1 fills slot
            // 2 and publishes.
            private static final String[] STRINGS;

            static {
                String[] strings = new String[3];
                String encoded = "";
                int step = -1;
                int slot = 0;
                outer: while (true) {
                    char[] chars = encoded.toCharArray();
                    int length;
                    int size = length = chars.length;
                    int pos = 0;
                    int pending;
                    if (size == 1) {
                        pending = 1;
                    } else {
                        pending = 0;
                    }
                    while (true) {
                        if (pending != 0) {
                            int next = pos;
                            while (true) {
                                char ch = chars[pos];
                                int keyIndex = next % 5;
                                chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 41 : 12 : 11 : 92 : 82));
                                next++;
                                if (length != 0) {
                                    break;
                                }
                                pos = length;
                            }
                            pos = next;
                            pending = 0;
                            continue;
                        }
                        if (length <= pos) {
                            String decoded = new String(chars).intern();
                            if (step != 0) {
                                if (step == 1) {
                                    strings[slot] = decoded;
                                    STRINGS = strings;
                                    break outer;
                                }
                                strings[slot] = decoded;
                                encoded = "";
                                step = 0;
                                slot = 1;
                            } else {
                                strings[slot] = decoded;
                                encoded = "";
                                step = 1;
                                slot = 2;
                            }
                            break;
                        }
                        pending = 1;
                    }
                }
            }

            @Override
            public final Object then(Task result) throws Exception {
                // When the check fails, it logs and returns an already completed false Task, so
                // callers always receive a Task and never null.
                if ((Boolean) result.getResult()) {
                    return DbTransactions.updateAsync(table, contentValues, CryptoUtil.joinWithDelimiter(new String[]{STRINGS[2]}), new String[]{String.valueOf(localId)});
                }
                Logger.warn(STRINGS[1], STRINGS[0]);
                return Task.forResult(Boolean.valueOf(false));
            }
        });
    }

    /**
     * Asynchronous status write; updateStatusOnly writes the same column synchronously. Both store
     * the enum's toString, which buildMessage reads back with MessageStatus.valueOf.
     */
    public static Task<Boolean> updateStatus(String table, int localId, MessageStatus messageStatus) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(STRINGS[15], messageStatus.toString());
        return updateRecord(table, localId, contentValues);
    }

    /**
     * Within one transaction, compares each incoming receipt with the stored unreceipt count and
     * returns metadata only for the messages whose stored count went down.
     */
    public static Task<List<MessageReceiptStatusChangeEvent.MessageReceiptMeta>> updateReceiptStatus(String table,
            Collection<ReceiptInfo> receipts) {
        return DbTransactions.runInTransaction(new DbTransactions.TransactionTask() {
            // Own 7-entry table: step -1 fills slot 0, steps 0 to 4 fill slots 1 to 5, and step 5
            // fills slot 6 and publishes.
            private static final String[] STRINGS;

            static {
                String[] strings = new String[7];
                String encoded = "";
                int step = -1;
                int slot = 0;
                outer: while (true) {
                    char[] chars = encoded.toCharArray();
                    int length;
                    int size = length = chars.length;
                    int pos = 0;
                    int pending;
                    if (size == 1) {
                        pending = 1;
                    } else {
                        pending = 0;
                    }
                    while (true) {
                        if (pending != 0) {
                            int next = pos;
                            while (true) {
                                char ch = chars[pos];
                                int keyIndex = next % 5;
                                chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 58 : 31 : 114 : 116 : 84));
                                next++;
                                if (length != 0) {
                                    break;
                                }
                                pos = length;
                            }
                            pos = next;
                            pending = 0;
                            continue;
                        }
                        if (length <= pos) {
                            String decoded = new String(chars).intern();
                            if (step != 0) {
                                if (step != 1) {
                                    if (step != 2) {
                                        if (step != 3) {
                                            if (step != 4) {
                                                if (step == 5) {
                                                    strings[slot] = decoded;
                                                    STRINGS = strings;
                                                    break outer;
                                                }
                                                strings[slot] = decoded;
                                                encoded = "";
                                                step = 0;
                                                slot = 1;
                                            } else {
                                                strings[slot] = decoded;
                                                slot = 6;
                                                encoded = "";
                                                step = 5;
                                            }
                                        } else {
                                            strings[slot] = decoded;
                                            encoded = "";
                                            step = 4;
                                            slot = 5;
                                        }
                                    } else {
                                        strings[slot] = decoded;
                                        encoded = "";
                                        step = 3;
                                        slot = 4;
                                    }
                                } else {
                                    strings[slot] = decoded;
                                    encoded = "";
                                    step = 2;
                                    slot = 3;
                                }
                            } else {
                                strings[slot] = decoded;
                                encoded = "";
                                step = 1;
                                slot = 2;
                            }
                            break;
                        }
                        pending = 1;
                    }
                }
            }

            @Override
            public final Object execInTransaction(ExecutorCleaner executorCleaner) throws JMessageException {
                // Seeds every receipt id with 0, so an id with no stored row keeps 0 and no
                // non-negative incoming count passes the check below. Duplicate ids share a single
                // entry.
                Map unreceiptCounts = new HashMap<>();
                for (ReceiptInfo receiptInfo : receipts) {
                    unreceiptCounts.put(receiptInfo.getMsgId(), 0);
                }
                // Fills the map in place; keys come back as Long from cursor.getLong, which
                // matches the autoboxed msgId keys seeded above.
                MessageDao.queryUnreceiptCounts(unreceiptCounts, table);
                List receiptMetas = new ArrayList<>();
                // A single ContentValues is reused across iterations; every update puts the same
                // two keys, so each write replaces the previous values instead of carrying stale
                // ones over.
                ContentValues contentValues = new ContentValues();
                for (ReceiptInfo receiptInfo : receipts) {
                    Logger.debug(STRINGS[1],
                            new StringBuilder(STRINGS[4]).append(receiptInfo.getMsgId()).append(STRINGS[3]).append(receiptInfo.getUnreceiptMtime()).append(STRINGS[0])
                            .append(receiptInfo.getUnreceiptCnt()).append(STRINGS[6]).append(unreceiptCounts.get(Long.valueOf(receiptInfo.getMsgId()))).toString());
                    // Updates only when the incoming count is strictly lower. For example, stored
                    // 5 with incoming 3 writes and reports, while incoming 5 or 6 is skipped, so
                    // repeated or out-of-order receipts cannot raise a count.
                    if (receiptInfo.getUnreceiptCnt() < ((Integer) unreceiptCounts.get(receiptInfo.getMsgId())).intValue()) {
                        contentValues.put(STRINGS[5], Integer.valueOf(receiptInfo.getUnreceiptCnt()));
                        contentValues.put(STRINGS[2], Long.valueOf(receiptInfo.getUnreceiptMtime()));
                        MessageDao.updateByServerId(table, receiptInfo.getMsgId(), contentValues);
                        // Each duplicate receipt is compared against the same stored count, so
                        // each one that passes adds its own entry here.
                        receiptMetas.add(new MessageReceiptStatusChangeEvent.MessageReceiptMeta(receiptInfo.getMsgId(), receiptInfo.getUnreceiptCnt(), receiptInfo.getUnreceiptMtime()));
                    }
                }
                // Holds only the receipts that changed a row; an empty list means nothing was
                // written.
                return receiptMetas;
            }
        });
    }

    // Replaces each map value with the stored unreceipt count of the message with that server id.
    private static void queryUnreceiptCounts(Map unreceiptCounts, String table) {
        Logger.debug(STRINGS[16], new StringBuilder(STRINGS[32]).append(table).append(STRINGS[31]).append(unreceiptCounts).toString());
        // An empty map returns before any table check or query, so the map stays as it was.
        if (unreceiptCounts.isEmpty()) {
            return;
        }
        if (hasTable(table)) {
            // The where clause comes from CryptoUtil.joinIds over the map's key set, with no bound
            // arguments, so all ids are matched in one query.
            Cursor cursor = DbTransactions.query(table, new String[]{}, CryptoUtil.joinIds(STRINGS[5], unreceiptCounts.keySet()), null, null,
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    while (cursor.moveToNext()) {
                        // Overwrites the seeded 0 for every id found and leaves ids with no row at
                        // 0; the caller's map is the output.
                        unreceiptCounts.put(cursor.getLong(cursor.getColumnIndex(STRINGS[5])),
                                cursor.getInt(cursor.getColumnIndex(STRINGS[1])));
                    }
                } catch (Throwable e) {
                    cursor.close();
                    throw e;
                }
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        }
        Logger.debug(STRINGS[16], new StringBuilder(STRINGS[30]).append(unreceiptCounts).toString());
    }

    /**
     * Writes the count and time only for a strictly newer time. For example, with a stored time of
     * 2000, an incoming 2000 returns false and 2001 triggers the update; a missing row reads as 0,
     * so any positive time attempts the update.
     */
    public static boolean updateUnreceiptIfNewer(String table, long serverMessageId, int unreceiptCnt, long unreceiptMtime) {
        if (unreceiptMtime > getUnreceiptMtime(serverMessageId, table)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(STRINGS[1], Integer.valueOf(unreceiptCnt));
            contentValues.put(STRINGS[3], Long.valueOf(unreceiptMtime));
            return updateByServerId(table, serverMessageId, contentValues);
        }
        return false;
    }

    public static boolean updateStatusOnly(String table, int localId, MessageStatus messageStatus) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(STRINGS[15], messageStatus.toString());
        return updateByLocalId(table, localId, contentValues);
    }

    /**
     * Writes content and type together. buildMessage reads the type back with ContentType.valueOf
     * and turns text it cannot parse into unknown, so the stored text must match an enum constant
     * name.
     */
    public static boolean updateContentAndType(String table, int localId, MessageContent messageContent) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(STRINGS[7], messageContent.toJson());
        contentValues.put(STRINGS[10], String.valueOf(messageContent.getContentType()));
        return updateByLocalId(table, localId, contentValues);
    }

    /**
     * Passes no where clause and no arguments; the table itself stays, and the result is false
     * when the table check fails.
     */
    public static Boolean clearMessages(String table) {
        boolean result;
        if (hasTable(table)) {
            result = DbTransactions.delete(table, null, null);
        } else {
            Logger.warn(STRINGS[16], STRINGS[44]);
            result = false;
        }
        return result;
    }

    /**
     * Runs a raw statement built from STRINGS[43] and the table name through execSQL; it returns
     * nothing, so callers cannot observe success or failure.
     */
    public static void deleteMessages(String table) {
        if (hasTable(table)) {
            DbTransactions.execSQL(new StringBuilder(STRINGS[43]).append(table).toString());
            return;
        }
        Logger.warn(STRINGS[16], STRINGS[42]);
    }

    /**
     * Appends every row, ordered by the STRINGS[33] fragment, to the caller's list and returns
     * that same list, or the list unchanged when the table is missing.
     */
    public static <T extends Message> List<T> loadMessages(ArrayList<T> list, Object target, ConversationType conversationType, String table) {
        if (hasTable(table)) {
            return appendMessages(DbTransactions.query(table, null, null, null, STRINGS[33], null), list, table, target, conversationType);
        }
        Logger.warn(STRINGS[16], STRINGS[41]);
        return list;
    }

    /**
     * Differs from loadOlderMessages only in the ordering fragment STRINGS[47] handed to
     * queryMessages.
     */
    public static <T extends Message> List<T> loadMessagesPage(ArrayList<T> list, int offset, int limit, Object target, ConversationType conversationType, String table) throws SQLiteException {
        return queryMessages(list, STRINGS[47], offset, limit, target, conversationType, table);
    }

    /**
     * Builds raw SQL from fragments, table name, order, limit and offset. For example, limit 10
     * and offset 20 place 10 after STRINGS[39] and 20 after STRINGS[38], and the numbers are
     * appended as text rather than bound.
     */
    private static <T extends Message> List<T> queryMessages(ArrayList<T> list, String order, int offset, int limit, Object target, ConversationType conversationType, String table) {
        if (hasTable(table)) {
            return appendMessages(DbTransactions.rawQuery(new StringBuilder(STRINGS[37]).append(table).append(STRINGS[35]).append(order).append(STRINGS[39]).append(limit)
                    .append(STRINGS[38]).append(offset).toString(), null), list, table, target, conversationType);
        }
        Logger.warn(STRINGS[16], STRINGS[36]);
        return list;
    }

    /**
     * Uses the ordering fragment STRINGS[40]; paging follows the same offset and limit rules as
     * loadMessagesPage.
     */
    public static <T extends Message> List<T> loadOlderMessages(ArrayList<T> list, int offset, int limit, Object target, ConversationType conversationType, String table) throws SQLiteException {
        return queryMessages(list, STRINGS[40], offset, limit, target, conversationType, table);
    }

    /**
     * Queries with the ordering STRINGS[21] and reads only the first row; it returns null when the
     * table is missing, the cursor is null, there are no rows, or the row cannot be rebuilt.
     */
    public static ConversationMessage getLatestMessage(Object target, ConversationType conversationType, String table) {
        if (hasTable(table)) {
            return readOneMessage(DbTransactions.query(table, null, null, null, STRINGS[21], ""), table, target, conversationType);
        }
        Logger.warn(STRINGS[16], STRINGS[20]);
        return null;
    }

    /**
     * Matches on the column at STRINGS[17] and rebuilds the first matching row only.
     */
    public static ConversationMessage getMessageById(int localId, Object target, ConversationType conversationType, String table) {
        if (hasTable(table)) {
            return readFirstMessage(DbTransactions.query(table, null, CryptoUtil.joinWithDelimiter(new String[]{STRINGS[17]}), new String[]{String.valueOf(localId)}, STRINGS[33], null), table, target, conversationType);
        }
        Logger.warn(STRINGS[16], STRINGS[34]);
        return null;
    }

    /**
     * Matches on the server id column STRINGS[5]; if several rows share the id, the ordering
     * STRINGS[33] decides which one comes first.
     */
    public static ConversationMessage getMessageByServerId(long serverMessageId, Object target, ConversationType conversationType, String table) {
        if (hasTable(table)) {
            return readFirstMessage(DbTransactions.query(table, null, CryptoUtil.joinWithDelimiter(new String[]{STRINGS[5]}), new String[]{String.valueOf(serverMessageId)}, STRINGS[33], null), table, target, conversationType);
        }
        Logger.warn(STRINGS[16], STRINGS[34]);
        return null;
    }

    /**
     * Collects the server id column from a raw query that appends count to the SQL text. It
     * returns an empty list when the table is missing or there are no rows, and it logs the result
     * on every path.
     */
    public static List<Long> getMessageIds(int count, String table) {
        List<Long> ids = new ArrayList<>();
        if (hasTable(table)) {
            Cursor cursor = DbTransactions.rawQuery(new StringBuilder(STRINGS[26]).append(table).append(STRINGS[28]).append(count).toString(), null);
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    while (cursor.moveToNext()) {
                        ids.add(Long.valueOf(cursor.getLong(cursor.getColumnIndex(STRINGS[5]))));
                    }
                } catch (Throwable e) {
                    cursor.close();
                    throw e;
                }
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        }
        Logger.debug(STRINGS[16], new StringBuilder(STRINGS[27]).append(count).append(STRINGS[29]).append(table).append(STRINGS[25]).append(ids).toString());
        return ids;
    }

    /**
     * Adds one entry per row, including null when a row cannot be rebuilt, and closes the cursor
     * on both the success and the exception path. A null cursor returns the list as it was.
     */
    private static <T extends Message> List<T> appendMessages(Cursor cursor, List<T> list, String table, Object target, ConversationType conversationType) {
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    ((List) list).add(bindMessage(table, cursor, target, conversationType));
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        } else if (cursor == null) {
            return list;
        }
        cursor.close();
        return list;
    }

    /**
     * Moves to the first row and rebuilds just that row; the cursor is closed on every non-null
     * path, including when there are no rows.
     */
    private static ConversationMessage readOneMessage(Cursor cursor, String table, Object target, ConversationType conversationType) {
        ConversationMessage message = null;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToFirst()) {
                    message = bindMessage(table, cursor, target, conversationType);
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        } else if (cursor == null) {
            return message;
        }
        cursor.close();
        return message;
    }

    /**
     * Same logic as readOneMessage; the lookups by local id and by server id use this one.
     */
    private static ConversationMessage readFirstMessage(Cursor cursor, String table, Object target, ConversationType conversationType) {
        ConversationMessage message = null;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToFirst()) {
                    message = bindMessage(table, cursor, target, conversationType);
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        } else if (cursor == null) {
            return message;
        }
        cursor.close();
        return message;
    }

    /**
     * The target and conversation type come from the caller, not from the row, so the same row
     * loaded through different callers carries whatever the caller passed.
     */
    private static ConversationMessage bindMessage(String table, Cursor cursor, Object target, ConversationType conversationType) {
        ConversationMessage message = buildMessage(table, cursor);
        if (message == null) {
            return null;
        }
        message.setTargetInfo(target);
        message.setTargetType(conversationType);
        return message;
    }

    /**
     * Rebuilds one message from the current cursor row. A row whose stored type parses goes
     * straight to ConversationMessage plus content JSON; an unknown type is reparsed by
     * MessageFactory from the column that toContentValues fills from originJson. The fields common
     * to both paths are then copied, and writes that repair the row may be queued.
     */
    private static ConversationMessage buildMessage(String table, Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        String contentTypeName = cursor.getString(cursor.getColumnIndex(STRINGS[10]));
        long createTime = cursor.getLong(cursor.getColumnIndex(STRINGS[13]));
        long serverMessageId = cursor.getLong(cursor.getColumnIndex(STRINGS[5]));
        int localId = cursor.getInt(cursor.getColumnIndex(STRINGS[17]));
        ContentType parsedContentType;
        try {
            // valueOf throws for text that is not a constant name, and that case is mapped to
            // unknown so the row still loads through the reparse path.
            parsedContentType = ContentType.valueOf(contentTypeName);
        } catch (IllegalArgumentException e) {
            parsedContentType = ContentType.unknown;
        }
        ConversationMessage message;
        if (parsedContentType == ContentType.unknown) {
            Logger.info(STRINGS[16], STRINGS[22]);
            // This path passes fixed zeros, null and false to the factory for the arguments the
            // row does not supply; the factory may return null, which skips all the steps below.
            message = MessageFactory.parseMessage(cursor.getString(cursor.getColumnIndex(STRINGS[12])),
                    MessageDirect.valueOf(cursor.getString(cursor.getColumnIndex(STRINGS[14]))), createTime, serverMessageId, 0, 0L, null, false);
        } else {
            message = new ConversationMessage();
            message.setContent(MessageContent.fromJson(cursor.getString(cursor.getColumnIndex(STRINGS[7])), parsedContentType));
            message.setContentType(parsedContentType);
            message.setContentTypeName(contentTypeName);
            message.setCreateTime(createTime);
            message.setServerMessageId(Long.valueOf(serverMessageId));
        }
        if (message != null) {
            // Marked as persisted before the row fields are copied in, since the object came from
            // storage rather than from a send.
            message.markPersisted();
            message.setId(localId);
            message.setFromName(cursor.getString(cursor.getColumnIndex(STRINGS[8])));
            message.setFromID(cursor.getString(cursor.getColumnIndex(STRINGS[2])));
            message.setDirect(MessageDirect.valueOf(cursor.getString(cursor.getColumnIndex(STRINGS[14]))));
            message.setStatus(MessageStatus.valueOf(cursor.getString(cursor.getColumnIndex(STRINGS[15]))));
            message.setReceiveFlag(Integer.valueOf(cursor.getInt(cursor.getColumnIndex(STRINGS[6]))));
            message.setHaveRead(cursor.getInt(cursor.getColumnIndex(STRINGS[9])));
            message.setUnreceiptCnt(cursor.getInt(cursor.getColumnIndex(STRINGS[1])));
            message.setUnreceiptMtime(cursor.getLong(cursor.getColumnIndex(STRINGS[3])));
            // The at-list is stored as JSON by toContentValues; the TypeToken tells JsonUtils to
            // decode it as List<Long> and not as a raw list.
            message.setAtList(JsonUtils.fromJsonType(cursor.getString(cursor.getColumnIndex(STRINGS[11])), new TypeToken<List<Long>>() {
            }));
            String fromAppKey = cursor.getString(cursor.getColumnIndex(STRINGS[4]));
            // A null or empty stored app key is replaced in memory by the configured key, and the
            // row is then updated asynchronously so later loads read the key directly.
            if (TextUtils.isEmpty(fromAppKey)) {
                message.setFromAppKey(AppConfig.getAppKey());
                int id = message.getId();
                // If the SDK init check fails, the in-memory key is still set but the row is not
                // updated, so the backfill runs again on the next load.
                if (!CallbackDispatcher.checkSdkInit(STRINGS[23])) {
                    Task.forResult(Boolean.valueOf(false));
                } else {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(STRINGS[4], AppConfig.getAppKey());
                    // Same check-then-update chain as updateRecord, but keyed on the captured
                    // local id and written with this continuation's own string table.
                    hasTableAsync(table).continueWithTask(new Continuation() {
                        // Own 3-entry table: step -1 fills slot 0, step 0 fills slot 1, and step 1
                        // fills slot 2 and publishes.
                        private static final String[] STRINGS;

                        static {
                            String[] strings = new String[3];
                            String encoded = "";
                            int step = -1;
                            int slot = 0;
                            outer: while (true) {
                                char[] chars = encoded.toCharArray();
                                int length;
                                int size = length = chars.length;
                                int pos = 0;
                                int pending;
                                if (size == 1) {
                                    pending = 1;
                                } else {
                                    pending = 0;
                                }
                                while (true) {
                                    if (pending != 0) {
                                        int next = pos;
                                        while (true) {
                                            char ch = chars[pos];
                                            int keyIndex = next % 5;
                                            chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 5 : 121 : 27 : 35 : 1));
                                            next++;
                                            if (length != 0) {
                                                break;
                                            }
                                            pos = length;
                                        }
                                        pos = next;
                                        pending = 0;
                                        continue;
                                    }
                                    if (length <= pos) {
                                        String decoded = new String(chars).intern();
                                        if (step != 0) {
                                            if (step == 1) {
                                                strings[slot] = decoded;
                                                STRINGS = strings;
                                                break outer;
                                            }
                                            strings[slot] = decoded;
                                            encoded = "";
                                            step = 0;
                                            slot = 1;
                                        } else {
                                            strings[slot] = decoded;
                                            encoded = "";
                                            step = 1;
                                            slot = 2;
                                        }
                                        break;
                                    }
                                    pending = 1;
                                }
                            }
                        }

                        @Override
                        public final Object then(Task result) throws Exception {
                            if ((Boolean) result.getResult()) {
                                return DbTransactions.updateAsync(table, contentValues, CryptoUtil.joinWithDelimiter(new String[]{STRINGS[0]}),
                                        new String[]{String.valueOf(id)});
                            }
                            Logger.warn(STRINGS[1], STRINGS[2]);
                            return Task.forResult(Boolean.valueOf(false));
                        }
                    });
                }
            } else {
                message.setFromAppKey(fromAppKey);
            }
            // Runs only when the stored type was unknown and the reparse found a real one; for
            // example, a row stored as unknown that reparses to text gets both its type and its
            // content rewritten, so the next load takes the direct path.
            if (parsedContentType == ContentType.unknown && message.getContentType() != ContentType.unknown) {
                int id = message.getId();
                ContentType contentType = message.getContentType();
                ContentValues contentValues = new ContentValues();
                contentValues.put(STRINGS[10], contentType.toString());
                // Both writes are asynchronous and their Tasks are not awaited, so the message
                // returned here does not depend on whether they succeed.
                updateRecord(table, id, contentValues);
                updateContent(table, message.getId(), message.getContent());
            }
        }
        return message;
    }

    /**
     * Performs no table check of its own, so callers check first. It returns 0 for a null cursor
     * or no match, and callers treat 0 as "not stored"; only the first matching row is read.
     */
    private static int getLocalId(long serverMessageId, String table) {
        int localId = 0;
        Cursor cursor = DbTransactions.query(table, new String[]{STRINGS[17]}, CryptoUtil.joinWithDelimiter(new String[]{STRINGS[5]}), new String[]{String.valueOf(serverMessageId)}, null,
                null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
            localId = cursor.getInt(cursor.getColumnIndex(STRINGS[17]));
        } else if (cursor == null) {
            return localId;
        }
        cursor.close();
        return localId;
    }

    /**
     * Produces the full column set written on insert; buildMessage reads each of these keys back,
     * so adding a column means changing both methods.
     */
    private static ContentValues toContentValues(ConversationMessage message) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(STRINGS[8], message.getFromName());
        contentValues.put(STRINGS[2], message.getFromID());
        contentValues.put(STRINGS[14], message.getDirect().toString());
        contentValues.put(STRINGS[11], JsonUtils.toJson(message.getAtList()));
        // Custom content is cast to CustomContent before toJson; other types serialize through
        // MessageContent directly.
        contentValues.put(STRINGS[7], (ContentType.custom == message.getContentType() ? (CustomContent) message.getContent() : message.getContent()).toJson());
        contentValues.put(STRINGS[10], message.getContentType().toString());
        contentValues.put(STRINGS[15], message.getStatus().toString());
        contentValues.put(STRINGS[13], Long.valueOf(message.getCreateTime()));
        contentValues.put(STRINGS[4], message.getFromAppKey());
        contentValues.put(STRINGS[5], message.getServerMessageId());
        contentValues.put(STRINGS[12], message.originJson);
        // The receive flag is unboxed here and the read flag is stored as 1 or 0, matching the
        // getInt reads in buildMessage.
        contentValues.put(STRINGS[6], Integer.valueOf(message.getReceiveFlag().intValue()));
        contentValues.put(STRINGS[9], Integer.valueOf(message.haveRead() ? 1 : 0));
        contentValues.put(STRINGS[1], Integer.valueOf(message.getUnreceiptCnt()));
        contentValues.put(STRINGS[3], Long.valueOf(message.getUnreceiptMtime()));
        return contentValues;
    }

    /**
     * Synchronous form of hasTableAsync. A null or empty name returns false without a query;
     * otherwise the result is whether the raw query built from STRINGS[0] and the name returns any
     * row, with the cursor closed by hasRows.
     */
    private static Boolean hasTable(String table) {
        if (TextUtils.isEmpty(table)) {
            return false;
        }
        return hasRows(DbTransactions.rawQuery(new StringBuilder(STRINGS[0]).append(table).append("").toString(), null));
    }
}

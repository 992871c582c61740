/*
 * Routes a sync batch to a handler chosen by a sync type taken from the payload or, when there is
 * no payload, from the first record's version. Type 200 gets a ContactSyncHandler and 201 a
 * ListSyncHandler, each started at once; finishSync later passes the callback to that handler.
 */
package cn.zensaro.biz.contactsync;

import cn.zensaro.biz.dispatch.sync.contactsync.handler.ContactSyncHandler;
import cn.zensaro.biz.dispatch.sync.contactsync.handler.ListSyncHandler;
import cn.zensaro.biz.dispatch.sync.contactsync.handler.SyncHandler;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.log.Logger;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

public class SyncDispatcher extends BaseOfflineHandler {
    private SyncHandler syncHandler = null;

    @Override
    protected final void processSyncPayload(String payload, List<ContactRecord> records, int maxSequence) {
        // Stays 0 when neither source gives a type or parsing fails, which lands in the warning
        // branch below.
        int syncType = 0;

        try {
            if (payload != null) {
                String[] split = payload.split("");
                syncType = Integer.parseInt(split[1]);
            } else if (records != null && !records.isEmpty()) {
                // The version is a long narrowed to int before it is matched against 200 and 201.
                syncType = (int) records.get(0).getVersion();
            }
        } catch (NumberFormatException e) {
            Logger.error(logTag, lookupStrings[0]);
        }

        switch (syncType) {
            case 200:
                this.syncHandler = new ContactSyncHandler(records);
                break;
            case 201:
                this.syncHandler = new ListSyncHandler(records);
                break;
            default:
                Logger.warn(logTag, lookupStrings[1] + syncType);

        }
        // A handler is started only when the switch chose one.
        if (this.syncHandler != null) {
            this.syncHandler.start();
        }
    }

    @Override
    protected final void finishSync(List<ContactRecord> records, BasicCallback callback) {
        // Nothing is done here unless processSyncPayload chose a handler.
        if (this.syncHandler != null) {
            this.syncHandler.finish(callback);
        }
    }

    /**
     * Inclusive range matching the two switch cases, 200 and 201.
     */
    static boolean isHandledType(int type) {
        return (200 <= type && type <= 201);
    }

    // 字符串在运行时解码
    private static final String[] lookupStrings = decodeAll(new String[]{"", ""});

    private static final String logTag = SyncDispatcher.class.getSimpleName();

    /**
     * Same XOR scheme as ContactListSync with its own five keys; position 3, for example, uses 70.
     */
    private static String[] decodeAll(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            if (chars.length > 0) do {
                chars[pos] ^= xorKey(pos);
                pos++;
            } while (pos < chars.length);
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    private static int xorKey(int pos) {
        switch (pos % 5) {
            case 0:
                return 51;
            case 1:
                return 49;
            case 2:
                return 115;
            case 3:
                return 70;
            default:
                return 46;
        }
    }
}

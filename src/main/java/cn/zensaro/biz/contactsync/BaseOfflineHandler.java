package cn.zensaro.biz.contactsync;

import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

// Syncs one type of pushed records: the payload is read first, then the sync is finished.
public abstract class BaseOfflineHandler {
    /**
     * Set by create after construction, so subclass constructors see it as false.
     */
    protected boolean isOffline;

    // Contact lists 100-103, sync dispatch 200-201, offline messages otherwise.
    public static BaseOfflineHandler create(int type, boolean offline) {
        // Contact types are checked before dispatch types; anything matching neither becomes an
        // offline message handler.
        final BaseOfflineHandler handler = ContactListSync.isContactType(type) ? new ContactListSync()
                : SyncDispatcher.isHandledType(type) ? new SyncDispatcher() : new OfflineMessageHandler(offline);
        handler.isOffline = offline;
        return handler;
    }

    /**
     * Final so that every handler reads the payload before finishing the sync.
     */
    public final void sync(String payload, List<ContactRecord> records, int maxSequence, BasicCallback callback) {
        processSyncPayload(payload, records, maxSequence);
        finishSync(records, callback);
    }

    protected abstract void processSyncPayload(String payload, List<ContactRecord> records, int maxSequence);

    protected abstract void finishSync(List<ContactRecord> records, BasicCallback callback);
}

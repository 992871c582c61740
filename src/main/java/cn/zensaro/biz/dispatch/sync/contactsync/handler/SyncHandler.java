/*
 * Base of the contact sync handlers: start() gathers every record's user ids into one
 * insertion-ordered set, so duplicates count once. finish() then hands them to the subclass's
 * fetch, or completes the callback at once with code 0 when there are none. start() must run
 * before finish(), or finish() sees an empty set and reports success without fetching.
 */
package cn.zensaro.biz.dispatch.sync.contactsync.handler;

import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// Collects the ids that the sync records name, then fetches their infos again.
public abstract class SyncHandler {
    private final List<ContactRecord> records;
    private final Set<Long> ids = new LinkedHashSet<Long>();

    protected SyncHandler(List<ContactRecord> records) {
        this.records = records;
    }

    public void start() {
        for (ContactRecord record : records) {
            ids.addAll(record.getUserIds());
        }
    }

    public void finish(BasicCallback callback) {
        if (ids.isEmpty()) {
            CallbackDispatcher.invokeCallback(callback, 0, "");
        } else {
            // Copies the set into a list, so fetch gets its own snapshot of the ids.
            fetch(new ArrayList<Long>(ids), callback);
        }
    }

    protected abstract void fetch(List<Long> ids, BasicCallback callback);
}

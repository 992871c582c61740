/*
 * For this sync type, fetches the named users' infos again through UserLookup.updateContacts and
 * completes the sync callback with that call's code and message.
 */
package cn.zensaro.biz.dispatch.sync.contactsync.handler;

import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.UserLookup;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

// Sync type 200: the named users' infos.
public class ContactSyncHandler extends SyncHandler {
    public ContactSyncHandler(List<ContactRecord> records) {
        super(records);
    }

    @Override
    protected final void fetch(List<Long> ids, final BasicCallback callback) {
        UserLookup.updateContacts(ids, new UserLookup.ContactUpdateCallback() {
            @Override
            public final void gotResult(int code, String message, List<String> usernames) {
                // The usernames list is dropped; only code and message reach the caller.
                CallbackDispatcher.invokeCallback(callback, code, message);
            }
        });
    }
}

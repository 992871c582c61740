package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.event.proto.message.ContactRecord;

// Event 8: the user changed the sender's note name (flag 1) or note text (else) on another device; the extra is the new one.
public class ContactNoteChangedHandler extends StateUpdateHandler {

    public ContactNoteChangedHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void updateState() {
        // An empty extra stores an empty note.
        String text = event.getExtra().toStringUtf8();
        // Any flag other than 1 updates the note text.
        if (event.getFlag() == 1) {
            UserInfoManager.getInstance().setNoteName(event.getFromUid(), text);
        } else {
            UserInfoManager.getInstance().setNoteText(event.getFromUid(), text);
        }
    }
}

/*
 * Looks up the retracted message in the local cache and posts a MessageRetractEvent for it;
 * nothing is posted when the conversation or the message is not cached.
 */
package cn.zensaro.biz.event.offline.group;

import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.model.Message;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.reflect.EventBus;

// Event 55: the sender retracted message msgId, in the group or else in the sender's single conversation.
public class MessageRetractedHandler extends EventHandler {

    public MessageRetractedHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void perform() {
        long groupId = event.getGroupId();
        // A groupId of 0 means a single chat, found by the sender's uid.
        InternalConversation conv = groupId != 0 ? ConversationCache.getInstance().getGroupConversation(groupId)
                : ConversationCache.getInstance().getConversationById(event.getFromUid());
        Message msg = conv == null ? null : conv.getMessage(event.getMsgId());
        if (msg != null) {
            EventBus.getInstance().post(new MessageRetractEvent(conv, msg));
        }
    }
}

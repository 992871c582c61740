/*
 * Backs a chat room conversation that keeps no message list of its own: it only tracks the latest
 * message in the shared ConversationCache and edits ConversationMessage objects in place. Unread
 * counts, drafts, notices, removal and retraction are stubs that log and return fixed values. Most
 * update methods first pass an entry of the strings table to CallbackDispatcher.checkAvailable and
 * do nothing if it fails. Room details come from getTargetInfo, which hands back a placeholder at
 * once and fills it in from a background GetChatRoomInfoTask, then posts a
 * ConversationRefreshEvent.
 */
package cn.zensaro.biz.conversation;

import bolts.Task;
import cn.zensaro.reflect.EventBus;
import cn.zensaro.log.Logger;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.httptask.task.GetChatRoomInfoTask;
import cn.zensaro.biz.dispatch.proto.PushProtos.ReceiptInfo;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.ChatRoomInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.api.BasicCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatRoomConversation extends InternalConversation {
    /**
     * Table of text read by index, used as log messages and as the argument to each availability
     * check; it is filled once in the static block.
     */
    private static final String[] strings;
    static final String TAG;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for(int i = 0; i < encoded.length; i++){
            // Every entry is run through decode with the same five key values; the indexes used
            // below (0 to 29) must stay within the thirty entries.
            decoded[i] = decode(encoded[i], 50, 18, 70, 51, 72);
        }
        strings = decoded;
        TAG = ChatRoomConversation.class.getSimpleName();
    }

    // Reverses the XOR masking applied to the stored string constants, cycling through five key values.
    private static String decode(String encoded, int key0, int key1, int key2, int key3, int key4) {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++){
            // The key repeats every five characters; for example, the character at index 7 gives 7
            // % 5 = 2 and so is XORed with key2.
            int position = i % 5;
            int key = position == 0 ? key0 : position == 1 ? key1 : position == 2 ? key2 : position == 3 ? key3 : key4;
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical pooled instance of the result.
        return new String(chars).intern();
    }

    /**
     * Per-conversation counter stamped onto each added message; it is guarded by this object's
     * lock through nextSequence.
     */
    private int sequence = 0;

    private synchronized int nextSequence(){
        // Wraps before the increment can overflow: when sequence is Integer.MAX_VALUE it is reset,
        // 0 is returned and the field becomes 1, so returned values run from 0 to MAX_VALUE - 1.
        if(this.sequence == Integer.MAX_VALUE){
            sequence = 0;
        }
        return sequence++;
    }

    @Override
    protected final Message addMessage(ConversationMessage conversationMessage) {
        // The message is stamped and then handed back; it is not stored here, and only the cache's
        // latest-message slot can change.
        conversationMessage.setSequence(nextSequence());
        // The comparison uses >=, so a message with the same create time as the current latest
        // replaces it and the most recently added one wins.
        if(conversationMessage.getCreateTime() >= getLastMsgDate()){
            ConversationCache.getInstance().updateLatestMessage(this.type, this.targetId, this.targetAppKey, conversationMessage);
        }

        return conversationMessage;
    }

    @Override
    public final synchronized int getUnreadTotal() {
        // Chat rooms keep no unread total; the call only logs and reports 0.
        Logger.info(TAG, strings[5]);

        return 0;
    }

    @Override
    public final Task<Long> getMessagesInRange(long id, long end) {
        Logger.info(TAG, strings[4]);

        // Returns an already completed task holding 0 rather than querying anything.
        return Task.forResult(0L);
    }

    @Override
    public final Task<Void> updateReceipts(Collection<ReceiptInfo> receipts) {
        // When the check fails this returns null, not a Task, so callers must allow for a null
        // result.
        if(!CallbackDispatcher.checkAvailable(strings[10], null)) {
            return null;
        }

        Iterator iterator = receipts.iterator();

        while(iterator.hasNext()) {
            ReceiptInfo receipt = (ReceiptInfo)iterator.next();
            // Only the latest message can take a receipt; a receipt whose id matches any other
            // message is ignored. The lookup is repeated for every receipt.
            ConversationMessage msg = (ConversationMessage) getLatestMessage();
            if(msg != null && receipt.getMsgId() == msg.getServerMessageId()) {
                msg.setUnreceiptCnt(receipt.getUnreceiptCnt());
                msg.setUnreceiptMtime(receipt.getUnreceiptMtime());
            }
        }

        return Task.forResult(null);
    }

	@Override
	public final String getTitle() {
		return this.title;
	}

    @Override
    public Object getTargetInfo() {
        // Returns null without creating or fetching anything when the availability check fails.
        if(!CallbackDispatcher.checkAvailable(strings[11], null)){
            return null;
        }

        // Built only on first use; while a fetch is running, later calls get the same placeholder
        // object.
        if(this.targetInfo == null) {
            final String failureLog = decode("", 115, 34, 53, 88, 113);

            // targetId must parse as a long or this throws NumberFormatException.
            ChatRoomDetails newInfo = new ChatRoomDetails(Long.parseLong(this.targetId));
            // A title equal to the room id means no real name is known yet, so the placeholder is
            // left without one.
            if(!this.targetId.equals(this.title)) {
                newInfo.setName(this.title);
            }
            // Stored before the request starts, so the caller gets this instance immediately and
            // sees its fields change in place once the fetch succeeds.
            this.targetInfo = newInfo;

            new GetChatRoomInfoTask(Collections.singleton(Long.parseLong(this.targetId)), new RequestCallback() {
                @Override
                public final void gotResult(int result, String desc, Object o) {
                    List<ChatRoomInfo> chatRoomInfos = (List<ChatRoomInfo>)o;
                    // A result of 0 with at least one room counts as success; only the first room
                    // in the list is used.
                    if(result == 0 && chatRoomInfos.size() > 0){
                        ChatRoomDetails details = (ChatRoomDetails) ChatRoomConversation.this.targetInfo;
                        ChatRoomDetails info = (ChatRoomDetails) chatRoomInfos.get(0);
                        details.copyFrom(info);
                        // Falls back to the room id as the title when the server gives no name.
                        ChatRoomConversation.this.title = info.getName() == null?ChatRoomConversation.this.targetId:info.getName();
                        ConversationRefreshEvent event = new ConversationRefreshEvent(ChatRoomConversation.this, ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED);
                        EventBus.getInstance().post(event);
                    } else {
                        // Clearing the cached details makes the next getTargetInfo call build a
                        // new placeholder and try the fetch again.
                        ChatRoomConversation.this.targetInfo = null;
                        Logger.warn(TAG, failureLog);
                    }
                }
            }, false).execute();
        }

        return this.targetInfo;
    }

    @Override
    public final boolean markMessagesRead(Collection<Long> ids) {
        if(!CallbackDispatcher.checkAvailable(strings[12], null)) {
            return false;
        }

        Iterator iterator = ids.iterator();

        while(iterator.hasNext()) {
            Long id = (Long)iterator.next();
            // As with receipts, only the latest message can be marked read; the method still
            // returns true when no id matched.
            ConversationMessage msg = (ConversationMessage) this.getLatestMessage();
            if(msg != null) {
                if(id.equals(msg.getServerMessageId())) {
                    msg.setHaveRead(1);
                }
            }
        }

        return true;
    }

    @Override
    public final void setDraft(String draft) {
        // The draft is not stored anywhere; the call only logs.
        Logger.info(TAG, strings[24]);
    }

    @Override
    public final void setNotice(String notice) {
        // The notice is likewise only logged and discarded.
        Logger.info(TAG, strings[13]);
    }

    @Override
    public int getUnReadMsgCnt() {
        // Unread counting is not kept for chat rooms, so this always reports 0.
        Logger.info(TAG, strings[9]);
        return 0;
    }

    @Override
    public synchronized boolean setUnReadMessageCnt(int cnt) {
        // Refuses the change and returns false after logging.
        Logger.info(TAG, strings[21]);
        return false;
    }

    @Override
    public synchronized boolean resetUnreadCount() {
        // Nothing is reset; the method only logs and returns false.
        Logger.info(TAG, strings[23]);
        return false;
    }

    @Override
    protected final boolean removeMessage(long messageId) {
        // No message is removed; the method only logs and reports false.
        Logger.info(TAG, strings[20]);
        return false;
    }

    @Override
    public final boolean updateMessageStatus(Message message, MessageStatus status) {
        if(!CallbackDispatcher.checkAvailable(strings[6], null)) {
            return false;
        } else if(message != null && status != null) {
            ConversationMessage msg = (ConversationMessage) message;
            msg.setStatus(status);
            return true;
        } else {
            // A null message or status is logged with both values and leaves the message
            // unchanged.
            Logger.error(TAG, strings[8] + message + strings[7] + status);
            return false;
        }
    }

    @Override
    public final boolean updateUnreceipt(Message message, int unreceiptCnt, long mtime) {
        if(!CallbackDispatcher.checkAvailable(strings[22], null)) {
            return false;
        } else {
            ConversationMessage msg = (ConversationMessage) message;
            // Applies only strictly newer data: if the stored mtime is 100, an update with mtime
            // 100 returns false and one with 101 is written. The message is expected to be a
            // non-null ConversationMessage.
            if(mtime > msg.getUnreceiptMtime()) {
                msg.setUnreceiptCnt(unreceiptCnt);
                msg.setUnreceiptMtime(mtime);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public final boolean updateServerMessageId(Message message, long serverMessageId) {
        if(!CallbackDispatcher.checkAvailable(strings[19], null)) {
            return false;
        } else {
            ConversationMessage msg = (ConversationMessage) message;
            // Overwrites the server id without comparing it to the current one.
            msg.setServerMessageId(serverMessageId);
            return true;
        }
    }

    @Override
    public final boolean updateMessageTime(Message message, Long time) {
        if(!CallbackDispatcher.checkAvailable(strings[25], null)) {
            return false;
        } else if(message != null && 0L < time) {
            ConversationMessage msg = (ConversationMessage) message;
            msg.setCreateTime(time);
            return true;
        } else {
            Logger.error(TAG, strings[8] + message + strings[26] + time);
            return false;
        }
    }

    @Override
    public final boolean updateMessageContent(Message message, MessageContent content) {
        if(!CallbackDispatcher.checkAvailable(strings[15], null)) {
            return false;
        } else {
            if(message != null && content != null) {
                ConversationMessage msg = (ConversationMessage) message;
                // The content type, its string name and the content itself are set together so the
                // three stay consistent.
                msg.setContentType(content.getContentType());
                msg.setContentTypeName(content.getContentType().toString());
                msg.setContent(content);
                return true;
            } else {
                Logger.error(TAG, strings[16] + message + strings[14] + content);
                return false;
            }
        }
    }

    @Override
    public void retractMessage(Message message, BasicCallback callback) {
        Logger.info(TAG, strings[18]);
        // Retraction is not supported here: the callback is always given code 871326 and a fixed
        // message, and nothing is sent.
        CallbackDispatcher.invokeCallback(callback, 871326, strings[17]);
    }

    @Override
    public boolean updateMessageExtra(Message message, String key, Number value) {
        // All three updateMessageExtra overloads share the same check entry and error text and
        // differ only in which typed setter they call on the content.
        if(!CallbackDispatcher.checkAvailable(strings[3], null)) {
            return false;
        } else {
            // The message must already have content, since the extra is written onto that content
            // object.
            if(message != null && message.getContent() != null && key != null && value != null) {
                ConversationMessage msg = (ConversationMessage) message;
                msg.getContent().setNumberExtra(key, value);
                return true;
            } else {
                Logger.error(TAG, strings[0] + message + strings[1] + key + strings[2] + value);
                return false;
            }
        }
    }

    @Override
    public boolean updateMessageExtra(Message message, String key, Boolean value) {
        if(!CallbackDispatcher.checkAvailable(strings[3], null)) {
            return false;
        } else {
            if(message != null && message.getContent() != null && key != null && value != null) {
                ConversationMessage msg = (ConversationMessage)message;
                msg.getContent().setBooleanExtra(key, value);
                return true;
            } else {
                Logger.error(TAG, strings[0] + message + strings[1] + key + strings[2] + value);
                return false;
            }
        }
    }

    @Override
    public boolean updateMessageExtra(Message message, String key, String value) {
        if(!CallbackDispatcher.checkAvailable(strings[3], null)) {
            return false;
        } else {
            if(message != null && message.getContent() != null && key != null && value != null) {
                ConversationMessage msg = (ConversationMessage) message;
                msg.getContent().setStringExtra(key, value);
                return true;
            } else {
                Logger.error(TAG, strings[0] + message + strings[1] + key + strings[2] + value);
                return false;
            }
        }
    }

    @Override
    public boolean updateMessageExtras(Message message, Map<String, String> extras) {
        if(!CallbackDispatcher.checkAvailable(strings[28], null)) {
            return false;
        } else {
            // The whole map is passed to the content's setExtras in one call; a null map is
            // rejected and logged.
            if(message != null && message.getContent() != null && extras != null) {
                ConversationMessage msg = (ConversationMessage) message;
                msg.getContent().setExtras(extras);
                return true;
            } else {
                Logger.error(TAG, strings[27] + message + strings[29] + extras);
                return false;
            }
        }
    }
}

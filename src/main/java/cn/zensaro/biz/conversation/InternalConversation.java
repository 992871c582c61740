/*
 * Keeps one conversation's state and routes its message reads and writes to MessageDao on the
 * conversation's table. That state includes the target, table names, latest message, lastMsgDate,
 * unread count, draft and notice. Sent messages come from createSendMessage and received ones from
 * createMessage; both are built by newMessage and stored by addMessage. addMessage saves first and
 * only then may advance the latest message in ConversationCache and in memory. The update methods
 * change the in-memory ConversationMessage first and then write the matching row through
 * MessageDao.
 */
package cn.zensaro.biz.conversation;

import bolts.Task;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.cache.HandledIdCache;
import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.db.ConversationTable;
import cn.zensaro.biz.db.MessageDao;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.biz.dispatch.proto.PushProtos.ReceiptInfo;
import cn.zensaro.core.config.AppConfig;
import cn.zensaro.reflect.EventBus;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.MessageReceiptStatusChangeEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

// Messages live in the conversation's table through MessageDao, the conversation row through ConversationTable.
// Server: retractMessage -> RequestDispatcher.requestMessageRetract (MessageRetractRequest: the message's server id).
public class InternalConversation extends Conversation {
    private String id;
    /**
     * Every MessageDao call here is given this table name. While it is null, getLatestMessage does
     * not query the table.
     */
    private String tableName;
    private String secondaryTableName;
    private String extra;
    private String avatarPath;
    private String latestText;
    private ContentType latestType;
    /**
     * Create time of the latest message. addMessage, saveMessages and updateLastMessage replace
     * the latest message only when a time is at least this value. createMessage counts a message
     * as unread only when its time is strictly greater.
     */
    private long lastMsgDate;
    private long modifyTime;
    private int unReadMsgCnt;
    private String draft;
    private String notice;
    /**
     * Cached latest message. getLatestMessage loads it lazily, and deleteMessage clears it when
     * that message is deleted.
     */
    private ConversationMessage latestMessage;

    @Override
    public Message createSendMessage(MessageContent content) {
        // The sender is the session user, named by the cached user entry or by the username when
        // the cache has none. The create time comes from CallbackDispatcher's server time, so sent
        // and received messages compare on the server clock. A failed save makes this return null.
        ConversationMessage message = newMessage(content);
        message.setFromID(UserSession.getUsername());
        message.setFromAppKey(AppConfig.getAppKey());
        UserInfoEntry me = UserInfoManager.getInstance().getUser(UserSession.getUserId());
        message.setFromName(me != null ? me.getDisplayName(false) : UserSession.getUsername());
        message.setDirect(MessageDirect.send);
        message.setStatus(MessageStatus.created);
        message.setCreateTime(CallbackDispatcher.getServerTime());
        return addMessage(message);
    }

    // a message of this conversation with the content
    private ConversationMessage newMessage(MessageContent content) {
        // content must be non-null because its type is read twice. The target fields are copied
        // from this conversation, and getTargetInfo may load the target from the user or group
        // cache.
        ConversationMessage message = new ConversationMessage();
        message.setContent(content);
        message.setContentType(content.getContentType());
        message.setContentTypeName(content.getContentType().toString());
        message.setTargetType(type);
        message.setTargetID(targetId);
        message.setTargetAppKey(targetAppKey);
        message.setTargetName(title);
        message.setTargetInfo(getTargetInfo());
        return message;
    }

    /**
     * Saves through addMessage and, only when that succeeds and increaseUnread is set, adds
     * msgCount to the unread count. For example, 3 unread with msgCount 1 becomes 4. A null result
     * means the save failed and the count stays as it was.
     */
    public ConversationMessage addMessage(ConversationMessage message, boolean increaseUnread, int msgCount) {
        Message added = addMessage(message);
        if (added != null && increaseUnread) {
            setUnReadMessageCnt(unReadMsgCnt + msgCount);
        }
        return (ConversationMessage) added;
    }

    protected Message addMessage(ConversationMessage message) {
        // A message flagged persisted is not saved again. Otherwise a row id of zero or less from
        // saveMessage counts as failure and returns null before the flag is set.
        if (!message.persisted && MessageDao.saveMessage(message, tableName) <= 0L) {
            return null;
        }
        message.persisted = true;
        // Equal times also win, so a message with the same create time as the current latest
        // replaces it. Older messages are stored but leave the latest message alone.
        if (message.getCreateTime() >= lastMsgDate) {
            ConversationCache.getInstance().updateLatestMessage(type, targetId, targetAppKey, message);
            setLatestMessage(message);
        }
        return message;
    }

    public Task<Boolean> saveMessages(long uid, List<ConversationMessage> messages, Collection<Long> unreadIds,
                                      Collection<Long> otherIds, final ConversationMessage latest, final long unreadCount) {
        // The continuation runs after the batch save. Only when the save reports TRUE does it
        // advance the latest message (if latest is at least as new as lastMsgDate) and add
        // unreadCount, narrowed to int. The save's own result is passed through.
        return MessageDao.saveMessages(uid, messages, tableName).onSuccess(task -> {
            if (Boolean.TRUE.equals(task.getResult())) {
                if (latest != null && latest.getCreateTime() >= lastMsgDate) {
                    ConversationCache.getInstance().updateLatestMessage(type, targetId, targetAppKey, latest);
                    setLatestMessage(latest);
                }
                setUnReadMessageCnt(unReadMsgCnt + (int) unreadCount);
            }
            return task.getResult();
        });
    }

    /**
     * lastMsgDate is read from the message, so a null message throws. The callers in this class
     * compare times before calling.
     */
    public void setLatestMessage(ConversationMessage message) {
        latestMessage = message;
        lastMsgDate = message.getCreateTime();
    }

    public void updateLastMessage(long serverMessageId, long createTime) {
        // Moves the latest message only when createTime is not older than lastMsgDate and a
        // message with that server id exists in the table. This path writes to ConversationTable
        // rather than to ConversationCache.
        if (createTime >= lastMsgDate) {
            ConversationMessage message = (ConversationMessage) getMessage(serverMessageId);
            if (message != null) {
                ConversationTable.updateLatestMessage(type, targetId, targetAppKey, message);
                setLatestMessage(message);
            }
        }
    }

    // Marks the server's message ids of this conversation as known, so that they are not handled twice.
    public void setMessageIds(List<Long> messageIds) {
        // Each id is put into HandledIdCache under the key 0L; a null list throws.
        for (long messageId : messageIds) {
            HandledIdCache.getInstance().putId(0L, messageId);
        }
    }

    @Override
    public Object getTargetInfo() {
        // Looks the target up once and keeps it. A single conversation reads the user by id and
        // app key. A group conversation parses targetId as a long group id, so a non-numeric id
        // throws NumberFormatException. Other types stay null, and a null from a cache means the
        // next call tries again.
        if (targetInfo == null && targetId != null) {
            if (type == ConversationType.single) {
                targetInfo = UserInfoManager.getInstance().getUser(targetId, targetAppKey);
            } else if (type == ConversationType.group) {
                targetInfo = GroupInfoManager.getInstance().getGroup(Long.parseLong(targetId));
            }
        }
        return targetInfo;
    }

    public void updateTargetInfo(Object info) {
        // Clearing targetInfo forces getTargetInfo to reload from the user or group cache.
        targetInfo = null;
        getTargetInfo();
    }

    @Override
    public Message getMessage(int messageId) {
        return MessageDao.getMessageById(messageId, getTargetInfo(), type, tableName);
    }

    public Message getMessage(long serverMessageId) {
        return MessageDao.getMessageByServerId(serverMessageId, getTargetInfo(), type, tableName);
    }

    @Override
    public Message getLatestMessage() {
        // Queried from the table only when nothing is cached and a table name is set. A null
        // result is retried on the next call.
        if (latestMessage == null && tableName != null) {
            latestMessage = MessageDao.getLatestMessage(getTargetInfo(), type, tableName);
        }
        return latestMessage;
    }

    @Override
    public List<Message> getAllMessage() {
        return MessageDao.loadMessages(new ArrayList<Message>(), getTargetInfo(), type, tableName);
    }

    @Override
    public List<Message> getMessagesFromNewest(int offset, int limit) {
        return MessageDao.loadOlderMessages(new ArrayList<Message>(), offset, limit, getTargetInfo(), type, tableName);
    }

    public Task<Long> getMessagesInRange(long start, long end) {
        // Counts, on a background thread, the messages whose create time lies in the closed range
        // [start, end]. Times 10, 20 and 30 with start 10 and end 20 give 2. Every message of the
        // conversation is loaded to do this.
        return Task.callInBackground(() -> {
            long count = 0L;
            for (Message message : getAllMessage()) {
                if (message.getCreateTime() >= start && message.getCreateTime() <= end) {
                    count++;
                }
            }
            return count;
        });
    }

    @Override
    public boolean deleteMessage(int messageId) {
        boolean deleted = MessageDao.deleteMessage(messageId, tableName);
        // When the deleted message was the cached latest, the cache is cleared so getLatestMessage
        // reloads the newest remaining message from the table. That message is then written to
        // ConversationTable.
        if (deleted && latestMessage != null && latestMessage.getId() == messageId) {
            latestMessage = null;
            ConversationTable.updateLatestMessage(type, targetId, targetAppKey, getLatestMessage());
        }
        return deleted;
    }

    protected boolean removeMessage(long serverMessageId) {
        // Maps the server id to the local row id; a message that cannot be found returns false.
        Message message = getMessage(serverMessageId);
        return message != null && deleteMessage(message.getId());
    }

    public int getUnReadMsgCnt() {
        return unReadMsgCnt;
    }

    public synchronized int getUnreadTotal() {
        return unReadMsgCnt;
    }

    /**
     * Sets only the in-memory count and always returns true.
     */
    public synchronized boolean setUnReadMessageCnt(int count) {
        unReadMsgCnt = count;
        return true;
    }

    @Override
    public synchronized boolean resetUnreadCount() {
        // Clears both the in-memory count and the stored count in ConversationTable.
        unReadMsgCnt = 0;
        ConversationTable.clearUnreadCount(type, targetId, targetAppKey);
        return true;
    }

    public boolean markMessagesRead(Collection<Long> serverMessageIds) {
        // Only the latest message is marked read, in memory, and only when its server id is in the
        // collection. The method returns true either way.
        ConversationMessage latest = (ConversationMessage) getLatestMessage();
        if (latest != null && serverMessageIds.contains(latest.getServerMessageId())) {
            latest.setHaveRead(1);
        }
        return true;
    }

    public Task<Void> updateReceipts(Collection<ReceiptInfo> receipts) {
        // MessageDao returns receipt metadata for the rows it updated. When an entry's server id
        // matches the latest message, that message gets the new unreceipt count and time. One
        // MessageReceiptStatusChangeEvent is posted for the whole list, and none when the list is
        // empty.
        return MessageDao.updateReceiptStatus(tableName, receipts).onSuccess(task -> {
            ConversationMessage latest = (ConversationMessage) getLatestMessage();
            for (MessageReceiptStatusChangeEvent.MessageReceiptMeta meta : task.getResult()) {
                if (latest != null && meta.getServerMsgId() == latest.getServerMessageId()) {
                    latest.setUnreceiptCnt(meta.getUnReceiptCnt());
                    latest.setUnreceiptMtime(meta.getUnReceiptMtime());
                }
            }
            if (!task.getResult().isEmpty()) {
                EventBus.getInstance().post(new MessageReceiptStatusChangeEvent(task.getResult()));
            }
            return null;
        });
    }

    @Override
    public void retractMessage(Message message, BasicCallback callback) {
        // A null message answers the callback with code 871301 and an empty message, and no
        // request is sent.
        if (!CallbackDispatcher.checkParamsNotNull("retractMessage", message)) {
            CallbackDispatcher.invokeCallback(callback, 871301, "");
            return;
        }
        // The request carries the message's server id and a fresh sequence number. The callback
        // goes to RequestDispatcher, and the local message is not changed here.
        RequestDispatcher.requestMessageRetract(((ConversationMessage) message).getServerMessageId(), CallbackDispatcher.nextSequence(), callback);
    }

    /**
     * Memory changes before the row; the returned value is only the result of the status write.
     */
    public boolean updateMessageStatus(Message message, MessageStatus status) {
        ((ConversationMessage) message).setStatus(status);
        return MessageDao.updateStatusOnly(tableName, message.getId(), status);
    }

    public boolean updateUnreceipt(Message message, int unreceiptCnt, long mtime) {
        ConversationMessage msg = (ConversationMessage) message;
        // Only a strictly newer mtime is applied, so a stored mtime of 100 rejects 100 and accepts
        // 101. The memory update runs before the DAO write, which is itself conditional on being
        // newer.
        if (mtime <= msg.getUnreceiptMtime()) {
            return false;
        }
        msg.setUnreceiptCnt(unreceiptCnt);
        msg.setUnreceiptMtime(mtime);
        return MessageDao.updateUnreceiptIfNewer(tableName, msg.getServerMessageId(), unreceiptCnt, mtime);
    }

    public boolean updateServerMessageId(Message message, long serverMessageId) {
        ((ConversationMessage) message).setServerMessageId(serverMessageId);
        // The row is addressed by the local id, so this works for a message that had no server id
        // yet.
        return MessageDao.updateServerMessageId(tableName, message.getId(), serverMessageId);
    }

    public boolean updateMessageTime(Message message, Long time) {
        ((ConversationMessage) message).setCreateTime(time);
        return MessageDao.updateCreateTime(tableName, message.getId(), time);
    }

    /**
     * The content type and its name are kept in step with the new content before the row is
     * rewritten.
     */
    public boolean updateMessageContent(Message message, MessageContent content) {
        ConversationMessage msg = (ConversationMessage) message;
        msg.setContentType(content.getContentType());
        msg.setContentTypeName(content.getContentType().toString());
        msg.setContent(content);
        return MessageDao.updateContentAndType(tableName, msg.getId(), content);
    }

    /**
     * Each extra overload changes the content in memory and then rewrites the whole content column
     * through saveContent.
     */
    public boolean updateMessageExtra(Message message, String key, Number value) {
        message.getContent().setNumberExtra(key, value);
        return saveContent(message);
    }

    public boolean updateMessageExtra(Message message, String key, Boolean value) {
        message.getContent().setBooleanExtra(key, value);
        return saveContent(message);
    }

    public boolean updateMessageExtra(Message message, String key, String value) {
        message.getContent().setStringExtra(key, value);
        return saveContent(message);
    }

    public boolean updateMessageExtras(Message message, Map<String, String> extras) {
        message.getContent().setExtras(extras);
        return saveContent(message);
    }

    /**
     * Returns true whatever MessageDao.updateContent does, so every updateMessageExtra overload
     * returns true.
     */
    private boolean saveContent(Message message) {
        MessageDao.updateContent(tableName, message.getId(), message.getContent());
        return true;
    }

    public Message createMessage(MessageContent content, String fromName, String fromId, String fromAppKey,
                                 long createTime, long serverMessageId, String originJson) {
        // Builds a received message with the given server id and raw JSON.
        ConversationMessage message = newMessage(content);
        message.setFromName(fromName);
        message.setFromID(fromId);
        message.setFromAppKey(fromAppKey);
        message.setDirect(MessageDirect.receive);
        message.setStatus(MessageStatus.receive_success);
        message.setCreateTime(createTime);
        message.setServerMessageId(serverMessageId);
        message.originJson = originJson;
        // The message counts as one unread only when createTime is strictly newer than
        // lastMsgDate. With lastMsgDate 500 and createTime 500, the message is stored and becomes
        // the latest but adds no unread.
        return addMessage(message, createTime > lastMsgDate, 1);
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(ConversationType type) {
        this.type = type;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }

    public void setTargetAppKey(String targetAppKey) {
        this.targetAppKey = targetAppKey;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSecondaryTableName() {
        return secondaryTableName;
    }

    public void setSecondaryTableName(String secondaryTableName) {
        this.secondaryTableName = secondaryTableName;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public File getAvatarFile() {
        // A null path gives a null file.
        return avatarPath != null ? new File(avatarPath) : null;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public void setLatestText(String latestText) {
        this.latestText = latestText;
    }

    public void setLatestType(ContentType latestType) {
        this.latestType = latestType;
    }

    public long getLastMsgDate() {
        return lastMsgDate;
    }

    public void setLastMsgDate(long lastMsgDate) {
        this.lastMsgDate = lastMsgDate;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setUnReadMsgCnt(int unReadMsgCnt) {
        this.unReadMsgCnt = unReadMsgCnt;
    }
}

/*
 * Concrete message used inside the library. It adds target, sender, mention and content-type data
 * to Message, plus transient local state such as direction, status, server id and receipt counts.
 * toJson copies the current content into contentJson before Gson serializes the object.
 * setHaveRead and setOnSendCompleteCallback pass work to the conversation cache, RequestDispatcher
 * and CallbackRegistry. getFromUser loads the sender from UserInfoManager on first use.
 */
package cn.zensaro.biz.conversation;

import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.CallbackRegistry;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.api.BasicCallback;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.List;

// The message JSON (sent to and received from the server) holds the non-transient fields below and
// Message.targetType; the content travels as its own JSON in contentJson.
public class ConversationMessage extends Message implements Cloneable {
    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Fields declared in Message are skipped, so id, content, contentType, createTime and
            // haveRead never reach the JSON; Gson also leaves transient fields out by default.
            return f.getDeclaringClass() == Message.class && !"targetType".equals(f.getName());
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    /**
     * Defaults when nothing sets them: version 1 and fromNameType 0.
     */
    private int version = 1;
    private String targetID;
    private String targetName;
    private String targetAppKey;
    private String fromID;
    private String fromName;
    private String fromAppKey;
    private Integer fromNameType = 0;
    private int senderUserInfoMTime;
    private String contentTypeName;
    private JsonElement contentJson;
    private List<Long> atList;
    private boolean atAll;

    /**
     * Public but transient, so toJson never writes originJson or rawJson.
     */
    public transient String originJson;
    public transient String rawJson;
    /**
     * Local defaults for a new message: direction send, status created, server id 0 and receive
     * flag 0.
     */
    private transient MessageDirect direct = MessageDirect.send;
    private transient MessageStatus status = MessageStatus.created;
    private transient Long serverMessageId = 0L;
    private transient MessageSendingOptions sendingOptions;
    private transient Integer receiveFlag = 0;
    private transient int unreceiptCnt;
    private transient long unreceiptMtime;
    private transient Object targetInfo;
    private transient UserInfo fromUser;
    private transient int sequence;
    /**
     * markPersisted sets this to true; nothing here sets it back.
     */
    transient boolean persisted;

    public String toJson() {
        // Rebuilds contentJson from the live content on each call, so edits to the content appear.
        // With no content, the previous contentJson is kept.
        if (content != null) {
            contentJson = JsonParser.parseString(content.toJson());
        }
        return GSON.toJson(this);
    }

    @Override
    public ConversationMessage clone() {
        try {
            // Object.clone copies fields shallowly, so atList, contentJson, targetInfo, fromUser
            // and sendingOptions stay shared with the original.
            ConversationMessage copy = (ConversationMessage) super.clone();
            if (content != null) {
                // Only the content is rebuilt, through a JSON round trip, so changing the copy's
                // content leaves the original untouched.
                copy.content = MessageContent.fromJson(content.toJson(), content.getContentType());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public void updateFrom(ConversationMessage other) {
        // Copies only these eight fields, by reference; the local id, target, sender, direction
        // and mention data keep their current values.
        content = other.content;
        contentType = other.contentType;
        createTime = other.createTime;
        haveRead = other.haveRead;
        status = other.status;
        serverMessageId = other.serverMessageId;
        unreceiptCnt = other.unreceiptCnt;
        unreceiptMtime = other.unreceiptMtime;
    }

    // The read receipt goes to the server through requestReadReceipt; the read state is kept locally.
    @Override
    public void setHaveRead(BasicCallback callback) {
        InternalConversation conversation = ConversationCache.getInstance().getConversation(targetType, targetID, targetAppKey);
        // Only the first call sets the flag and tells the conversation, by server message id. The
        // receipt request below is sent on every call.
        if (!haveRead) {
            haveRead = true;
            if (conversation != null) {
                conversation.markMessagesRead(Collections.singleton(serverMessageId));
            }
        }
        // A group target id must parse as a long, or this throws NumberFormatException. A single
        // target uses the user id of targetInfo when it is a UserInfo, and 0 otherwise.
        long target = targetType == ConversationType.group ? Long.parseLong(targetID)
                : getTargetInfo() instanceof UserInfo ? ((UserInfo) targetInfo).getUserID() : 0L;
        // conversation is null here when neither the cache nor the table has it.
        RequestDispatcher.requestReadReceipt(target, CallbackDispatcher.nextSequence(), conversation, this, callback);
    }

    @Override
    public void setOnSendCompleteCallback(BasicCallback callback) {
        // Registers under the target id, the app key and this message's local id, so the id must
        // be set before this call.
        CallbackRegistry.register(targetID, targetAppKey, id, id, null, null, callback);
    }

    public void markPersisted() {
        persisted = true;
    }

    public UserInfo getFromUser() {
        // Looked up once; a null result is not kept, so later calls try again.
        if (fromUser == null && fromID != null) {
            fromUser = UserInfoManager.getInstance().getUser(fromID, fromAppKey);
        }
        return fromUser;
    }

    public boolean isAtMe() {
        // True when the current session user id is in atList; atAll is not considered.
        return atList != null && atList.contains(UserSession.getUserId());
    }

    public boolean isAtAll() {
        return atAll;
    }

    public List<Long> getAtList() {
        return atList;
    }

    public void setAtList(List<Long> atList) {
        this.atList = atList;
    }

    public JsonElement getContentJson() {
        return contentJson;
    }

    public int getVersion() {
        return version;
    }

    public String getContentTypeName() {
        return contentTypeName;
    }

    public void setContentTypeName(String contentTypeName) {
        this.contentTypeName = contentTypeName;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setHaveRead(int haveRead) {
        // Any nonzero value counts as read: 1 or -1 give true, and 0 gives false.
        this.haveRead = haveRead != 0;
    }

    public void setTargetType(ConversationType targetType) {
        this.targetType = targetType;
    }

    public String getTargetID() {
        return targetID;
    }

    public void setTargetID(String targetID) {
        this.targetID = targetID;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }

    public void setTargetAppKey(String targetAppKey) {
        this.targetAppKey = targetAppKey;
    }

    public Object getTargetInfo() {
        return targetInfo;
    }

    /**
     * For single conversations, setHaveRead takes the receipt target's user id from this value
     * when it is a UserInfo.
     */
    public void setTargetInfo(Object targetInfo) {
        this.targetInfo = targetInfo;
    }

    public String getFromID() {
        return fromID;
    }

    public void setFromID(String fromID) {
        this.fromID = fromID;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getFromAppKey() {
        return fromAppKey;
    }

    public void setFromAppKey(String fromAppKey) {
        this.fromAppKey = fromAppKey;
    }

    public Integer getFromNameType() {
        return fromNameType;
    }

    public int getSenderUserInfoMTime() {
        return senderUserInfoMTime;
    }

    public MessageDirect getDirect() {
        return direct;
    }

    public void setDirect(MessageDirect direct) {
        this.direct = direct;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public Long getServerMessageId() {
        return serverMessageId;
    }

    /**
     * setHaveRead uses this id to mark the message read in its conversation.
     */
    public void setServerMessageId(Long serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    public MessageSendingOptions getSendingOptions() {
        return sendingOptions;
    }

    public void setSendingOptions(MessageSendingOptions sendingOptions) {
        this.sendingOptions = sendingOptions;
    }

    public Integer getReceiveFlag() {
        return receiveFlag;
    }

    public void setReceiveFlag(Integer receiveFlag) {
        this.receiveFlag = receiveFlag;
    }

    public int getUnreceiptCnt() {
        return unreceiptCnt;
    }

    public void setUnreceiptCnt(int unreceiptCnt) {
        this.unreceiptCnt = unreceiptCnt;
    }

    public long getUnreceiptMtime() {
        return unreceiptMtime;
    }

    public void setUnreceiptMtime(long unreceiptMtime) {
        this.unreceiptMtime = unreceiptMtime;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}

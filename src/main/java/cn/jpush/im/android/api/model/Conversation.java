/*
 * Abstract conversation with a target and a title, whose static factories obtain single or group
 * conversations from the ConversationCache instance, while subclasses supply message creation,
 * lookup, paging, deletion, unread reset and retraction.
 */
package cn.jpush.im.android.api.model;

import cn.zensaro.biz.cache.ConversationCache;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

public abstract class Conversation {
    protected ConversationType type;
    protected String targetId;
    protected String targetAppKey;
    protected String title;
    /**
     * Typed as Object, so callers must cast it to the type the subclass stores.
     */
    protected Object targetInfo;

    public static Conversation createSingleConversation(String username) {
        // Only the username is given, and the second argument to openSingleConversation is always
        // null here.
        return ConversationCache.getInstance().openSingleConversation(username, null);
    }

    public static Conversation createGroupConversation(long groupId) {
        return ConversationCache.getInstance().openGroupConversation(groupId);
    }

    public ConversationType getType() {
        return type;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTitle() {
        return title;
    }

    public Object getTargetInfo() {
        return targetInfo;
    }

    public abstract Message createSendMessage(MessageContent content);

    /**
     * Messages are looked up by an int id, the same key that deleteMessage takes.
     */
    public abstract Message getMessage(int id);

    public abstract Message getLatestMessage();

    public abstract List<Message> getAllMessage();

    public abstract List<Message> getMessagesFromNewest(int offset, int limit);

    public abstract boolean deleteMessage(int id);

    public abstract boolean resetUnreadCount();

    public abstract void retractMessage(Message message, BasicCallback callback);
}

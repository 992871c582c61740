/*
 * Keeps one in-memory InternalConversation per type, target and app key in front of
 * ConversationTable. Lookups read memory, then the table, and remember what the table returns.
 * Updates write the table first, then patch the cached object if one is loaded, so an unloaded
 * conversation picks the change up on its next load. All keys pass through appKeyOf, so an omitted
 * app key and the configured one name the same conversation.
 */
package cn.zensaro.biz.cache;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.conversation.UserInfoEntry;
import cn.zensaro.biz.db.ConversationTable;
import cn.zensaro.core.config.AppConfig;
import cn.jpush.im.android.api.enums.ConversationType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The open conversations in memory, backed by the conversation table (ConversationTable). get… only
// returns a conversation that exists; open… creates it when it does not.
public final class ConversationCache {
    private static ConversationCache instance;
    /**
     * Keyed by key(); the values are the loaded conversations, and the concurrent map lets
     * different threads read and write entries.
     */
    private final Map<String, InternalConversation> conversations = new ConcurrentHashMap<>();

    private ConversationCache() {
    }

    /**
     * Lazy singleton; synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ConversationCache getInstance() {
        if (instance == null) {
            instance = new ConversationCache();
        }
        return instance;
    }

    private static String appKeyOf(ConversationType type, String appKey) {
        // Group and other non-single conversations get an empty key; a single one with a null or
        // empty key gets the configured app key.
        return type != ConversationType.single ? "" : TextUtils.isEmpty(appKey) ? AppConfig.getAppKey() : appKey;
    }

    private static String key(ConversationType type, String targetId, String appKey) {
        // For group 42 this gives "group:42:" when the type prints as its name. For single alice
        // with a null key it gives "single:alice:" plus the configured key, the same entry as
        // passing that key.
        return type + ":" + targetId + ":" + appKeyOf(type, appKey);
    }

    public InternalConversation getConversation(ConversationType type, String targetId, String appKey) {
        // A null type or an empty id returns null without touching the table.
        if (type == null || TextUtils.isEmpty(targetId)) {
            return null;
        }
        String key = key(type, targetId, appKey);
        InternalConversation conversation = conversations.get(key);
        // Only hits are cached. A miss is not remembered, so the next call queries the table
        // again.
        if (conversation == null && (conversation = ConversationTable.queryConversation(type, targetId, appKeyOf(type, appKey))) != null) {
            conversations.put(key, conversation);
        }
        return conversation;
    }

    public InternalConversation getGroupConversation(long groupId) {
        return getConversation(ConversationType.group, String.valueOf(groupId), "");
    }

    public InternalConversation getSingleConversation(String username, String appKey) {
        return getConversation(ConversationType.single, username, appKey);
    }

    // The single conversation with the user of this id.
    public InternalConversation getConversationById(long userId) {
        // Null when UserInfoManager has no user for the id. Otherwise it looks up by that user's
        // name and app key, which may load from the table.
        UserInfoEntry user = UserInfoManager.getInstance().getUser(userId);
        return user == null ? null : getSingleConversation(user.getUserName(), user.getAppKey());
    }

    public InternalConversation openConversationWithTime(ConversationType type, String targetId, String appKey, String title, long lastMsgDate) {
        InternalConversation conversation = getConversation(type, targetId, appKey);
        // getConversation runs first, so the table is asked to create a row only when neither
        // memory nor the table has one. The title and lastMsgDate are used only on that path.
        if (conversation == null && (conversation = ConversationTable.getOrCreateConversation(type, targetId, appKeyOf(type, appKey), title, lastMsgDate, true)) != null) {
            conversations.put(key(type, targetId, appKey), conversation);
        }
        return conversation;
    }

    public InternalConversation openGroupConversation(long groupId) {
        // A newly created conversation gets the current server time as its last-message date.
        return openConversationWithTime(ConversationType.group, String.valueOf(groupId), "", null, CallbackDispatcher.getServerTime());
    }

    public InternalConversation openSingleConversation(String username, String appKey) {
        return openConversationWithTime(ConversationType.single, username, appKey, null, CallbackDispatcher.getServerTime());
    }

    public void deleteConversation(ConversationType type, String targetId, String appKey) {
        // Looked up before removal, loading from the table if needed, so the table delete receives
        // the conversation's table name; that name is null when none exists.
        InternalConversation conversation = getConversation(type, targetId, appKey);
        conversations.remove(key(type, targetId, appKey));
        ConversationTable.deleteConversation(type, targetId, appKeyOf(type, appKey), conversation != null ? conversation.getTableName() : null);
    }

    public void updateLatestMessage(ConversationType type, String targetId, String appKey, ConversationMessage message) {
        // Writes the table first, then the cached copy if it is loaded; an unloaded conversation
        // reads the new value when it is next loaded.
        ConversationTable.updateLatestMessage(type, targetId, appKeyOf(type, appKey), message);
        InternalConversation conversation = conversations.get(key(type, targetId, appKey));
        if (conversation != null) {
            conversation.setLatestMessage(message);
        }
    }

    public void updateConversationTitle(ConversationType type, String targetId, String appKey, String title) {
        // Same table-then-cache order as updateLatestMessage.
        ConversationTable.updateTitle(type, targetId, appKeyOf(type, appKey), title);
        InternalConversation conversation = conversations.get(key(type, targetId, appKey));
        if (conversation != null) {
            conversation.setTitle(title);
        }
    }

    public void updateAvatar(ConversationType type, String targetId, String appKey, String avatarPath) {
        // Same table-then-cache order as updateLatestMessage.
        ConversationTable.updateAvatar(type, targetId, appKeyOf(type, appKey), avatarPath);
        InternalConversation conversation = conversations.get(key(type, targetId, appKey));
        if (conversation != null) {
            conversation.setAvatarPath(avatarPath);
        }
    }

    // The user's row changed: the single conversation reads its target info again.
    public void updateTargetInfo(String username, String appKey, ContentValues values) {
        // Only a loaded single conversation is updated, and no table write happens here.
        InternalConversation conversation = conversations.get(key(ConversationType.single, username, appKey));
        if (conversation != null) {
            conversation.updateTargetInfo(values);
        }
    }

    public void clearAll() {
        // Empties memory only; the table rows stay and load again on the next lookup.
        conversations.clear();
    }
}

/*
 * Turns server message payloads, both group member protos and cached chat-room packets, into
 * ConversationMessage objects and stores them in their conversations. parseMessage is the shared
 * core: it reads the JSON body, validates it, fills in defaults, and sets direction, status and
 * receipt fields. buildMessageList runs a batch through parseMessage and saves it in one call on
 * the first conversation it resolves. fromSendItem and fromCachedPacket handle one message each
 * through toMessage, which adds it to its conversation. Conversations are resolved through
 * findConversation and ConversationCache, and failures are logged, some reported as MessageCache
 * events with numeric codes, and returned as null.
 */
package cn.zensaro.biz.message.factory;

import android.text.TextUtils;

import cn.zensaro.core.config.AppConfig;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.dispatch.proto.ChatRoomProtos;
import cn.zensaro.biz.dispatch.proto.GroupProtos;
import cn.zensaro.biz.dispatch.proto.PushProtos;
import cn.zensaro.biz.notification.MessageCache;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.CryptoUtil;
import cn.zensaro.log.Logger;
import bolts.Continuation;
import bolts.Task;
import cn.zensaro.media.storage.JsonUtils;
import com.google.gson.JsonElement;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.MessageSendingOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Only static methods; the one piece of shared state is the string table, built once when the
 * class loads.
 */
public final class MessageFactory {
    /**
     * Log tags and message texts looked up by fixed index: entry 1 is the tag passed to every
     * Logger call here, and entry 14 is the reason posted with event 871315.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table used for log tags and messages.
    static {
        String[] table = new String[23];
        String encoded = "";
        int state = -1;
        int index = 0;
        // Each pass turns one encoded string into chars, transforms them, and lets the switch
        // below store the result; the labelled loop is left only after the last table entry is
        // stored.
        decode: while (true) {
            char[] chars = encoded.toCharArray();
            int length;
            int remaining = length = chars.length;
            int pos = 0;
            int pending;
            if (remaining == 1) {
                pending = 1;
            } else {
                pending = 0;
            }
            while (true) {
                if (pending != 0) {
                    int cursor = pos;
                    while (true) {
                        char ch = chars[pos];
                        int keyIndex = cursor % 5;
                        // Each char is XORed with one of five key values chosen by its position
                        // modulo 5, so equal positions in the cycle always use the same key.
                        chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 15 : 25 : 100 : 36 : 107));
                        cursor++;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = cursor;
                    pending = 0;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    // The starting state -1 falls to the default branch and fills index 0; every
                    // later state fills the next index, so the 23 strings land in entries 0
                    // through 22 in order.
                    switch (state) {
                        case 0:
                            table[index] = value;
                            encoded = "";
                            state = 1;
                            index = 2;
                            continue decode;
                        case 1:
                            table[index] = value;
                            encoded = "";
                            state = 2;
                            index = 3;
                            continue decode;
                        case 2:
                            table[index] = value;
                            encoded = "";
                            state = 3;
                            index = 4;
                            continue decode;
                        case 3:
                            table[index] = value;
                            encoded = "";
                            state = 4;
                            index = 5;
                            continue decode;
                        case 4:
                            table[index] = value;
                            encoded = "";
                            state = 5;
                            index = 6;
                            continue decode;
                        case 5:
                            table[index] = value;
                            encoded = "";
                            state = 6;
                            index = 7;
                            continue decode;
                        case 6:
                            table[index] = value;
                            encoded = "";
                            state = 7;
                            index = 8;
                            continue decode;
                        case 7:
                            table[index] = value;
                            encoded = "";
                            state = 8;
                            index = 9;
                            continue decode;
                        case 8:
                            table[index] = value;
                            encoded = "";
                            state = 9;
                            index = 10;
                            continue decode;
                        case 9:
                            table[index] = value;
                            encoded = "";
                            state = 10;
                            index = 11;
                            continue decode;
                        case 10:
                            table[index] = value;
                            encoded = "";
                            state = 11;
                            index = 12;
                            continue decode;
                        case 11:
                            table[index] = value;
                            encoded = "";
                            state = 12;
                            index = 13;
                            continue decode;
                        case 12:
                            table[index] = value;
                            encoded = "";
                            state = 13;
                            index = 14;
                            continue decode;
                        case 13:
                            table[index] = value;
                            encoded = "";
                            state = 14;
                            index = 15;
                            continue decode;
                        case 14:
                            table[index] = value;
                            encoded = "";
                            state = 15;
                            index = 16;
                            continue decode;
                        case 15:
                            table[index] = value;
                            encoded = "";
                            state = 16;
                            index = 17;
                            continue decode;
                        case 16:
                            table[index] = value;
                            encoded = "";
                            state = 17;
                            index = 18;
                            continue decode;
                        case 17:
                            table[index] = value;
                            encoded = "";
                            state = 18;
                            index = 19;
                            continue decode;
                        case 18:
                            table[index] = value;
                            encoded = "";
                            state = 19;
                            index = 20;
                            continue decode;
                        case 19:
                            table[index] = value;
                            encoded = "";
                            state = 20;
                            index = 21;
                            continue decode;
                        case 20:
                            table[index] = value;
                            index = 22;
                            encoded = "";
                            state = 21;
                            continue decode;
                        case 21:
                            table[index] = value;
                            // The static field is assigned only here, after entry 22, so methods
                            // only ever see a fully filled table.
                            strings = table;
                            break decode;
                        default:
                            table[index] = value;
                            encoded = "";
                            state = 0;
                            index = 1;
                            continue decode;
                    }
                }
                pending = 1;
            }
        }
    }

    /**
     * Parses a batch, resolves the conversation from the first message that parses, then saves all
     * of them there together with the unread count and the newest message. The task yields null
     * when nothing parses, when no conversation is found, or when the save does not report true.
     * Every message is stored in that one conversation, so the batch is expected to share a
     * target.
     */
    public static Task<List<ConversationMessage>> buildMessageList(long id, List<GroupProtos.GroupMemberProto> list, Map<Long, PushProtos.ReceiptInfo> map, Collection<Long> unreadIds, Collection<Long> otherIds) {
        final List messages = new ArrayList<>();
        // Compared with each sender id to decide direction: equal means a message this user sent,
        // anything else is received.
        long currentUserId = UserSession.getUserId();
        long unreadCount = 0L;
        InternalConversation conversation = null;
        ConversationMessage latestMessage = null;
        for (GroupProtos.GroupMemberProto item : list) {
            // A fresh options object per item, because parseMessage stores it on the message;
            // sharing one would make all messages share settings.
            MessageSendingOptions options = new MessageSendingOptions();
            options.setShowNotification(!item.getSendOptions().getNoShowNotification());
            options.setCustomNotificationEnabled(item.getPayload().getNotification().isCustomNotificationEnabled());
            options.setNotificationTitle(item.getPayload().getNotification().getTitle().toStringUtf8());
            options.setNotificationText(item.getPayload().getNotification().getText().toStringUtf8());
            options.setNotificationAtPrefix(item.getPayload().getNotification().getAtPrefix().toStringUtf8());
            // With no count in the proto, each message counts as 1 toward unread; with msgCount 3
            // it adds 3.
            options.setMsgCount(item.getSendOptions().hasMsgCount() ? item.getSendOptions().getMsgCount() : 1);
            String json;
            long createTime;
            long msgId;
            MessageDirect direct;
            long unreceiptMtime;
            int unreceiptCnt;
            if (item.getSenderId() == currentUserId) {
                // Receipt info is looked up only for the user's own messages; a missing entry
                // leaves unreceipt count and time at 0, which parseMessage then replaces with the
                // create time.
                PushProtos.ReceiptInfo receiptInfo = map.get(item.getMsgId());
                if (receiptInfo != null) {
                    int receiptCnt = receiptInfo.getUnreceiptCnt();
                    long receiptMtime = receiptInfo.getUnreceiptMtime();
                    String[] strings = MessageFactory.strings;
                    Logger.debug(strings[1], new StringBuilder(strings[2]).append(receiptCnt).append(strings[4]).append(receiptMtime).toString());
                    unreceiptMtime = receiptMtime;
                    unreceiptCnt = receiptCnt;
                    json = item.getPayload().getJson().toStringUtf8();
                    direct = MessageDirect.send;
                    createTime = item.getCreateTime();
                    msgId = item.getMsgId();
                } else {
                    json = item.getPayload().getJson().toStringUtf8();
                    direct = MessageDirect.send;
                    createTime = item.getCreateTime();
                    msgId = item.getMsgId();
                    unreceiptMtime = 0L;
                    unreceiptCnt = 0;
                }
            } else {
                json = item.getPayload().getJson().toStringUtf8();
                direct = MessageDirect.receive;
                createTime = item.getCreateTime();
                msgId = item.getMsgId();
                unreceiptMtime = 0L;
                unreceiptCnt = 0;
            }
            // reportError is true, so a malformed item posts a MessageCache event and is skipped;
            // the rest of the batch still goes on.
            ConversationMessage parsed = parseMessage(json, direct, createTime, msgId, unreceiptCnt, unreceiptMtime, options, true);
            if (parsed != null) {
                messages.add(parsed);
                // Resolved once: later messages reuse the first conversation found, even if their
                // own target differs.
                if (conversation == null) {
                    conversation = findConversation(parsed);
                }
                if (conversation != null) {
                    // Counts only received messages newer than the conversation's last message
                    // date whose server id is in unreadIds; two such messages with default counts
                    // give unreadCount 2.
                    if (parsed.getDirect() == MessageDirect.receive && parsed.getCreateTime() > conversation.getLastMsgDate() && unreadIds.contains(parsed.getServerMessageId())) {
                        unreadCount += options.getMsgCount();
                    }
                    parsed.setTargetInfo(conversation.getTargetInfo());
                }
                // A strict greater-than keeps the earlier message on equal create times, so the
                // first one seen wins a tie.
                if (latestMessage == null || parsed.getCreateTime() > latestMessage.getCreateTime()) {
                    latestMessage = parsed;
                }
            }
        }
        // An empty list is checked before the conversation, so a batch where every item failed to
        // parse logs a different warning.
        if (messages.isEmpty()) {
            String[] strings = MessageFactory.strings;
            Logger.warn(strings[1], strings[3]);
            return Task.forResult(null);
        } else if (conversation == null) {
            String[] strings = MessageFactory.strings;
            Logger.warn(strings[1], strings[0]);
            return Task.forResult(null);
        } else {
            // Sorted by time before saving, so saveMessages gets the list in the comparator's
            // order whatever order the protos came in.
            Collections.sort(messages, new CallbackDispatcher.MessageTimeComparator());
            return conversation.saveMessages(id, messages, unreadIds, otherIds, latestMessage, unreadCount).continueWith(new Continuation() {
                @Override
                public final Object then(Task result) throws Exception {
                    // The save result is treated as a Boolean; only a non-null true hands back the
                    // list, which the caller sees as the saved messages.
                    if (result.getResult() != null && (Boolean) result.getResult()) {
                        return messages;
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Builds a message from its JSON body in four checks. Unparseable JSON returns null with no
     * event. Missing core fields post 871314, any version but 1 posts 871313, and a non-numeric
     * group or chatroom target posts 871315; those three events are posted only when reportError
     * is true. A message that passes gets defaults, server ids, content, direction and status. It
     * does not touch any conversation.
     */
    public static ConversationMessage parseMessage(String json, MessageDirect direct, long createTime, long serverMessageId, int unreceiptCnt, long unreceiptMtime, MessageSendingOptions options, boolean reportError) {
        ConversationMessage conversationMessage = JsonUtils.fromJsonClass(json, ConversationMessage.class);
        if (conversationMessage == null) {
            String[] strings = MessageFactory.strings;
            Logger.warn(strings[1], strings[16]);
            return null;
        }
        int version = conversationMessage.getVersion();
        String targetID = conversationMessage.getTargetID();
        String fromID = conversationMessage.getFromID();
        String contentTypeName = conversationMessage.getContentTypeName();
        JsonElement contentJson = conversationMessage.getContentJson();
        // Version 0 or below is caught here with the field check, so the next branch only sees
        // positive versions other than 1; only version 1 gets through.
        if (version <= 0 || CryptoUtil.isEmptySequence(targetID) || CryptoUtil.isEmptySequence(fromID) || contentTypeName == null || contentJson == null) {
            String[] strings = MessageFactory.strings;
            String reason = strings[7];
            Logger.error(strings[1], new StringBuilder(strings[13]).append(reason).append(strings[9]).append(version).append(strings[5]).append(targetID).append(strings[8]).append(fromID).append(strings[12]).append(contentTypeName).append(strings[18]).append(contentJson).toString());
            if (reportError) {
                MessageCache.getInstance();
                MessageCache.postMessageEvent(871314, reason, null);
            }
            return null;
        } else if (1 != conversationMessage.getVersion()) {
            String[] strings = MessageFactory.strings;
            String reason = strings[17];
            Logger.error(strings[1], new StringBuilder(strings[13]).append(reason).append(strings[9]).append(conversationMessage.getVersion()).toString());
            if (reportError) {
                MessageCache.getInstance();
                MessageCache.postMessageEvent(871313, reason, null);
            }
            return null;
        } else {
            // Group and chatroom targets must be numeric ids; a single-chat target may be any
            // non-empty string.
            if (ConversationType.group == conversationMessage.getTargetType() || ConversationType.chatroom == conversationMessage.getTargetType()) {
                try {
                    Long.parseLong(targetID);
                } catch (NumberFormatException e) {
                    String reason = MessageFactory.strings[14];
                    Logger.error(MessageFactory.strings[1], MessageFactory.strings[10]);
                    if (reportError) {
                        MessageCache.getInstance();
                        MessageCache.postMessageEvent(871315, reason, null);
                    }
                    return null;
                }
            }
            ConversationType targetType = conversationMessage.getTargetType();
            String targetAppKey = conversationMessage.getTargetAppKey();
            String fromAppKey = conversationMessage.getFromAppKey();
            // A message with no target type is treated as a single chat, and the default is
            // written back onto the message.
            if (targetType == null) {
                String[] strings = MessageFactory.strings;
                Logger.info(strings[1], strings[11]);
                conversationMessage.setTargetType(ConversationType.single);
                targetType = ConversationType.single;
            }
            // Only single chats get the local app key as target key; group and chatroom keys are
            // left as parsed.
            if (targetType == ConversationType.single && CryptoUtil.isEmptySequence(targetAppKey)) {
                conversationMessage.setTargetAppKey(AppConfig.getAppKey());
            }
            if (CryptoUtil.isEmptySequence(fromAppKey)) {
                String[] strings = MessageFactory.strings;
                Logger.info(strings[1], strings[6]);
                conversationMessage.setFromAppKey(AppConfig.getAppKey());
            }
            // Create time is set before the send branch below may reassign the local variable, so
            // the message keeps the server create time even when receipt time differs.
            conversationMessage.setCreateTime(createTime);
            conversationMessage.setServerMessageId(Long.valueOf(serverMessageId));
            ContentType contentType;
            try {
                contentType = ContentType.valueOf(contentTypeName);
            } catch (IllegalArgumentException e) {
                Logger.warn(MessageFactory.strings[1], MessageFactory.strings[15]);
                contentType = ContentType.unknown;
                conversationMessage.rawJson = json;
            }
            conversationMessage.setContentType(contentType);
            conversationMessage.setContentTypeName(contentTypeName);
            conversationMessage.setContent(MessageContent.fromJson(contentJson, contentType));
            conversationMessage.setDirect(direct);
            conversationMessage.setSendingOptions(options);
            if (direct == MessageDirect.send) {
                // A nonzero receipt time replaces the create time only for unreceipt tracking:
                // createTime 1000 with receipt time 0 stores 1000, while receipt time 1500 stores
                // 1500.
                if (0L != unreceiptMtime) {
                    createTime = unreceiptMtime;
                }
                conversationMessage.setStatus(MessageStatus.send_success);
                conversationMessage.setUnreceiptCnt(unreceiptCnt);
                conversationMessage.setUnreceiptMtime(createTime);
            } else {
                // For a received single chat the sender is the other party, so target key, id and
                // name are copied from the from fields; the conversation is then keyed by the
                // sender.
                if (targetType == ConversationType.single) {
                    conversationMessage.setTargetAppKey(conversationMessage.getFromAppKey());
                    conversationMessage.setTargetID(conversationMessage.getFromID());
                    conversationMessage.setTargetName(conversationMessage.getFromName());
                }
                // Null content, or content that does not ask for auto-download on receive, is
                // marked receive_success; content that does ask is marked receive_fail.
                conversationMessage.setStatus((conversationMessage.getContent() == null || !conversationMessage.getContent().needAutoDownloadWhenRecv()) ? MessageStatus.receive_success : MessageStatus.receive_fail);
            }
            return conversationMessage;
        }
    }

    /**
     * Adds an already parsed message to its conversation and returns what addMessage returns; a
     * null input or an unresolved conversation gives null with no event posted.
     */
    private static Message toMessage(ConversationMessage conversationMessage) {
        if (conversationMessage == null) {
            return null;
        }
        InternalConversation conversation = findConversation(conversationMessage);
        if (conversation == null) {
            String[] strings = MessageFactory.strings;
            Logger.warn(strings[1], strings[0]);
            return null;
        }
        // The flag passed to addMessage uses the same received-and-newer rule as the batch unread
        // count, and the count falls back to 1 when the message has no sending options.
        ConversationMessage addedMessage = conversation.addMessage(conversationMessage, conversationMessage.getDirect() == MessageDirect.receive && conversationMessage.getCreateTime() > conversation.getLastMsgDate(), conversationMessage.getSendingOptions() != null ? conversationMessage.getSendingOptions().getMsgCount() : 1);
        if (addedMessage != null) {
            addedMessage.setTargetInfo(conversation.getTargetInfo());
        }
        return addedMessage;
    }

    /**
     * Handles one cached chat-room packet. A null packet, empty JSON or any exception thrown while
     * parsing or storing posts event 871315 and returns null. If parseMessage rejects the JSON it
     * has already posted its own event, and null comes back without a second one.
     */
    public static Message fromCachedPacket(ChatRoomProtos.CachedPacket cachedPacket, int unreceiptCnt) {
        String reason;
        if (cachedPacket != null) {
            // Direction is chosen the same way as in the batch path, by comparing sender id with
            // the current user id.
            MessageDirect direct = cachedPacket.getSenderId() == UserSession.getUserId() ? MessageDirect.send : MessageDirect.receive;
            String json = cachedPacket.getJson().toStringUtf8();
            if (!TextUtils.isEmpty(json)) {
                try {
                    String[] strings = MessageFactory.strings;
                    Logger.debug(strings[1], new StringBuilder(strings[20]).append(json).toString());
                    // No sending options are built for packets, so toMessage counts the message as
                    // 1; the packet create time is passed as receipt time, so sent messages get
                    // unreceiptMtime equal to their create time.
                    Message message = toMessage(parseMessage(json, direct, cachedPacket.getCreateTime(), cachedPacket.getMsgId(), unreceiptCnt, cachedPacket.getCreateTime(), null, true));
                    Logger.debug(strings[1], new StringBuilder(strings[19]).append(message).toString());
                    return message;
                } catch (Exception e) {
                    String[] strings = MessageFactory.strings;
                    Logger.error(strings[1], new StringBuilder(strings[22]).append(e.getMessage()).toString(), e);
                    MessageCache.getInstance();
                    reason = strings[14];
                }
            } else {
                String[] strings = MessageFactory.strings;
                Logger.error(strings[1], strings[21]);
                MessageCache.getInstance();
                reason = strings[14];
            }
        } else {
            String[] strings = MessageFactory.strings;
            Logger.error(strings[1], strings[21]);
            MessageCache.getInstance();
            reason = strings[14];
        }
        // Reached only from the three failure branches above, which all set the same reason before
        // falling through here.
        MessageCache.postMessageEvent(871315, reason, null);
        return null;
    }

    /**
     * Single-item version of the batch path: it builds sending options as buildMessageList does,
     * but adds the message through toMessage instead of a batch save. The failure handling and
     * event code match fromCachedPacket.
     */
    public static Message fromSendItem(GroupProtos.GroupMemberProto item, int unreceiptCnt) {
        String reason;
        if (item != null) {
            MessageDirect direct = item.getSenderId() == UserSession.getUserId() ? MessageDirect.send : MessageDirect.receive;
            String json = item.getPayload().getJson().toStringUtf8();
            if (!TextUtils.isEmpty(json)) {
                try {
                    String[] strings = MessageFactory.strings;
                    Logger.debug(strings[1], new StringBuilder(strings[20]).append(json).toString());
                    MessageSendingOptions options = new MessageSendingOptions();
                    options.setShowNotification(!item.getSendOptions().getNoShowNotification());
                    options.setCustomNotificationEnabled(item.getPayload().getNotification().isCustomNotificationEnabled());
                    options.setNotificationTitle(item.getPayload().getNotification().getTitle().toStringUtf8());
                    options.setNotificationText(item.getPayload().getNotification().getText().toStringUtf8());
                    options.setNotificationAtPrefix(item.getPayload().getNotification().getAtPrefix().toStringUtf8());
                    options.setMsgCount(item.getSendOptions().hasMsgCount() ? item.getSendOptions().getMsgCount() : 1);
                    // As with cached packets, the item create time is passed as receipt time, so a
                    // sent message's unreceiptMtime equals its create time; no receipt map is
                    // consulted here.
                    Message message = toMessage(parseMessage(json, direct, item.getCreateTime(), item.getMsgId(), unreceiptCnt, item.getCreateTime(), options, true));
                    Logger.debug(strings[1], new StringBuilder(strings[19]).append(message).toString());
                    return message;
                } catch (Exception e) {
                    String[] strings = MessageFactory.strings;
                    Logger.error(strings[1], new StringBuilder(strings[22]).append(e.getMessage()).toString(), e);
                    MessageCache.getInstance();
                    reason = strings[14];
                }
            } else {
                String[] strings = MessageFactory.strings;
                Logger.error(strings[1], strings[21]);
                MessageCache.getInstance();
                reason = strings[14];
            }
        } else {
            String[] strings = MessageFactory.strings;
            Logger.error(strings[1], strings[21]);
            MessageCache.getInstance();
            reason = strings[14];
        }
        MessageCache.postMessageEvent(871315, reason, null);
        return null;
    }

    /**
     * Opens or finds the conversation for the message's target through ConversationCache, passing
     * the message create time, and sets its title. Returns null when the cache gives none.
     */
    private static InternalConversation findConversation(ConversationMessage conversationMessage) {
        String targetID = conversationMessage.getTargetID();
        String targetName = conversationMessage.getTargetName();
        String targetAppKey = conversationMessage.getTargetAppKey();
        ConversationType targetType = conversationMessage.getTargetType();
        InternalConversation conversation = ConversationCache.getInstance().openConversationWithTime(targetType, targetID, targetAppKey, targetName, conversationMessage.getCreateTime());
        if (conversation == null) {
            return null;
        }
        // Single chats take the title from the message's fromName; groups and chatrooms use the
        // target name.
        if (targetType == ConversationType.single) {
            conversation.setTitle(conversationMessage.getFromName());
        } else {
            conversation.setTitle(targetName);
        }
        return conversation;
    }
}

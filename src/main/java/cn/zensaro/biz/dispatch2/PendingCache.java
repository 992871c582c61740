/*
 * Routes each raw frame handed to dispatchPacket. parsePacket turns the status and bytes into a
 * ReceivedPacket, and the command number then picks a handler. Server pushes go to sync managers,
 * caches or the EventBus, while other commands complete the BaseRequest waiting in
 * RequestDispatcher.pendingRequests under the same serial. closeChannel and stopChannel reach
 * those pending requests by serial to end them. handleNotificationClick works on a background
 * task, clearing a conversation's unread count and then either posting a NotificationClickEvent or
 * launching the app. Shared state is the static string table filled at class load and the
 * processedGroupIds list that syncGroupMembers uses to handle each group id once.
 */
package cn.zensaro.biz.dispatch2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.UserLookup;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.conversation2.ContactSyncManager;
import cn.zensaro.biz.conversation2.ConversationSyncManager;
import cn.zensaro.biz.conversation2.PollManager;
import cn.zensaro.biz.dispatch.PacketRouter;
import cn.zensaro.biz.dispatch.ReceivedPacket;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.biz.dispatch.proto.ChatRoomProtos;
import cn.zensaro.biz.dispatch.proto.GroupProtos;
import cn.zensaro.biz.dispatch.proto.PacketHeader;
import cn.zensaro.biz.dispatch.proto.UserProtos;
import cn.zensaro.biz.dispatch.request.Commands;
import cn.zensaro.biz.dispatch.request.BaseRequest;
import cn.zensaro.biz.dispatch.request.Packet;
import cn.zensaro.biz.notification.MessageCache;
import bolts.Task;
import cn.zensaro.log.Logger;
import cn.zensaro.reflect.EventBus;
import com.google.protobuf.ByteString;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.ChatRoomNotificationEvent;
import cn.jpush.im.android.api.event.CommandNotificationEvent;
import cn.jpush.im.android.api.event.NotificationClickEvent;
import cn.jpush.im.android.api.jmrtc.JMRtcNotificationEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Holds only static members, and every entry point takes the serial of the frame or request it
 * concerns; apart from STRINGS, the only mutable state is processedGroupIds.
 */
public final class PendingCache {

    /**
     * Log tags and messages, read by index throughout this class and by the notification-click
     * task through PendingCache.STRINGS; the static block below fills it once, before any method
     * can run.
     */
    private static final String[] STRINGS;

    /**
     * Group ids already handed to MessageCache by syncGroupMembers. It is public and static, so it
     * lives for the whole process, and no code in this class removes entries, so each group is
     * handled at most once per process.
     */
    public static List<Long> processedGroupIds = new
            ArrayList<Long>();

    // 解码字符串表
    static {
        // 29 slots, one per pass of the loop below; the index used in each log call depends on
        // this fixed fill order.
        String[] table = new String[29];
        String encoded = "";
        int step = -1;
        int slot = 0;
        // Each pass turns the current text into chars, rewrites each char in place with XOR,
        // interns the result and stores it in table[slot]. The step value then picks the next
        // slot: step -1 (the default case) fills slot 0, step 0 fills slot 1, and so on up to step
        // 27, which fills slot 28, publishes the table and leaves the loop.
        decodeLoop: while (true) {
            char[] chars = encoded.toCharArray();
            int length;
            int count = length = chars.length;
            int pos = 0;
            int pending;
            // A one-char text enters the transform state at once. A longer text first passes the
            // length check and then alternates between transforming one char and rechecking the
            // position; an empty text is stored straight away.
            if (count == 1) {
                pending = 1;
            } else {
                pending = 0;
            }
            while (true) {
                if (pending != 0) {
                    int keyIndex = pos;
                    while (true) {
                        char ch = chars[pos];
                        int keyPos = keyIndex % 5;
                        // The key value depends only on the char's index mod 5, so indices 0, 5
                        // and 10 share one value and indices 1 and 6 share another; XOR with the
                        // same value undoes itself.
                        chars[pos] = (char) (ch ^ (keyPos != 0 ? keyPos != 1 ? keyPos != 2 ? keyPos != 3 ? 93 : 126 : 27 : 20 : 52));
                        keyIndex++;
                        // For a non-empty text this inner loop always exits after one char, and
                        // the assignment after it moves pos past that char.
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = keyIndex;
                    pending = 0;
                    continue;
                }
                // Once pos has reached the length, every char has been transformed and the
                // finished text is stored.
                if (length <= pos) {
                    String decoded = new String(chars).intern();
                    switch (step) {
                        case 0:
                            table[slot] = decoded;
                            encoded = "";
                            step = 1;
                            slot = 2;
                            continue decodeLoop;
                        case 1:
                            table[slot] = decoded;
                            encoded = "";
                            step = 2;
                            slot = 3;
                            continue decodeLoop;
                        case 2:
                            table[slot] = decoded;
                            encoded = "";
                            step = 3;
                            slot = 4;
                            continue decodeLoop;
                        case 3:
                            table[slot] = decoded;
                            encoded = "";
                            step = 4;
                            slot = 5;
                            continue decodeLoop;
                        case 4:
                            table[slot] = decoded;
                            encoded = "";
                            step = 5;
                            slot = 6;
                            continue decodeLoop;
                        case 5:
                            table[slot] = decoded;
                            encoded = "";
                            step = 6;
                            slot = 7;
                            continue decodeLoop;
                        case 6:
                            table[slot] = decoded;
                            encoded = "";
                            step = 7;
                            slot = 8;
                            continue decodeLoop;
                        case 7:
                            table[slot] = decoded;
                            encoded = "";
                            step = 8;
                            slot = 9;
                            continue decodeLoop;
                        case 8:
                            table[slot] = decoded;
                            encoded = "";
                            step = 9;
                            slot = 10;
                            continue decodeLoop;
                        case 9:
                            table[slot] = decoded;
                            encoded = "";
                            step = 10;
                            slot = 11;
                            continue decodeLoop;
                        case 10:
                            table[slot] = decoded;
                            encoded = "";
                            step = 11;
                            slot = 12;
                            continue decodeLoop;
                        case 11:
                            table[slot] = decoded;
                            encoded = "";
                            step = 12;
                            slot = 13;
                            continue decodeLoop;
                        case 12:
                            table[slot] = decoded;
                            encoded = "";
                            step = 13;
                            slot = 14;
                            continue decodeLoop;
                        case 13:
                            table[slot] = decoded;
                            encoded = "";
                            step = 14;
                            slot = 15;
                            continue decodeLoop;
                        case 14:
                            table[slot] = decoded;
                            encoded = "";
                            step = 15;
                            slot = 16;
                            continue decodeLoop;
                        case 15:
                            table[slot] = decoded;
                            encoded = "";
                            step = 16;
                            slot = 17;
                            continue decodeLoop;
                        case 16:
                            table[slot] = decoded;
                            encoded = "";
                            step = 17;
                            slot = 18;
                            continue decodeLoop;
                        case 17:
                            table[slot] = decoded;
                            encoded = "";
                            step = 18;
                            slot = 19;
                            continue decodeLoop;
                        case 18:
                            table[slot] = decoded;
                            encoded = "";
                            step = 19;
                            slot = 20;
                            continue decodeLoop;
                        case 19:
                            table[slot] = decoded;
                            slot = 21;
                            encoded = "";
                            step = 20;
                            continue decodeLoop;
                        case 20:
                            table[slot] = decoded;
                            slot = 22;
                            encoded = "";
                            step = 21;
                            continue decodeLoop;
                        case 21:
                            table[slot] = decoded;
                            slot = 23;
                            encoded = "";
                            step = 22;
                            continue decodeLoop;
                        case 22:
                            table[slot] = decoded;
                            slot = 24;
                            encoded = "";
                            step = 23;
                            continue decodeLoop;
                        case 23:
                            table[slot] = decoded;
                            slot = 25;
                            encoded = "";
                            step = 24;
                            continue decodeLoop;
                        case 24:
                            table[slot] = decoded;
                            slot = 26;
                            encoded = "";
                            step = 25;
                            continue decodeLoop;
                        case 25:
                            table[slot] = decoded;
                            encoded = "";
                            step = 26;
                            slot = 27;
                            continue decodeLoop;
                        case 26:
                            table[slot] = decoded;
                            slot = 28;
                            encoded = "";
                            step = 27;
                            continue decodeLoop;
                        case 27:
                            table[slot] = decoded;
                            // Only this last step assigns STRINGS, so the field is set exactly
                            // once, after all 29 slots are filled.
                            STRINGS = table;
                            break decodeLoop;
                        // The first pass, with step still -1, lands here and fills slot 0.
                        default:
                            table[slot] = decoded;
                            encoded = "";
                            step = 0;
                            slot = 1;
                            continue decodeLoop;
                    }
                }
                pending = 1;
            }
        }
    }

    /**
     * Handles one received frame. The status and bytes are parsed, and a null parse or a null
     * packet ends the call after logging. Commands other than login are dropped unless the user is
     * logged in, and the command number then selects a handler. Example: a reply to a request sent
     * with serial 42 carries a command with no case of its own, so the default branch finds
     * pendingRequests entry 42 and calls its onResponse.
     */
    public static void dispatchPacket(int status, long serial, byte[] bufs) {
        ReceivedPacket receivedPacket = parsePacket(status, serial, bufs);
        Logger.v(STRINGS[2], STRINGS[19]);
        boolean needReconnect;
        if(receivedPacket == null){
            Logger.e(STRINGS[2], STRINGS[14]);
            needReconnect = false;
        }else{
            // PacketRouter decides from the parsed packet whether the bytes must be parsed again;
            // a null parse skips that check.
            needReconnect = PacketRouter.shouldReconnect(receivedPacket);
        }
        // 需要时重新解析数据包
        if(needReconnect){
            // Builds a fresh ReceivedPacket from the same status, serial and bytes, replacing the
            // first one. parsePacket returns null only for null bytes or a status other than 100,
            // so with the same arguments this result is non-null as the first one was.
            receivedPacket = parsePacket(status, serial, bufs);
        }
        if (receivedPacket == null) {
            // Reached only when the first parse failed, so the value appended to the log is null.
            Logger.d(STRINGS[5], STRINGS[18] + receivedPacket);
            return;
        }
        // A parsed frame can still carry no packet; that case is logged and dropped.
        Packet packet = receivedPacket.getPacket();
        if (packet == null) {
            Logger.ww(STRINGS[5], STRINGS[15]);
            return;
        }
        Logger.d(STRINGS[5], STRINGS[17] + packet.toString());
        int cmd = packet.getCommand();
        Logger.dd(STRINGS[5], STRINGS[16] + cmd);
        // Login is the only command let through before checkLoggedIn passes. Every other command
        // returns here when the check fails, before any handler or pending request sees the
        // packet.
        if (cmd != Commands.LOGIN && !CallbackDispatcher.checkLoggedIn(STRINGS[11])) {
            return;
        }
        // Each case ends in break or return, so exactly one handler runs per packet.
        switch (cmd) {
            case Commands.PUSH_GROUP_EVENT: {
                GroupProtos.EventNotificationProto eventNotification =
                        (GroupProtos.EventNotificationProto) packet.getBody();
                // Event type 1 is acknowledged before the event is handled: the bytes are parsed
                // again, and PacketRouter.acknowledge gets the serial and the fresh packet. A null
                // parse or a null packet skips the ack, but the event is still handled below.
                if (1 == eventNotification.getEventType()) {
                    ReceivedPacket ackReceived = parsePacket(status, serial, bufs);
                    if (ackReceived != null) {
                        Packet ackPacket = ackReceived.getPacket();
                        Logger.v(STRINGS[2], STRINGS[13]);
                        if (ackPacket == null) {
                            Logger.e(STRINGS[2], STRINGS[21]);
                        } else {
                            PacketRouter.acknowledge(serial, ackPacket);
                        }
                    }
                }
                // Every group event reaches the manager, whether or not an ack was sent.
                EventNotificationManager.getInstance().handle(eventNotification);
            }
            break;
            case Commands.PUSH_MESSAGES: {
                syncGroupMembers(packet);
            }
            break;
            // Command 39 is only logged; no handler or pending request receives it.
            case 39: {
                Logger.d(STRINGS[5], STRINGS[12]);
            }
            break;
            case 40: {
                ConversationSyncManager.getInstance().handlePacket(packet);
            }
            break;
            case Commands.PUSH_CHAT_ROOM_MESSAGE: {
                // A second login check with its own tag; if it fails here, the chat-room message
                // is logged and dropped.
                if (!CallbackDispatcher.checkLoggedIn(STRINGS[7])) {
                    Logger.ww(STRINGS[5], STRINGS[6]);
                    break;
                }
                ChatRoomProtos.CachedPacket chatRoomPacket = (ChatRoomProtos.CachedPacket) packet.getBody();
                Logger.ii(STRINGS[5], STRINGS[8] + chatRoomPacket.getRoomId());
                // The fetch runs in the background through MessageCache, and dispatchPacket
                // returns without waiting for it.
                MessageCache.getInstance().fetchInBackground(chatRoomPacket);
            }
            break;
            case Commands.PUSH_CHAT_ROOM_EVENT: {
                if (!CallbackDispatcher.checkLoggedIn(STRINGS[22])) {
                    Logger.ww(STRINGS[5], STRINGS[6]);
                    break;
                }

                ChatRoomProtos.ChatRoomEventProto eventProto =
                        (ChatRoomProtos.ChatRoomEventProto) packet.getBody();
                // Only six event types are mapped. Any other, including 134, logs an error and
                // returns from dispatchPacket without posting. Example: type 132 maps to
                // add_chatroom_blacklist and becomes a ChatRoomNotificationEvent with the room,
                // operator, target ids, event id and creation time from the proto.
                ChatRoomNotificationEvent.Type type = null;
                switch (eventProto.getEventType()) {
                    case 130:
                        type = ChatRoomNotificationEvent.Type.add_chatroom_admin;
                        break;
                    case 131:
                        type = ChatRoomNotificationEvent.Type.del_chatroom_admin;
                        break;
                    case 132:
                        type = ChatRoomNotificationEvent.Type.add_chatroom_blacklist;
                        break;
                    case 133:
                        type = ChatRoomNotificationEvent.Type.del_chatroom_blacklist;
                        break;
                    case 135:
                        type = ChatRoomNotificationEvent.Type.add_chatroom_silence;
                        break;
                    case 136:
                        type = ChatRoomNotificationEvent.Type.del_chatroom_silence;
                        break;
                    default:
                        Logger.ee(STRINGS[5], STRINGS[20]);
                        return;
                }
                ChatRoomNotificationEvent event = new ChatRoomNotificationEvent(
                        eventProto.getRoomId(), type, eventProto.getOperatorId(), eventProto.getTargetIds(),
                        eventProto.getEventId(), eventProto.getCreateTime());
                EventBus.getInstance().post(event);
            }
            break;
            case Commands.PUSH_COMMAND: {
                GroupProtos.CommandNotificationProto commandNotificationProto =
                        (GroupProtos.CommandNotificationProto) packet.getBody();
                long groupId = commandNotificationProto.getGroupId();
                long targetId = commandNotificationProto.getTargetId();
                int type = commandNotificationProto.getType();
                // The extra bytes are decoded as UTF-8 text, and the numeric type is mapped
                // through CommandNotificationEvent.Type.get before posting.
                String extra = commandNotificationProto.getExtra().toStringUtf8();
                CommandNotificationEvent event = new CommandNotificationEvent(groupId, targetId,
                        CommandNotificationEvent.Type.get(type), extra);
                EventBus.getInstance().post(event);
            }
            break;
            case 60: {
                PollManager.getInstance().handlePacket(packet);
            }
            break;
            case 63: {
                ContactSyncManager.getInstance().handlePacket(packet);
            }
            break;
            case Commands.PUSH_USER_UPDATE: {
                final UserProtos.UserUpdateNotification notification =
                        (UserProtos.UserUpdateNotification) packet.getBody();
                long uid = notification.getUid();
                // A boxed copy of the uid, captured by the callback below for the conversation
                // lookup.
                final Long userId = uid;
                // Type 3 first fetches the user's info and updates the cached conversation only in
                // a callback with response code 0. The update uses the info carried in the
                // notification, not the info the callback receives. The break leaves the switch
                // without waiting for the lookup.
                if (3 == notification.getEventType()) {
                    UserLookup.getUserInfo(uid, new GetUserInfoCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseMessage, UserInfo info) {
                            if (responseCode == 0) {
                                InternalConversation conversation = ConversationCache.getInstance()
                                        .getConversationById(userId);
                                if (conversation != null) {
                                    conversation.updateTargetInfo(notification.getInfo());
                                }
                            }
                        }
                    });
                    break;
                }
                // Type 4 updates the conversation cached under this uid right away. Other event
                // types are ignored, and in both cases a missing conversation is skipped.
                if (4 == notification.getEventType()) {
                    InternalConversation conversation = ConversationCache.getInstance().getConversationById(uid);
                    if (conversation != null) {
                        conversation.updateTargetInfo(notification.getInfo());
                    }
                }
            }
            break;
            case 1000: {
                //音视频事件通知
                Logger.d(STRINGS[5], STRINGS[23] + serial + STRINGS[25] + packet);
                // A pending request with this serial takes precedence: it gets the packet and the
                // call returns, so no event is posted for a reply to an outgoing request.
                BaseRequest request = RequestDispatcher.pendingRequests.get(serial);
                if (request != null) {
                    request.onResponse(packet);
                    return;
                }
                // A packet with no waiting request is posted with its body cast to ByteString; a
                // body of another type would throw ClassCastException here.
                EventBus.getInstance().post(new JMRtcNotificationEvent((ByteString) packet.getBody()));
            }
            break;
            default: {//交给等待该序号的请求处理
                // Any command without its own case is treated as the answer to an earlier request.
                // With no request pending under this serial, the packet is logged and dropped.
                BaseRequest request = RequestDispatcher.pendingRequests.get(serial);
                if (request == null) {
                    Logger.d(STRINGS[5], STRINGS[24]);
                    return;
                }
                request.onResponse(packet);
            }
            break;
        }
    }

    /**
     * Ends the request pending under serial by calling close(); when no request is pending, it
     * only logs.
     */
    public static void closeChannel(final long serial) {
        final BaseRequest request = RequestDispatcher.pendingRequests.get(serial);
        if (request == null) {
            Logger.d(STRINGS[5], STRINGS[26]);
            return;
        }
        request.close();
    }

    /**
     * Uses the same serial lookup as closeChannel but calls stop() on the request; a missing
     * request is only logged.
     */
    public static void stopChannel(final long serial) {
        final BaseRequest request = RequestDispatcher.pendingRequests.get(serial);
        if (request == null) {
            Logger.d(STRINGS[5], STRINGS[26]);
            return;
        }
        request.stop();
    }

    /**
     * Runs the click handling on a background task through Task.callInBackground and returns at
     * once. The Intent must carry the conversation's target id, app key and type name, and may
     * carry a server message id.
     */
    public static void handleNotificationClick(final Context context, final Intent intent) {
        Task.callInBackground(new Callable() {
            // This task's own table, filled by the same kind of loop as the outer class but with a
            // different key and 8 slots. The unqualified STRINGS in call() refers to this table,
            // while PendingCache.STRINGS is written out wherever the outer table is meant.
            private static final String[] STRINGS;

            // 解码字符串表
            static {
                String[] table = new String[8];
                String encoded = "";
                int step = -1;
                int slot = 0;
                // Follows the same steps as the outer loop: the default case fills slot 0, steps 0
                // to 5 fill slots 1 to 6, and step 6 fills slot 7 and publishes. Here break ends
                // the switch and then the inner while, which returns control to decodeLoop as
                // continue decodeLoop does in the outer loop.
                decodeLoop: while (true) {
                    char[] chars = encoded.toCharArray();
                    int length;
                    int count = length = chars.length;
                    int pos = 0;
                    int pending;
                    if (count == 1) {
                        pending = 1;
                    } else {
                        pending = 0;
                    }
                    while (true) {
                        if (pending != 0) {
                            int keyIndex = pos;
                            while (true) {
                                char ch = chars[pos];
                                int keyPos = keyIndex % 5;
                                chars[pos] = (char) ((keyPos != 0 ? keyPos != 1 ? keyPos != 2 ? keyPos != 3 ? 5 : 41 : 36 : 95 : 50) ^ ch);
                                keyIndex++;
                                if (length != 0) {
                                    break;
                                }
                                pos = length;
                            }
                            pos = keyIndex;
                            pending = 0;
                            continue;
                        }
                        if (length <= pos) {
                            String decoded = new String(chars).intern();
                            switch (step) {
                                case 0:
                                    table[slot] = decoded;
                                    encoded = "";
                                    step = 1;
                                    slot = 2;
                                    break;
                                case 1:
                                    table[slot] = decoded;
                                    encoded = "";
                                    step = 2;
                                    slot = 3;
                                    break;
                                case 2:
                                    table[slot] = decoded;
                                    encoded = "";
                                    step = 3;
                                    slot = 4;
                                    break;
                                case 3:
                                    table[slot] = decoded;
                                    encoded = "";
                                    step = 4;
                                    slot = 5;
                                    break;
                                case 4:
                                    table[slot] = decoded;
                                    encoded = "";
                                    step = 5;
                                    slot = 6;
                                    break;
                                case 5:
                                    table[slot] = decoded;
                                    slot = 7;
                                    encoded = "";
                                    step = 6;
                                    break;
                                case 6:
                                    table[slot] = decoded;
                                    STRINGS = table;
                                    break decodeLoop;
                                default:
                                    table[slot] = decoded;
                                    encoded = "";
                                    step = 0;
                                    slot = 1;
                                    break;
                            }
                            break;
                        }
                        pending = 1;
                    }
                }
            }

            @Override
            public Object call() throws Exception {
                String targetId = intent.getStringExtra(STRINGS[6]);
                String targetAppKey = intent.getStringExtra(STRINGS[1]);
                String conversationType = intent.getStringExtra(STRINGS[4]);
                // A missing id yields -1; whenever getMessage returns null, the latest message is
                // used instead.
                long serverMessageId = intent.getLongExtra(STRINGS[7], -1L);
                // ConversationType.valueOf throws on a null or unknown name, which fails the
                // background task before any unread count changes.
                InternalConversation conv = ConversationCache.getInstance().getConversation(ConversationType.valueOf(conversationType),
                        targetId, targetAppKey);
                if (conv != null) {
                    // The unread count is reset whether the click ends up posted as an event or
                    // handled by launching the app.
                    conv.resetUnreadCount();
                    // A subscriber to NotificationClickEvent takes over the click; only when there
                    // is none does the code launch the app itself.
                    if (EventBus.getInstance().hasSubscriber(NotificationClickEvent.class)) {
                        Message msg = conv.getMessage(serverMessageId);
                        if (msg == null) {
                            msg = conv.getLatestMessage();
                        }
                        NotificationClickEvent event = new NotificationClickEvent(
                                0, STRINGS[3], msg);
                        EventBus.getInstance().post(event);
                    } else {
                        Logger.dd(STRINGS[2], STRINGS[0]);
                        Intent launchIntent = context.getPackageManager()
                                .getLaunchIntentForPackage(context.getPackageName());
                        try {
                            if (launchIntent != null) {
                                // NEW_TASK is required when starting an activity from a
                                // non-activity Context; CLEAR_TOP removes activities above an
                                // existing instance of the launch activity, so that instance comes
                                // to the front.
                                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(launchIntent);
                            } else {
                                // getLaunchIntentForPackage returns null when the package has no
                                // launcher activity; the click then ends after logging.
                                Logger.ee(PendingCache.STRINGS[5],
                                        PendingCache.STRINGS[28]);
                            }
                        } catch (ActivityNotFoundException e) {
                            Logger.ee(PendingCache.STRINGS[5], PendingCache.STRINGS[27]);
                        }
                    }
                } else {
                    // No conversation is cached for this type, target and app key, so nothing is
                    // reset or launched.
                    Logger.w(STRINGS[2],
                            STRINGS[5]);
                }
                // The result is unused; the task runs only for its side effects.
                return null;
            }
        });
    }

    /**
     * 处理群成员信息的读取
     */
    private static void syncGroupMembers(Packet packet) {
        // Member pushes are dropped when this login check fails.
        if (!CallbackDispatcher.checkLoggedIn(STRINGS[7])) {
            Logger.ww(STRINGS[5], STRINGS[6]);
            return;
        }
        GroupProtos.GroupMembersProto groupMembersProto = (GroupProtos.GroupMembersProto) packet.getBody();
        PacketHeader.PacketMeta packetMeta = packet.getMeta();
        Logger.d(STRINGS[5], STRINGS[9] + packetMeta.getUserInfo().getUid());
        // The uin from the packet's user info is used only when its uid is positive; otherwise 0
        // is passed to every download.
        int uin = 0;
        if (packetMeta.getUserInfo().getUid() > 0) {
            uin = packetMeta.getUserInfo().getUin();
        }
        // Example: a packet listing groups 7, 7 and 9 with an empty processedGroupIds starts
        // downloads for 7 and 9 once each, and a later packet listing 9 skips it.
        for (GroupProtos.GroupMemberProto groupMember : groupMembersProto.getMembersList()) {
            Logger.ii(STRINGS[5], STRINGS[8] + groupMember.getGroupId());
            // 同一个群只处理一次
            if(processedGroupIds.contains(groupMember.getGroupId())) {
                Logger.d(STRINGS[5], STRINGS[10] + groupMember.getGroupId());
                continue;
            }
            // The id is recorded before the download starts, so a repeat of it is skipped even if
            // the download later fails.
            processedGroupIds.add(Long.valueOf(groupMember.getGroupId()));

            MessageCache.getInstance().downloadInBackground(groupMember, uin);
        }
    }

    /**
     * Returns null for null bytes or for any status other than 100. Status 100 wraps the bytes
     * with ByteBuffer.wrap, which shares the caller's array rather than copying it.
     */
    private static ReceivedPacket parsePacket(int status, long serial, byte[] bufs) {
        if (null == bufs) {
            Logger.ww(STRINGS[5], STRINGS[1]);
            return null;
        }
        ReceivedPacket receivedPacket = null;
        switch (status) {
            case 100 :
                receivedPacket = new ReceivedPacket(serial, ByteBuffer.wrap(bufs));
                break;
            default:
                Logger.dd(STRINGS[2], STRINGS[3]);
                break;
        }

        if (null == receivedPacket) {
            Logger.ww(STRINGS[5], STRINGS[4]);
            return null;
        } else {
            Logger.d(STRINGS[5], STRINGS[0] + receivedPacket.toString());
        }
        return receivedPacket;
    }
}

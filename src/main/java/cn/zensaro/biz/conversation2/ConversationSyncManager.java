/*
 * Turns server sync responses into per-conversation message fetches, through one shared instance
 * created lazily by getInstance. rebuildConversations walks the collected responses, merges every
 * conversation entry into one ConversationSyncTask per target id, records how many tasks exist,
 * then runs each one. Each task checks that the session user has not changed, finds or opens the
 * matching local single or group conversation, and hands the message id lists to the fetch
 * manager. Every outcome is reported through the listener's onComplete code. syncWithVersion
 * separately stores the server's version for the current user and acknowledges it. The user id,
 * version, responses, task manager and counters are inherited state that every step reads.
 */
package cn.zensaro.biz.conversation2;

import android.text.TextUtils;

import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.UserLookup;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.biz.dispatch.proto.ConversationProtos;
import cn.zensaro.biz.dispatch.request.Packet;
import cn.zensaro.biz.httptask.task.GetChatMsgTaskMng;
import cn.zensaro.log.Logger;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ConversationSyncManager extends SyncTask {

    /**
     * Keyed by target id, so entries for the same conversation across several responses share one
     * task. LinkedHashMap keeps first-seen order, so tasks start in the order their targets first
     * appeared.
     */
    private Map<String, ConversationSyncTask> tasks = new LinkedHashMap<String, ConversationSyncTask>();
    private static ConversationSyncManager instance;

    /**
     * Synchronized so that concurrent first calls cannot each create an instance.
     */
    public static synchronized ConversationSyncManager getInstance() {
        if (null == instance) {
            instance = new ConversationSyncManager();
        }
        return instance;
    }

    /**
     * The private constructor forces callers through getInstance. The fetch manager's shared
     * instance becomes the inherited task manager that every task uses.
     */
    private ConversationSyncManager() {
        super(GetChatMsgTaskMng.getInstance());
    }

    @Override
    protected final int getRemoteVersion(Packet response) {
        final ConversationProtos.SyncResponse res =
                (ConversationProtos.SyncResponse) response.getBody();
        return res.getStatus();
    }

    @Override
    protected final void syncWithVersion(long remoteVersion) {
        // If the session user changed after this sync started, the version is neither stored nor
        // acknowledged. This keeps one user's sync state from being written under another user.
        if (userId != UserSession.getUserId()) {
            Logger.warn(strings[0], strings[2]);
            return;
        }
        Logger.debug(strings[0], strings[1] + remoteVersion);
        // The version is stored before the acknowledgement is sent, so local state already matches
        // what the server is told.
        UserSession.setSyncVersion(UserSession.getUserId(), remoteVersion);

        // Each acknowledgement carries a fresh sequence number from the callback dispatcher.
        RequestDispatcher.requestSyncAck(remoteVersion, CallbackDispatcher.nextSequence());
    }

    @Override
    protected final void rebuildConversations(BasicCallback callback) {
        // The base work runs first. The cache, pending counter and task map are then emptied, so
        // tasks from an earlier run can never mix with this one.
        super.rebuildConversations(callback);
        taskManager.clearCache();
        pendingCount.set(0);
        tasks.clear();
        for (final Object o : responses.values()) {
            final ConversationProtos.SyncResponse res = (ConversationProtos.SyncResponse) o;
            // A zero version is treated as absent and leaves the previous value in place. After
            // the loop, version holds the last non-zero version seen in iteration order.
            if (0L != (res.getVersion())) {
                version = res.getVersion();
            }
            for (ConversationProtos.ConversationInfo con : res.getBody().getConversations()) {
                final String targetId = con.getTargetId().toStringUtf8();
                final List<ConversationProtos.MessageInfo> messages = con.getMessages();
                final List<ConversationProtos.MessageInfo> extraMessages = con.getExtraMessages();
                // A target seen again has its lists appended to the existing task. For example,
                // two responses that both carry target A with 2 and 3 messages give one task
                // holding 5 messages.
                ConversationSyncTask task = tasks.get(targetId);
                if (null != task) {
                    task.addMessages(messages);
                    task.addExtraMessages(extraMessages);
                } else {
                    task = new ConversationSyncTask(targetId, messages, extraMessages,
                            syncListener);
                    tasks.put(targetId, task);
                }
            }
        }
        // The total equals the number of distinct targets. It is set before any task runs, so
        // progress can be measured against it.
        this.setTotalCount(tasks.size());
        // The loop iterates over a snapshot, so changes to the tasks map while a task runs do not
        // affect it.
        for (final ConversationSyncTask task : new ArrayList<ConversationSyncTask>(tasks.values())) {
            task.execute();
        }
    }

    @Override
    protected final int getTaskCount() {
        return tasks.size();
    }

    @Override
    protected final int getMessageCount(Packet response) {
        final ConversationProtos.SyncResponse res =
                (ConversationProtos.SyncResponse) response.getBody();
        if (null == res.getBody()) {
            return 0;
        }
        return res.getBody().getTotalCount();
    }

    @Override
    protected final long getLatestVersion(Packet response) {
        final ConversationProtos.SyncResponse res =
                (ConversationProtos.SyncResponse) response.getBody();
        if (0L != (res.getVersion())) {
            this.version = res.getVersion();
        }
        return this.version;
    }

    @Override
    public final void reset() {
        super.reset();
        tasks.clear();
    }

    /**
     * Filled once by the static block below. syncWithVersion uses index 0 as the log tag, index 1
     * as the version message prefix, and index 2 as the user-mismatch warning.
     */
    private static final String[] strings;

    // Decodes the obfuscated log strings.
    static {
        // Each pass XORs every character of the current string with a key picked by its position
        // modulo 5, interns the result and stores it in the next slot. The step value moves the
        // passes through slots 0, 1 and 2. After slot 2 is filled, the array is published and the
        // outer loop ends.
        String[] decoded = new String[3];
        String encoded = "";
        int step = -1;
        int slot = 0;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length;
            int count = length = chars.length;
            int pos = 0;
            int pending;
            // The pending flag selects between two actions: transform the character at pos, or
            // check whether pos has reached the end.
            if (count == 1) {
                pending = 1;
            } else {
                pending = 0;
            }
            while (true) {
                if (pending != 0) {
                    int next = pos;
                    while (true) {
                        char ch = chars[pos];
                        int keyIndex = next % 5;
                        chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 36 : 79 : 25 : 16 : 21));
                        next++;
                        // For a non-empty string, the inner loop handles exactly one character per
                        // turn, and pos then advances by one.
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = next;
                    pending = 0;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    // A step of -1 fills slot 0 and a step of 0 fills slot 1; each then moves on
                    // to the next slot. A step of 1 fills the last slot.
                    if (step != 0) {
                        if (step == 1) {
                            decoded[slot] = value;
                            strings = decoded;
                            break decode;
                        }
                        decoded[slot] = value;
                        encoded = "";
                        step = 0;
                        slot = 1;
                    } else {
                        decoded[slot] = value;
                        encoded = "";
                        step = 1;
                        slot = 2;
                    }
                    break;
                }
                pending = 1;
            }
        }
    }

    /**
     * One task per target id, holding its own copies of the regular and extra message lists.
     * execute resolves the local conversation, and requestMessages asks the fetch manager for the
     * listed ids. The listener always receives one completion code per path through the code.
     */
    private final class ConversationSyncTask extends ItemSyncTask {
        private static final String[] strings;
        private List<ConversationProtos.MessageInfo> messages;
        private List<ConversationProtos.MessageInfo> extraMessages;

        // Decodes the obfuscated log strings.
        static {
            // Works like the outer decoder but spans 11 slots. The default case handles the
            // starting step of -1 and fills slot 0. Steps 0 through 8 each fill one slot and
            // advance. Step 9 fills slot 10, publishes the array and ends.
            String[] decoded = new String[11];
            String encoded = "";
            int step = -1;
            int slot = 0;
            decode:
            while (true) {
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
                        int next = pos;
                        while (true) {
                            char ch = chars[pos];
                            int keyIndex = next % 5;
                            chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 106 : 28 : 115 : 62 : 116));
                            next++;
                            if (length != 0) {
                                break;
                            }
                            pos = length;
                        }
                        pos = next;
                        pending = 0;
                        continue;
                    }
                    if (length <= pos) {
                        String value = new String(chars).intern();
                        switch (step) {
                            case 0:
                                decoded[slot] = value;
                                encoded = "";
                                step = 1;
                                slot = 2;
                                break;
                            case 1:
                                decoded[slot] = value;
                                encoded = "";
                                step = 2;
                                slot = 3;
                                break;
                            case 2:
                                decoded[slot] = value;
                                encoded = "";
                                step = 3;
                                slot = 4;
                                break;
                            case 3:
                                decoded[slot] = value;
                                encoded = "";
                                step = 4;
                                slot = 5;
                                break;
                            case 4:
                                decoded[slot] = value;
                                encoded = "";
                                step = 5;
                                slot = 6;
                                break;
                            case 5:
                                decoded[slot] = value;
                                encoded = "";
                                step = 6;
                                slot = 7;
                                break;
                            case 6:
                                decoded[slot] = value;
                                encoded = "";
                                step = 7;
                                slot = 8;
                                break;
                            case 7:
                                decoded[slot] = value;
                                encoded = "";
                                step = 8;
                                slot = 9;
                                break;
                            case 8:
                                decoded[slot] = value;
                                slot = 10;
                                encoded = "";
                                step = 9;
                                break;
                            case 9:
                                decoded[slot] = value;
                                strings = decoded;
                                break decode;
                            default:
                                decoded[slot] = value;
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

        ConversationSyncTask(String targetId,
                List<ConversationProtos.MessageInfo> messages,
                List<ConversationProtos.MessageInfo> extraMessages,
                SyncListener syncListener) {
            super(targetId, syncListener);
            // The lists are copied, so addMessages and addExtraMessages append to this task's own
            // lists and never to the response's lists.
            this.messages = new ArrayList<ConversationProtos.MessageInfo>(messages);
            this.extraMessages = new ArrayList<ConversationProtos.MessageInfo>(extraMessages);
        }

        private void requestMessages(String targetId, InternalConversation con, boolean inConv) {
            Logger.debug(strings[3], strings[7] + targetId + strings[2] + messages.size()
                    + strings[5] + extraMessages.size());
            // The session check is repeated here because the contact lookup in execute returns
            // asynchronously, and the user may log out or switch in between.
            if (ConversationSyncManager.this.userId != UserSession.getUserId()) {
                Logger.warn(strings[3], strings[9]);
                listener.onComplete(871300);
                return;
            }
            // Collects the ids of messages the current user sent, from both lists, and passes them
            // to the fetch manager alongside the two id lists.
            final Collection<Long> needCleanIds = new ArrayList<Long>();
            final List<Long> msgIds = new ArrayList<Long>();
            final List<Long> excludeMsgIds = new ArrayList<Long>();
            if (null != messages) {
                for (final ConversationProtos.MessageInfo message : messages) {
                    final long msgId = message.getMsgId();
                    Logger.info(strings[3], strings[6] + msgId + strings[8]
                            + message.getCreateTime());
                    msgIds.add(msgId);
                    if (ConversationSyncManager.this.userId == message.getSenderId()) {
                        needCleanIds.add(msgId);
                    }
                }
            }
            if (null != extraMessages) {
                for (final ConversationProtos.MessageInfo message : extraMessages) {
                    final long msgId = message.getMsgId();
                    Logger.info(strings[3], strings[0] + msgId + strings[10]
                            + message.getCreateTime());
                    excludeMsgIds.add(msgId);
                    if (ConversationSyncManager.this.userId == message.getSenderId()) {
                        needCleanIds.add(msgId);
                    }
                }
            }
            con.setMessageIds(msgIds);
            con.setMessageIds(excludeMsgIds);
            // With no ids to fetch, a conversation that execute just opened is deleted again, so
            // no empty conversation is left behind. The deletion uses the single or group call
            // that matches its type.
            if (msgIds.isEmpty() && excludeMsgIds.isEmpty() && !inConv) {
                if (con.getType() == ConversationType.single) {
                    JMessageClient.deleteSingleConversation(con.getTargetId(),
                            con.getTargetAppKey());
                } else {
                    JMessageClient.deleteGroupConversation(
                            Long.parseLong(con.getTargetId()));
                }
                Logger.info(strings[3], strings[4]);
                listener.onComplete(-100);
                return;
            } else if (msgIds.isEmpty() && excludeMsgIds.isEmpty()) {
                Logger.info(strings[3], strings[1]);
                listener.onComplete(-100);
                return;
            }
            // Fetching is asynchronous. The task finishes only when the callback below forwards
            // the manager's result code to the listener.
            taskManager.prepareToRequest(ConversationSyncManager.this.userId, appKey.get(), targetId,
                    new GetChatMsgTaskMng.GetMessageContentCallback() {
                        private static final String[] strings;

                        // Decodes the obfuscated log strings.
                        static {
                            // The same three-slot decoding as the outer class's static block,
                            // filling the log tag and two message parts used in gotResult.
                            String[] decoded = new String[3];
                            String encoded = "";
                            int step = -1;
                            int slot = 0;
                            decode:
                            while (true) {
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
                                        int next = pos;
                                        while (true) {
                                            char ch = chars[pos];
                                            int keyIndex = next % 5;
                                            chars[pos] = (char) (ch
                                                    ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 81 : 3 : 78 : 54 : 22));
                                            next++;
                                            if (length != 0) {
                                                break;
                                            }
                                            pos = length;
                                        }
                                        pos = next;
                                        pending = 0;
                                        continue;
                                    }
                                    if (length <= pos) {
                                        String value = new String(chars).intern();
                                        if (step != 0) {
                                            if (step == 1) {
                                                decoded[slot] = value;
                                                strings = decoded;
                                                break decode;
                                            }
                                            decoded[slot] = value;
                                            encoded = "";
                                            step = 0;
                                            slot = 1;
                                        } else {
                                            decoded[slot] = value;
                                            encoded = "";
                                            step = 1;
                                            slot = 2;
                                        }
                                        break;
                                    }
                                    pending = 1;
                                }
                            }
                        }

                        // Logs the result and forwards only the code. The cursor and entity are
                        // used just for the log line.
                        @Override
                        public final void gotResult(int code, String remoteCursor,
                                GetChatMsgTaskMng.ConvEntity convEntity) {
                            Logger.info(strings[0],
                                    strings[1] + code + strings[2] + convEntity);
                            listener.onComplete(code);
                        }
                    }, msgIds, excludeMsgIds, needCleanIds);
        }

        @Override
        protected final void execute() {
            // A user id of 0 means nobody is logged in. That case, or a user different from the
            // one this sync started for, ends the task with 871300.
            final long meId = UserSession.getUserId();
            if (0L == meId || ConversationSyncManager.this.userId != meId) {
                listener.onComplete(871300);
                return;
            }
            final String[] userIds = targetId.split("");
            // More than one part is treated as a one-to-one conversation. The contact is the last
            // part that differs from the current user. For example, parts 5 and 7 with meId 5 give
            // contact 7. When every part equals meId, contactId stays 0 and falls back to meId, a
            // chat with oneself.
            if (userIds.length > 1) {
                Long contactId = 0L;
                for (final String userId : userIds) {
                    if (Long.parseLong(userId) != meId) {
                        contactId = Long.parseLong(userId);
                    }
                }
                if (0L == contactId) {
                    contactId = meId;
                }
                // The lambda-style callback needs an effectively final copy, because contactId is
                // reassigned above.
                final Long finalId = contactId;
                UserLookup.queryContact(contactId, new UserLookup.ContactUpdateCallback(false) {
                    @Override
                    public final void gotResult(int code, String s, List<String> usernames) {
                        // Code 898002, an empty username list or an empty first username all end
                        // with -100. Any other non-zero code is forwarded unchanged.
                        if (code != 898002 && !usernames.isEmpty()
                                && !TextUtils.isEmpty(usernames.get(0))) {
                            if (code == 0 && !usernames.isEmpty()) {
                                final String displayName = UserLookup.getDisplayName(finalId);
                                final InternalConversation con = ConversationCache.getInstance()
                                        .getSingleConversation(usernames.get(0),
                                                displayName);
                                final boolean inConv;
                                final InternalConversation con2;
                                // A missing cached conversation is opened with time 0, and inConv
                                // is set to false. That flag lets requestMessages delete the
                                // conversation again if nothing is fetched.
                                if (con == null) {
                                    con2 = ConversationCache.getInstance()
                                            .openConversationWithTime(ConversationType.single,
                                                    usernames.get(0), displayName, null, 0L);
                                    inConv = false;
                                } else {
                                    con2 = con;
                                    inConv = true;
                                }
                                requestMessages(targetId, con2, inConv);
                            } else {
                                listener.onComplete(code);
                            }
                        } else {
                            listener.onComplete(-100);
                        }
                    }
                });
            } else if (userIds.length == 1) {
                // Exactly one part is read as a numeric group id. The local variable shadows the
                // string field, which is why the call below uses this.targetId.
                final long targetId = Long.parseLong(userIds[0]);
                final InternalConversation con =
                        ConversationCache.getInstance().getGroupConversation(targetId);
                final boolean inConv;
                final InternalConversation con2;
                // Same open-or-reuse rule as the single case. A new group conversation is opened
                // with an empty display name.
                if (con == null) {
                    con2 = ConversationCache.getInstance().openConversationWithTime(
                            ConversationType.group, userIds[0], "", null, 0L);
                    inConv = false;
                } else {
                    con2 = con;
                    inConv = true;
                }
                requestMessages(this.targetId, con2, inConv);
            }
        }

        /**
         * Null lists are ignored. Entries are appended as given, so duplicate message ids from
         * several responses are kept.
         */
        final void addMessages(List<ConversationProtos.MessageInfo> messages) {
            if (null != messages) {
                this.messages.addAll(messages);
            }
        }

        /**
         * Mirrors addMessages for the extra list. These ids become the exclude list in
         * requestMessages.
         */
        final void addExtraMessages(List<ConversationProtos.MessageInfo> extraMessages) {
            if (null != extraMessages) {
                this.extraMessages.addAll(extraMessages);
            }
        }

    }
}

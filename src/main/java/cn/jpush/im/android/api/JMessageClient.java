/*
 * Static entry point of the messaging API. Most calls check their arguments with checked, take a
 * fresh sequence number from CallbackDispatcher.nextSequence, and hand off to RequestDispatcher or
 * an HTTP task. Their results arrive later through the caller's callback. Multi-step work is
 * chained by recursion inside callbacks: uids resolves usernames one at a time, each sends one
 * request per uid after the previous reply, and groups fetches group infos one by one. The
 * conversation list reads the stored table and overlays any cached instances. init must come
 * first, because login reads the context it stores in AppContext.
 */
package cn.jpush.im.android.api;

import android.content.Context;

import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.UserLookup;
import cn.zensaro.biz.callback.MessageSendQueue;
import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.conversation.UpdateCallback;
import cn.zensaro.biz.conversation.InternalGroupInfo;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.db.ConversationTable;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.biz.download.MediaFileUploader;
import cn.zensaro.biz.httptask.task.GetBlackListTask;
import cn.zensaro.biz.httptask.task.GetBlockedGroupsTask;
import cn.zensaro.biz.httptask.task.GetGroupInfoTask;
import cn.zensaro.biz.httptask.task.GetUserInfoTask;
import cn.zensaro.core.config.AppConfig;
import cn.zensaro.reflect.EventBus;
import cn.jpush.im.android.api.callback.CreateGroupCallback;
import cn.jpush.im.android.api.callback.GetBlacklistCallback;
import cn.jpush.im.android.api.callback.GetGroupIDListCallback;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetGroupInfoListCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupBasicInfo;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.android.api.options.RegisterOptionalUserInfo;
import cn.jpush.im.api.BasicCallback;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.ByteString;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

// The SDK's entry point: each call goes to the internals (RequestDispatcher, the HTTP tasks, the caches).
public class JMessageClient {
    private static final String SDK_VERSION = "1.0.54";
    /**
     * Shared for building request JSON (registration info, user updates) and for decoding JSON
     * string replies in reply.
     */
    static final Gson GSON = new Gson();

    // the context and, through AppContext, the settings; storage opens per user; the caches
    public static void init(Context context, boolean msgRoaming) {
        // The context is stored first. The three getInstance calls run only for their side
        // effects, and their return values are discarded.
        AppContext.init(context);
        ConversationCache.getInstance();
        UserInfoManager.getInstance();
        GroupInfoManager.getInstance();
    }

    public static void registerEventReceiver(Object receiver) {
        EventBus.getInstance().register(receiver);
    }

    public static String getSdkVersionString() {
        return SDK_VERSION;
    }

    // server: requestUserRegister (refuses with 871300 while nobody is logged in)
    public static void register(String username, String password, RegisterOptionalUserInfo info, BasicCallback callback) {
        // Username and password must be non-empty strings. info is not checked: Gson serializes a
        // null info as the text "null".
        if (checked("register", callback, username, password)) {
            RequestDispatcher.requestUserRegister(0L, username, GSON.toJson(info), password,
                    CallbackDispatcher.nextSequence(), callback);
        }
    }

    public static void login(String username, String password, BasicCallback callback) {
        if (checked("login", callback, username, password)) {
            // Reads AppContext.context, which is only set by init.
            RequestDispatcher.requestLogin(AppContext.context, username, password, CallbackDispatcher.nextSequence(), callback);
        }
    }

    public static void logout() {
        // No callback is passed, so the caller is never told when logout completes. The username
        // is read from the current session at call time.
        RequestDispatcher.requestLogout(UserSession.getUsername(), CallbackDispatcher.nextSequence());
    }

    public static UserInfo getMyInfo() {
        long uid = UserSession.getUserId();
        // A uid of 0 means there is no session, and null is returned without asking
        // UserInfoManager.
        return 0L == uid ? null : UserInfoManager.getInstance().getUser(uid);
    }

    public static void getUserInfo(String username, String appKey, GetUserInfoCallback callback) {
        if (checked("getUserInfo", callback, username)) {
            new GetUserInfoTask(username, appKey, callback, true, false, false).execute();
        }
    }

    // server: requestPasswordChange
    public static void updateUserPassword(String oldPassword, String newPassword, BasicCallback callback) {
        if (checked("updateUserPassword", callback, oldPassword, newPassword)) {
            // The dispatcher takes the new password before the old one, the reverse of this
            // method's parameter order.
            RequestDispatcher.requestPasswordChange(newPassword, oldPassword, UserSession.getUserId(),
                    CallbackDispatcher.nextSequence(), callback);
        }
    }

    // server: requestUpload, then requestUserUpdate with the avatar's media id
    public static void updateUserAvatar(final File avatar, String format, final BasicCallback callback) {
        if (!checked("updateUserAvatar", callback, avatar)) {
            return;
        }
        // The upload comes first. Only a successful upload (code 0) leads to the profile update.
        // Any other code and message go to the callback unchanged, and no update is sent.
        MediaFileUploader.uploadFile(avatar.getAbsolutePath(), true, new RequestCallback<ByteString>() {
            @Override
            public void gotResult(int responseCode, String responseMessage, ByteString mediaId) {
                if (responseCode != 0) {
                    CallbackDispatcher.invokeCallback(callback, responseCode, responseMessage);
                    return;
                }
                // The uid is read when the upload finishes, not when updateUserAvatar was called.
                final long uid = UserSession.getUserId();
                // The media id's bytes are decoded as UTF-8 text and sent as the single field
                // "avatar".
                Map<String, Object> values = Collections.<String, Object>singletonMap("avatar", mediaId.toStringUtf8());
                RequestDispatcher.requestUserUpdate(uid, GSON.toJson(values), CallbackDispatcher.nextSequence(),
                        new UpdateCallback(callback, () -> UserInfoManager.getInstance().setAvatarPath(uid, avatar.getAbsolutePath())));
            }
        });
    }

    // server: requestUserUpdate (my own uid, the changed fields as JSON, the gender by name);
    // UserInfoManager.updateUserInfo then reads the gender as its ordinal and the extras as a map
    public static void updateMyInfo(UserInfo.Field field, final UserInfo info, BasicCallback callback) {
        if (!checked("updateMyInfo", callback, info)) {
            return;
        }
        // The whole UserInfo becomes one JSON tree, and its top-level keys are looked up by the
        // Field constant names. A property is sent only when its Gson key equals one of those
        // names.
        JsonObject all = GSON.toJsonTree(info, UserInfo.class).getAsJsonObject();
        final Map<String, Object> values = new HashMap<String, Object>();
        for (UserInfo.Field f : UserInfo.Field.values()) {
            JsonElement value = all.get(f.name());
            // Field.all is never sent itself. With field == all, every present field goes;
            // otherwise only the named one does. Properties Gson left out of the tree (null ones,
            // by Gson's default) are skipped.
            if (f != UserInfo.Field.all && (field == UserInfo.Field.all || field == f) && value != null) {
                // extras is kept as a Map; every other field becomes text. For example, field =
                // nickname with nickname "N" yields {"nickname":"N"}.
                values.put(f.name(), f == UserInfo.Field.extras ? GSON.fromJson(value, Map.class) : value.getAsString());
            }
        }
        final long uid = UserSession.getUserId();
        String json = GSON.toJson(values);
        // The JSON was already built on the line above, so this swap changes only the map used for
        // the local update. computeIfPresent does nothing when gender was not selected.
        values.computeIfPresent(UserInfo.Field.gender.name(), (k, v) -> info.getGender().ordinal());
        RequestDispatcher.requestUserUpdate(uid, json, CallbackDispatcher.nextSequence(),
                new UpdateCallback(callback, () -> UserInfoManager.getInstance().updateUserInfo(uid, values)));
    }

    public static void sendMessage(Message message) {
        sendMessage(message, null);
    }

    public static void sendMessage(Message message, MessageSendingOptions options) {
        // The message must be a ConversationMessage, or the cast throws ClassCastException before
        // anything is queued.
        MessageSendQueue.getInstance().send((ConversationMessage) message, options);
    }

    // server: requestUserOperation (operations 0-2 are ContactManager's invitations; 3 single, 4 group command)
    public static void sendSingleTransCommand(String username, String appKey, final String command, final BasicCallback callback) {
        if (checked("sendSingleTransCommand", callback, username, command)) {
            // Operation 3 goes to the uid of the single resolved username. A failed lookup answers
            // the callback with its own code, and nothing is sent.
            uids(Collections.singletonList(username), appKey, callback, uids -> RequestDispatcher.requestUserOperation(
                    uids.get(0), 3, command, CallbackDispatcher.nextSequence(), callback));
        }
    }

    public static void sendGroupTransCommand(long groupId, String command, BasicCallback callback) {
        if (checked("sendGroupTransCommand", callback, command)) {
            // The group id goes in the slot that holds a uid in the single-user command, with no
            // lookup first.
            RequestDispatcher.requestUserOperation(groupId, 4, command, CallbackDispatcher.nextSequence(), callback);
        }
    }

    // a copy of the message in the target conversation, through the send path
    public static void forwardMessage(Message message, Conversation conversation, MessageSendingOptions options, BasicCallback callback) {
        if (!checked("forwardMessage", callback, message, conversation)) {
            return;
        }
        // Only the content is carried over. Every other field of the copy comes from the target
        // conversation's createSendMessage.
        Message copy = conversation.createSendMessage(message.getContent());
        // The callback is attached to the copy, so the send path reports completion there.
        // forwardMessage never calls it directly, except on failed checks.
        copy.setOnSendCompleteCallback(callback);
        sendMessage(copy, options);
    }

    public static int getAllUnReadMsgCount() {
        int count = 0;
        for (Conversation conversation : getConversationList()) {
            // Every listed conversation must be an InternalConversation. Counts of 2 and 3 give 5,
            // and an empty list gives 0.
            count += ((InternalConversation) conversation).getUnReadMsgCnt();
        }
        return count;
    }

    public static List<Conversation> getConversationList() {
        List<Conversation> list = new ArrayList<Conversation>();
        // The stored rows decide which conversations are listed and in what order.
        for (InternalConversation stored : ConversationTable.queryConversations(new ArrayList<InternalConversation>())) {
            InternalConversation conversation = ConversationCache.getInstance()
                    .getConversation(stored.getType(), stored.getTargetId(), stored.getTargetAppKey());
            // A cached instance replaces the stored row when one exists, so unsaved in-memory
            // state is what callers see.
            list.add(conversation != null ? conversation : stored);
        }
        return list;
    }

    public static Conversation getSingleConversation(String username) {
        // An empty app key is used when none is given.
        return ConversationCache.getInstance().getSingleConversation(username, "");
    }

    public static Conversation getSingleConversation(String username, String appKey) {
        return ConversationCache.getInstance().getSingleConversation(username, appKey);
    }

    public static Conversation getGroupConversation(long groupId) {
        return ConversationCache.getInstance().getGroupConversation(groupId);
    }

    public static Conversation getChatRoomConversation(long roomId) {
        // A chat room is keyed by its decimal id and an empty app key, the same key
        // deleteChatRoomConversation passes.
        return ConversationCache.getInstance().getConversation(ConversationType.chatroom, String.valueOf(roomId), "");
    }

    public static boolean deleteSingleConversation(String username) {
        return deleteConversation(ConversationType.single, username, "");
    }

    public static boolean deleteSingleConversation(String username, String appKey) {
        return deleteConversation(ConversationType.single, username, appKey);
    }

    public static boolean deleteGroupConversation(long groupId) {
        return deleteConversation(ConversationType.group, String.valueOf(groupId), "");
    }

    public static boolean deleteChatRoomConversation(long roomId) {
        return deleteConversation(ConversationType.chatroom, String.valueOf(roomId), "");
    }

    // server: requestConversationDelete (it leaves chat rooms local), then the cache and its table
    private static boolean deleteConversation(ConversationType type, String targetId, String appKey) {
        InternalConversation conversation = ConversationCache.getInstance().getConversation(type, targetId, appKey);
        // Only a conversation present in the cache can be deleted. A miss returns false, and no
        // server request is made.
        if (conversation == null) {
            return false;
        }
        // The server request goes out before the local removal. true is returned without waiting
        // for any reply, since no callback is passed.
        RequestDispatcher.requestConversationDelete(conversation, 1, CallbackDispatcher.nextSequence());
        ConversationCache.getInstance().deleteConversation(type, targetId, appKey);
        return true;
    }

    public static void enterSingleConversation(String username, String appKey) {
        // The key is the username followed by the app key, with the configured app key standing in
        // when the given one is null or empty. For example, "u1" with "k" gives "u1k". Groups use
        // the decimal group id, and exitConversation clears the key.
        AppContext.currentChatTarget = username + (appKey == null || appKey.isEmpty() ? AppConfig.getAppKey() : appKey);
    }

    public static void enterGroupConversation(long groupId) {
        AppContext.currentChatTarget = String.valueOf(groupId);
    }

    public static void exitConversation() {
        AppContext.currentChatTarget = null;
    }

    // server: requestGroupCreateFull (type 0 private, 1 public: GroupBasicInfo.Type; max 500 members, flag 0)
    public static void createGroup(String name, String desc, CreateGroupCallback callback) {
        createGroup(name, desc, GroupBasicInfo.Type.private_group, callback);
    }

    public static void createPublicGroup(String name, String desc, CreateGroupCallback callback) {
        createGroup(name, desc, GroupBasicInfo.Type.public_group, callback);
    }

    private static void createGroup(String name, String desc, GroupBasicInfo.Type type, CreateGroupCallback callback) {
        RequestDispatcher.requestGroupCreateFull(name, desc, type.ordinal(), 0, 500, "", CallbackDispatcher.nextSequence(), callback);
    }

    public static void getGroupInfo(long groupId, GetGroupInfoCallback callback) {
        new GetGroupInfoTask(groupId, callback, true, false).execute();
    }

    // server: requestGroupInfo (query 0: my group ids)
    public static void getGroupIDList(GetGroupIDListCallback callback) {
        RequestDispatcher.requestGroupInfo(0L, 0, CallbackDispatcher.nextSequence(),
                reply(callback, new TypeToken<List<Long>>() {}.getType()));
    }

    // server: requestGroupInfo (from start, count public groups)
    public static void getPublicGroupListByApp(String appKey, int start, int count, RequestCallback<List<GroupBasicInfo>> callback) {
        // This is the same dispatcher call as getGroupIDList, with start and count in place of 0L
        // and 0. The reply is decoded as a List of GroupBasicInfo.
        RequestDispatcher.requestGroupInfo(start, count, CallbackDispatcher.nextSequence(),
                reply(callback, new TypeToken<List<GroupBasicInfo>>() {}.getType()));
    }

    // server: requestGroupAdd (me, as an application to join; the reason has no place in it)
    public static void applyJoinGroup(long groupId, String reason, BasicCallback callback) {
        // The member list holds one uid, the current session's, read at call time.
        RequestDispatcher.requestGroupAdd(groupId, Collections.singletonList(UserSession.getUserId()),
                CallbackDispatcher.nextSequence(), callback);
    }

    // server: requestGroupDissolve
    public static void adminDissolveGroup(long groupId, BasicCallback callback) {
        // No arguments are checked here. UpdateCallback receives the caller's callback together
        // with the action that deletes the group's stored announcements.
        RequestDispatcher.requestGroupDissolve(groupId, CallbackDispatcher.nextSequence(), new UpdateCallback(callback, () -> GroupInfoManager.deleteAnnouncements(groupId)));
    }

    // server: requestGroupQuit (me)
    public static void exitGroup(long groupId, BasicCallback callback) {
        RequestDispatcher.requestGroupQuit(groupId, Collections.singletonList(UserSession.getUserId()),
                CallbackDispatcher.nextSequence(), callback);
    }

    // server: requestGroupMemberAdd
    public static void addGroupMembers(final long groupId, String appKey, List<String> usernames, final BasicCallback callback) {
        if (checked("addGroupMembers", callback, usernames)) {
            // All usernames are resolved in order before one request carries the whole uid list.
            // Any failed lookup stops the chain with no request sent.
            uids(usernames, appKey, callback, uids -> RequestDispatcher.requestGroupMemberAdd(groupId, uids,
                    CallbackDispatcher.nextSequence(), callback));
        }
    }

    // server: requestGroupMemberRemove
    public static void removeGroupMembers(final long groupId, String appKey, List<String> usernames, final BasicCallback callback) {
        if (checked("removeGroupMembers", callback, usernames)) {
            uids(usernames, appKey, callback, uids -> RequestDispatcher.requestGroupMemberRemove(groupId, uids,
                    CallbackDispatcher.nextSequence(), callback));
        }
    }

    // the members of the group's info, through GetGroupInfoTask
    public static void getGroupMembers(long groupId, final RequestCallback<List<GroupMemberInfo>> callback) {
        // The group-info callback is adapted so the caller gets only the member list. On failure
        // the info is null, so the caller gets the code and message with a null list.
        new GetGroupInfoTask(groupId, new GetGroupInfoCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage, GroupInfo info) {
                CallbackDispatcher.invokeCallback(callback, responseCode, responseMessage,
                        info != null ? ((InternalGroupInfo) info).getMembers() : null);
            }
        }, true, false).execute();
    }

    // the blocked group ids through GetBlockedGroupsTask, then each group's info through GetGroupInfoTask
    public static void getBlockedGroupsList(final GetGroupInfoListCallback callback) {
        new GetBlockedGroupsTask(new GetGroupIDListCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, List<Long> groupIds) {
                if (responseCode != 0) {
                    CallbackDispatcher.invokeCallback(callback, responseCode, responseMessage);
                } else {
                    // The id-list reply's message is carried through and handed back with the
                    // final list.
                    groups(groupIds.iterator(), new ArrayList<GroupInfo>(), responseMessage, callback);
                }
            }
        }, false).execute();
    }

    private static void groups(final Iterator<Long> groupIds, final List<GroupInfo> infos, final String message,
                               final BasicCallback callback) {
        // With no ids left, the callback gets 0, the carried message and the infos gathered so
        // far. An empty id list answers at once with an empty list.
        if (!groupIds.hasNext()) {
            CallbackDispatcher.invokeCallback(callback, 0, message, infos);
            return;
        }
        // One task runs at a time; the next starts from inside the previous task's callback. For
        // ids [7, 9], the info for 7 is fetched, then 9, then the callback gets [info7, info9].
        new GetGroupInfoTask(groupIds.next(), new GetGroupInfoCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage, GroupInfo info) {
                if (responseCode != 0) {
                    // The first failure answers with that task's code, the remaining ids are never
                    // fetched, and the infos gathered so far are dropped.
                    CallbackDispatcher.invokeCallback(callback, responseCode, responseMessage);
                    return;
                }
                infos.add(info);
                groups(groupIds, infos, message, callback);
            }
        }, false).execute();
    }

    public static void getBlacklist(GetBlacklistCallback callback) {
        new GetBlackListTask(callback, false).execute();
    }

    // server: requestBlacklistAdd, one user after the other
    public static void addUsersToBlacklist(List<String> usernames, String appKey, final BasicCallback callback) {
        if (checked("addUsersToBlacklist", callback, usernames)) {
            // Each blacklist request waits for the previous one's reply. The caller hears only the
            // first failure or the last reply.
            uids(usernames, appKey, callback, uids -> each(uids.iterator(), callback, (uid, next) ->
                    RequestDispatcher.requestBlacklistAdd(uid, CallbackDispatcher.nextSequence(), next)));
        }
    }

    // server: requestBlacklistRemove, one user after the other
    public static void delUsersFromBlacklist(List<String> usernames, String appKey, final BasicCallback callback) {
        if (checked("delUsersFromBlacklist", callback, usernames)) {
            uids(usernames, appKey, callback, uids -> each(uids.iterator(), callback, (uid, next) ->
                    RequestDispatcher.requestBlacklistRemove(uid, CallbackDispatcher.nextSequence(), next)));
        }
    }

    // The internals' argument checks; a refused argument answers 871301.
    static boolean checked(String desc, BasicCallback callback, Object... params) {
        boolean valid = true;
        for (Object param : params) {
            // &= still evaluates every check after a failure, so each argument is checked. Strings
            // must be non-empty, and any other object non-null.
            valid &= param instanceof String ? CallbackDispatcher.checkStringsNotEmpty(desc, (String) param)
                    : CallbackDispatcher.checkParamsNotNull(desc, param);
        }
        if (!valid) {
            // The callback is called once, however many checks failed. For example, ("", "pw")
            // fails on the first argument, the second is still checked, and one 871301 is sent.
            CallbackDispatcher.invokeCallback(callback, 871301, "");
        }
        return valid;
    }

    // The callback for a request whose reply carries a value as JSON: the caller gets it as the type it expects.
    static BasicCallback reply(final BasicCallback callback, final Type type) {
        return new BasicCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                // Replies without extras are forwarded with an empty extra array, so both forms
                // take the same conversion path.
                gotResult(responseCode, responseMessage, new Object[0]);
            }

            @Override
            public void gotResult(int responseCode, String responseMessage, Object... extra) {
                Object value = first(extra);
                // Only string values are parsed with the given type. Anything else, including
                // null, is passed through as is. For example, "[1,2]" with a List of Long type
                // becomes [1, 2].
                if (value instanceof String) {
                    value = GSON.fromJson((String) value, type);
                }
                CallbackDispatcher.invokeCallback(callback, responseCode, responseMessage, value);
            }
        };
    }

    // The uids of the users, one after the other through UserLookup; the first failure answers the callback.
    static void uids(List<String> usernames, String appKey, BasicCallback callback, Consumer<List<Long>> then) {
        // Ids accumulate in lookup order. One lookup may add several ids, since its whole list is
        // appended.
        resolve(usernames.iterator(), appKey, new ArrayList<Long>(), callback, then);
    }

    private static void resolve(final Iterator<String> usernames, final String appKey, final List<Long> uids,
                                final BasicCallback callback, final Consumer<List<Long>> then) {
        // With no usernames left, then runs with the ids gathered so far. An empty input list runs
        // it at once with an empty list.
        if (!usernames.hasNext()) {
            then.accept(uids);
            return;
        }
        UserLookup.fetchUserInfo(usernames.next(), appKey, new UserLookup.UserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, List<Long> userIds) {
                if (responseCode != 0) {
                    // On a failed lookup, then never runs, and the ids gathered so far are
                    // dropped.
                    CallbackDispatcher.invokeCallback(callback, responseCode, responseMessage);
                    return;
                }
                uids.addAll(userIds);
                resolve(usernames, appKey, uids, callback, then);
            }
        });
    }

    // One request per uid, each after the last one's reply; the first failure or the last reply answers the callback.
    static void each(final Iterator<Long> uids, final BasicCallback callback, final BiConsumer<Long, BasicCallback> request) {
        // There must be at least one uid, because next() is called with no hasNext check first.
        request.accept(uids.next(), new BasicCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                // For uids [5, 6], the request for 5 succeeds, then 6 is sent, and its reply, with
                // none left, answers the caller. If 5 fails with some code, 6 is never sent and
                // the caller gets that code.
                if (responseCode != 0 || !uids.hasNext()) {
                    CallbackDispatcher.invokeCallback(callback, responseCode, responseMessage);
                } else {
                    each(uids, callback, request);
                }
            }
        });
    }
}

/*
 * Turns client calls for messaging, contacts, groups, chat rooms, login and logout into request
 * objects and queues them on RequestQueue. Nearly every request method first reads the logged-in
 * user id from UserSession. When that id is zero it reports code 871300 through CallbackDispatcher
 * and stops. Otherwise it builds a request, attaches the caller's callback, records it in
 * pendingRequests under its id and enqueues it. A main-looper timer periodically resends the
 * member setting while a user is logged in. Login, logout and reset clear queued executor work,
 * the caches and the session fields.
 */
package cn.zensaro.biz.dispatch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.zensaro.media.storage.ResultCallback;
import bolts.Task;
import cn.zensaro.log.Logger;
import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.cache.HandledIdCache;
import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.connection.ConnectionState;
import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.dispatch.request.BaseRequest;
import cn.zensaro.biz.dispatch.request.BlacklistAddRequest;
import cn.zensaro.biz.dispatch.request.ChatRoomCreateRequest;
import cn.zensaro.biz.dispatch.request.ChatRoomEnterRequest;
import cn.zensaro.biz.dispatch.request.ChatRoomMembersRequest;
import cn.zensaro.biz.dispatch.request.ChatRoomMessageSendRequest;
import cn.zensaro.biz.dispatch.request.ConversationDeleteRequest;
import cn.zensaro.biz.dispatch.request.ReadReceiptRequest;
import cn.zensaro.biz.dispatch.request.CreateGroupRequest;
import cn.zensaro.biz.dispatch.request.ForwardMessageRequest;
import cn.zensaro.biz.dispatch.request.FriendAddRequest;
import cn.zensaro.biz.dispatch.request.SyncAckRequest;
import cn.zensaro.biz.dispatch.request.FriendQueryRequest;
import cn.zensaro.biz.dispatch.request.FriendRemoveRequest;
import cn.zensaro.biz.dispatch.request.GroupAddRequest;
import cn.zensaro.biz.dispatch.request.GroupAdminsRequest;
import cn.zensaro.biz.dispatch.request.GroupApprovalRequest;
import cn.zensaro.biz.dispatch.request.GroupBatchAddRequest;
import cn.zensaro.biz.dispatch.request.GroupBatchRemoveRequest;
import cn.zensaro.biz.dispatch.request.GroupDetailRequest;
import cn.zensaro.biz.dispatch.request.GroupFlagUpdateRequest;
import cn.zensaro.biz.dispatch.request.GroupInfoQueryRequest;
import cn.zensaro.biz.dispatch.request.GroupInfoRequest;
import cn.zensaro.biz.dispatch.request.GroupListCreateRequest;
import cn.zensaro.biz.dispatch.request.GroupMemberAddRequest;
import cn.zensaro.biz.dispatch.request.GroupMemberBatchRequest;
import cn.zensaro.biz.dispatch.request.GroupMemberBatchUpdateRequest;
import cn.zensaro.biz.dispatch.request.GroupMemberChangeRequest;
import cn.zensaro.biz.dispatch.request.GroupMemberRemoveRequest;
import cn.zensaro.biz.dispatch.request.GroupMemberUpdateRequest;
import cn.zensaro.biz.dispatch.request.GroupMembersCreateRequest;
import cn.zensaro.biz.dispatch.request.GroupMembersRequest;
import cn.zensaro.biz.dispatch.request.GroupMessageSendRequest;
import cn.zensaro.biz.dispatch.request.GroupNameUpdateRequest;
import cn.zensaro.biz.dispatch.request.GroupDissolveRequest;
import cn.zensaro.biz.dispatch.request.GroupQuitRequest;
import cn.zensaro.biz.dispatch.request.LoginRequest;
import cn.zensaro.biz.dispatch.request.LogoutRequest;
import cn.zensaro.biz.dispatch.request.MemberFlagUpdateRequest;
import cn.zensaro.biz.dispatch.request.MemberSettingUpdateRequest;
import cn.zensaro.biz.dispatch.request.PasswordChangeRequest;
import cn.zensaro.biz.dispatch.request.RemarkUpdateRequest;
import cn.zensaro.biz.dispatch.request.SendMessageRequest;
import cn.zensaro.biz.dispatch.request.SingleMessageSendRequest;
import cn.zensaro.biz.dispatch.request.TokenRefreshRequest;
import cn.zensaro.biz.dispatch.request.UploadFileRequest;
import cn.zensaro.biz.dispatch.request.UserAvatarRequest;
import cn.zensaro.biz.dispatch.request.UserBatchRequest;
import cn.zensaro.biz.dispatch.request.UserBlockRequest;
import cn.zensaro.biz.dispatch.request.UserFlagUpdateRequest;
import cn.zensaro.biz.dispatch.request.UserInfoRequest;
import cn.zensaro.biz.dispatch.request.MessageRetractRequest;
import cn.zensaro.biz.dispatch.request.UserOperationRequest;
import cn.zensaro.biz.dispatch.request.UserProfileRequest;
import cn.zensaro.biz.dispatch.request.UserRegisterRequest;
import cn.zensaro.biz.dispatch.request.BlacklistRemoveRequest;
import cn.zensaro.biz.dispatch.request.UserSearchRequest;
import cn.zensaro.biz.dispatch.request.UserStatusRequest;
import cn.zensaro.biz.dispatch.request.UserUnblockRequest;
import cn.zensaro.biz.dispatch.request.UserUpdateRequest;
import cn.zensaro.biz.httptask.task.AbstractTask;
import cn.zensaro.biz.httptask.task.GetChatMsgTaskMng;
import cn.zensaro.biz.httptask.task.GetGroupMembersTask;
import cn.zensaro.biz.httptask.task.GetTokenTask;
import cn.zensaro.biz.conversation2.ConversationSyncManager;
import cn.zensaro.biz.conversation2.PollManager;
import cn.zensaro.biz.login.LoginManager;
import cn.zensaro.biz.login.model.FileInfo;
import cn.zensaro.biz.notification.MessageCache;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.CryptoUtil;
import cn.zensaro.biz.callback.UserLookup;
import cn.zensaro.biz.callback.MessageSendQueue;
import cn.zensaro.biz.download.MediaDownloader;
import cn.zensaro.biz.dispatch2.PendingCache;
import cn.zensaro.biz.download.PendingDownloads;
import cn.zensaro.core.executor.ExecutorCleaner;
import com.google.protobuf.ByteString;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.CreateGroupCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.content.CompoundContent;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.android.api.model.ChatRoomInfo;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.api.BasicCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Static-only entry point: every public method is static and all shared state lives in the static
 * fields below, so these calls act on one process-wide session.
 */
public final class RequestDispatcher {

    /**
     * Drives the periodic member-setting update. Message code 1 is the only one it acts on, and
     * scheduleHeartbeat, rescheduleHeartbeat and stopServices post or remove that same code.
     */
    private static final class TimerHandler extends Handler {
        /**
         * XOR mask that decodeString uses for this class's two log strings.
         */
        private static final int[] STRING_MASK = {81, 73, 106, 37, 12};
        private static final String[] strings;

        static {
            // The two decoded entries are the tag and text logged each time the timer fires.
            String[] temp = new String[2];
            temp[0] = decodeString("", STRING_MASK);
            temp[1] = decodeString("", STRING_MASK);
            strings = temp;
        }

        TimerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(android.os.Message message) {
            // Other message codes fall straight through to the base handler.
            if (message.what == 1) {
                Logger.info(strings[0], strings[1]);
                // The update runs on a background thread so that the session reads and the enqueue
                // do not block the main looper that delivers this message.
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public final Object call() throws Exception {
                        // The user id is read once and used for all three setting lookups, so they
                        // refer to the same user.
                        final long userId = UserSession.getUserId();
                        RequestDispatcher.updateMemberSetting(
                                UserSession.getSettingTargetId(userId),
                                UserSession.getSettingUserId(userId),
                                UserSession.getSettingGroupId(userId),
                                UserSession.getSettingFlag(), CallbackDispatcher.nextSequence());
                        // repeats every five minutes
                        RequestDispatcher.TimerHandler.this.sendEmptyMessageDelayed(1, 300000L);
                        // The next tick is posted from inside the background task, so each
                        // interval starts after the previous request was enqueued, not when the
                        // message was handled.
                        return null;
                    }
                });
            }
            // The base Handler implementation does nothing, so this call only keeps the default
            // behaviour for unhandled codes.
            super.handleMessage(message);
        }
    }

    /**
     * Code and text result of a send call. createSendResult sets code 0 when the message was
     * queued and a non-zero code when it was rejected before queueing.
     */
    public final static class ResultStatus {
        private int code;
        private String message;

        /**
         * Both setters return this, so a code and message can be set in one chained expression.
         */
        public final ResultStatus setCode(int code) {
            this.code = code;
            return this;
        }

        public final ResultStatus setMessage(String message) {
            this.message = message;
            return this;
        }

        public final String getMessage() {
            return message;
        }

        public final int getCode() {
            return code;
        }
    }

    /**
     * XOR masks for the outer class's strings: the first decodes the strings table, the second
     * only sameUserMessage.
     */
    private static final int[] STRING_MASK = {20, 40, 8, 125, 10};
    private static final int[] LOGIN_STRING_MASK = {4, 57, 101, 109, 84};

    /**
     * Requests that are in flight, keyed by request id (requestUserInfo keys by target id
     * instead). It is a ConcurrentHashMap because entries are added from caller threads and from
     * the login background task. reset clears it.
     */
    public static Map<Long, BaseRequest> pendingRequests;
    /**
     * Bound to the main looper, so timer messages are handled on the UI thread whichever thread
     * posts them.
     */
    private static Handler timerHandler;
    private static final String[] strings;

    static {
        // Encoded table of 69 log tags, log texts and error messages. The position of each entry
        // is the index the methods below use into strings.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // The output array has the same length as the encoded one, so each index maps one to one.
        String[] temp = new String[69];
        for (int index = 0; index < temp.length; index++) {
            temp[index] = decodeString(encoded[index], STRING_MASK);
        }
        strings = temp;

        // Created in the static block, before any request method can be called, so it is never
        // null when they use it.
        pendingRequests = new ConcurrentHashMap<Long, BaseRequest>();
        timerHandler = new TimerHandler(Looper.getMainLooper());
    }

    /**
     * Message passed with code 0 when requestLogin is called for the user name that is already in
     * the session.
     */
    private static final String sameUserMessage = decodeString("", LOGIN_STRING_MASK);

    // XORs every character with the mask, cycling through the mask by position
    private static String decodeString(String encoded, int[] mask) {
        // Works on a copy of the characters, so the input string is left unchanged.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // The index modulo the mask length picks the key. With a five-entry mask, characters
            // 0, 5 and 10 all use mask[0].
            chars[index] = (char) (chars[index] ^ mask[index % mask.length]);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Discards tasks that are queued but not yet started on the background, media-download and
     * HTTP executors, and runs ExecutorCleaner. Tasks that are already running go on. The casts
     * assume each executor is a ThreadPoolExecutor and throw ClassCastException if one is not.
     */
    private static void clearExecutorQueues() {
        ((ThreadPoolExecutor) Task.BACKGROUND_EXECUTOR).getQueue().clear();
        ExecutorCleaner.clean();
        ((ThreadPoolExecutor) MediaDownloader.executor).getQueue().clear();
        ((ThreadPoolExecutor) AbstractTask.httpTaskExecutor).getQueue().clear();
    }

    /**
     * Shared body of the three public send methods. It validates the session, serialises a copy of
     * the message without local file paths, and queues the request type that matches the
     * conversation kind. The returned status tells the caller whether the message was queued. The
     * delivery outcome arrives later through sendMessageCallback.
     */
    private static ResultStatus createSendResult(long conversationTargetId,
                                                 MessageSendingOptions options,
                                                 Message originMessage, long requestId,
                                                 ResultCallback sendMessageCallback) {
        String message1;
        int code;
        SendMessageRequest request;
        // One status object is filled in on every path and returned to the caller.
        final ResultStatus returnStatus = new ResultStatus();

        final long userId = UserSession.getUserId();
        // Without a logged-in user nothing is queued, and the caller gets 871300 directly in the
        // returned status instead of through the callback.
        if (0L == userId) {
            Logger.info(strings[1], strings[55] + userId);
            code = 871300;
            message1 = strings[0];
            returnStatus.setCode(code).setMessage(message1);
            return returnStatus;
        } else {
            // The cast requires every Message passed in to be a ConversationMessage; any other
            // subtype throws ClassCastException here.
            ConversationMessage message = (ConversationMessage) originMessage;
            request = null;
            // Clearing local paths is done on a clone, so the caller's message keeps its local
            // image, voice and file paths for display and retries. The request still receives the
            // original message object.
            ConversationMessage copy = message.clone();
            String json = null;
            String tag = strings[61];
            // Local paths on this device are nulled before serialising, so they are left out of
            // the JSON sent to the server. Content types not listed here are left unchanged.
            switch (copy.getContentType()) {
                case image:
                    ImageContent imageContent = (ImageContent) copy.getContent();
                    imageContent.setLocalThumbnailPath(null);
                    imageContent.setLocalPath(null);
                    break;
                case voice:
                    VoiceContent vc = (VoiceContent) copy.getContent();
                    vc.setLocalPath(null);
                    break;
                case file:
                    FileContent fc = (FileContent) copy.getContent();
                    fc.setLocalPath(null);
                    break;
            }

            // Compound content clears its own local data through clearLocalInfosWhenSend.
            if (copy.getContent() instanceof CompoundContent) {
                ((CompoundContent) copy.getContent()).clearLocalInfosWhenSend();
            }

            // The clone is logged once as an object and once as the JSON produced from it.
            if (null != copy) {
                Logger.debug(tag, strings[56] + copy.toString());
                json = copy.toJson();
                Logger.debug(tag, strings[62] + json);
            }

            Logger.info(strings[1], strings[57] + json.length());
            // The message is queued only when its JSON contains the text in strings[59]. Otherwise
            // the status carries code 871318 with strings[58] and nothing is queued.
            if (!json.contains(strings[59])) {
                code = 871318;
                message1 = strings[58];
            } else {
                // Group, single and chat room targets each get their own request class. The chat
                // room constructor takes userId before requestId, the other two take requestId
                // first.
                switch (message.getTargetType()) {
                    case group:
                        request = new GroupMessageSendRequest(conversationTargetId, json, requestId, userId, options, message);
                        break;
                    case single:
                        request = new SingleMessageSendRequest(conversationTargetId, json, requestId, userId, options, message);
                        break;
                    case chatroom:
                        request = new ChatRoomMessageSendRequest(conversationTargetId,
                                json, userId, requestId, message);
                        break;
                }

                // The request is registered before it is enqueued, so its entry already exists
                // when the queue starts to process it.
                pendingRequests.put(requestId, request);
                RequestQueue.enqueue(request, sendMessageCallback);
                // Code 0 here only means the message was queued, not that it was delivered.
                code = 0;
                message1 = strings[60];
            }
        }

        returnStatus.setCode(code).setMessage(message1);

        return returnStatus;
    }

    /**
     * Queues an upload of raw bytes. asImage is passed to the request unchanged. A zero user id
     * reports 871300 and a null payload reports 871301, both through the callback, and in both
     * cases nothing is queued.
     */
    public static void requestUpload(ByteString data, boolean asImage, final RequestCallback<ByteString> dataRequestCallback) {
        long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1], strings[48]);
            CallbackDispatcher.invokeCallback(dataRequestCallback, 871300, strings[0]);
            return;
        }

        if (null == data) {
            Logger.fatal(strings[1], strings[49]);
            CallbackDispatcher.invokeCallback(dataRequestCallback, 871301, strings[50]);
            return;
        }

        // The request id is drawn from CallbackDispatcher's sequence here, not passed in by the
        // caller as in most other methods.
        long requestId = CallbackDispatcher.nextSequence();

        // The callback is attached to the request itself, which is why null is passed to
        // RequestQueue.enqueue below.
        final UploadFileRequest fileRequest = new UploadFileRequest(userId, requestId, asImage, data);
        fileRequest.setCallback(dataRequestCallback);

        pendingRequests.put(requestId, fileRequest);
        RequestQueue.enqueue(fileRequest, null);
    }

    /**
     * Queues a ForwardMessageRequest built from a FileInfo. A null FileInfo reports 871320 with
     * strings[12] and logs strings[13] as an error.
     */
    public static void requestFileSend(FileInfo fileInfo, BasicCallback basicCallback, long requestId) {
        long userId = UserSession.getUserId();
        if (0L == userId) {
            CallbackDispatcher.invokeCallback(basicCallback, 871300, strings[0]);
            return;
        }

        if (null == fileInfo) {
            Logger.error(strings[1], strings[13]);
            CallbackDispatcher.invokeCallback(basicCallback, 871320, strings[12]);
            return;
        }

        final BaseRequest forwardRequest = new ForwardMessageRequest(userId, fileInfo, requestId);
        forwardRequest.setCallback(basicCallback);
        pendingRequests.put(requestId, forwardRequest);

        RequestQueue.enqueue(forwardRequest, null);
    }

    /**
     * Queues entry to a chat room. Only the session is checked; chatRoom is passed to the request
     * as given.
     */
    public static void requestChatRoomEnter(ChatRoomInfo chatRoom, long requestId, RequestCallback<Conversation> callback) {
        long userId = UserSession.getUserId();

        if (0L == userId) {
            Logger.info(strings[1], strings[45]);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest chatroomJoinRequest = new ChatRoomEnterRequest(chatRoom, userId, requestId);
        chatroomJoinRequest.setCallback(callback);
        pendingRequests.put(requestId, chatroomJoinRequest);

        RequestQueue.enqueue(chatroomJoinRequest, null);
    }

    /**
     * Deletes a conversation on the server. No callback is taken and the request is not added to
     * pendingRequests, so it is enqueued and not tracked. A zero user id or a zero targetType is
     * logged and dropped.
     */
    public static void requestConversationDelete(Conversation conversation, int targetType, long requestId) {
        long userId = UserSession.getUserId();
        if (0L == userId || 0 == targetType) {
            Logger.error(strings[1],
                    strings[25] + userId + strings[27] + targetType);
            return;
        }

        // targetInfo is cast to GroupInfo or UserInfo according to the conversation type, so the
        // target info has to match that type.
        final Object targetInfo = conversation.getTargetInfo();
        long targetId = 0L;
        int targetTypeConst = 0;
        switch (conversation.getType()) {
            case group:
                targetId = ((GroupInfo) targetInfo).getGroupID();
                // The request encodes the target kind as 4 for a group and 3 for a single user.
                // For example, a single conversation with user 42 yields targetId 42 and
                // targetTypeConst 3.
                targetTypeConst = 4;
                break;
            case single:
                targetId = ((UserInfo) targetInfo).getUserID();
                targetTypeConst = 3;
                break;
            case chatroom:
                // Chat room conversations are only logged and nothing is sent for them.
                Logger.verbose(strings[1], strings[26]);
                return;
        }

        final BaseRequest request = new ConversationDeleteRequest(targetId,
                targetTypeConst, targetType, requestId, userId);

        RequestQueue.enqueue(request, null);
    }

    /**
     * Queues a chat-room members request for a list of ids. If the logged-in user's own id is in
     * the list, the call is rejected with 871317 and strings[5].
     */
    public static void requestChatRoomMembers(List<Long> chatroomIds, long requestId, BasicCallback callback) {
        long userId = UserSession.getUserId();

        if (0L == userId) {
            Logger.info(strings[1], strings[35] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        // The long is boxed to Long, so contains compares values with the Long elements of the
        // list.
        if (chatroomIds.contains(userId)) {
            Logger.info(strings[1], strings[35] + userId);
            CallbackDispatcher.invokeCallback(callback, 871317, strings[5]);
            return;
        }

        final BaseRequest chatroomMembersRequest = new ChatRoomMembersRequest(chatroomIds, requestId, userId);
        chatroomMembersRequest.setCallback(callback);
        pendingRequests.put(requestId, chatroomMembersRequest);

        RequestQueue.enqueue(chatroomMembersRequest, null);
    }

    /**
     * Queues a token refresh and returns false without queueing when no user is logged in. It
     * takes no callback, so the boolean is the caller's only immediate result.
     */
    public static boolean requestTokenRefresh(String token, long requestId) {
        long userId = UserSession.getUserId();
        if (0L == userId) {
            return false;
        }

        final BaseRequest baseRequest = new TokenRefreshRequest(token, requestId, userId);
        pendingRequests.put(requestId, baseRequest);

        RequestQueue.enqueue(baseRequest, null);
        return true;
    }

    /**
     * Queues a sync acknowledgement for a version without a session check, callback or
     * pendingRequests entry. If no user is logged in, the request is built with user id zero.
     */
    public static void requestSyncAck(long version, long requestId) {
        RequestQueue.enqueue(
                new SyncAckRequest(version, requestId, UserSession.getUserId()), null);
    }

    /**
     * Queues a password change. The request receives targetId, then the new password, then the old
     * one, in that order.
     */
    public static void requestPasswordChange(String newPassword, String oldPassword, long targetId, long requestId, BasicCallback callback) {
        long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1], strings[41]);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest passwordRequest = new PasswordChangeRequest(targetId, newPassword, oldPassword, requestId, userId);
        passwordRequest.setCallback(callback);
        pendingRequests.put(requestId, passwordRequest);

        RequestQueue.enqueue(passwordRequest, null);
    }

    /**
     * All the work runs on a background thread, so the executor clearing and the cache resets do
     * not run on the caller's thread. The callback is invoked from that thread or, later, by the
     * request.
     */
    public static void requestLogin(Context context, final String username, final String password, final long requestId, final BasicCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() throws Exception {
                // Logging in again with the user name already in the session reports success with
                // sameUserMessage and skips the network request. The password is not compared.
                boolean userChanged = !username.equals(UserSession.getUsername());
                if (!userChanged) {
                    CallbackDispatcher.invokeCallback(callback, 0, sameUserMessage);
                    return null;
                }

                // Queued work from the previous session is discarded before LoginManager and this
                // dispatcher are reset.
                clearExecutorQueues();
                LoginManager.reset();
                // reset clears pendingRequests and the session, so it has to run before the login
                // request is registered below. Otherwise the new entry would be wiped.
                RequestDispatcher.reset();

                // The password is sent through CryptoUtil.encode, together with the SDK version
                // string.
                final BaseRequest loginRequest = new LoginRequest(username, CryptoUtil.encode(password), JMessageClient.getSdkVersionString(), requestId);
                loginRequest.setCallback(callback);
                pendingRequests.put(requestId, loginRequest);
                RequestQueue.enqueue(loginRequest, null);
                return null;
            }
        });
    }

    /**
     * The user id is read and the logout request is built before any reset, because reset sets the
     * session user id to zero. The request carries no callback and is not tracked.
     */
    public static void requestLogout(String username, long requestId) {
        final long cId = UserSession.getUserId();
        RequestQueue.enqueue(new LogoutRequest(username, requestId, cId), null);
        // After the logout is queued, LoginManager, the executor queues, this dispatcher's state
        // and AppContext are cleared, in that order.
        LoginManager.reset();
        clearExecutorQueues();
        reset();
        AppContext.clear();
    }

    /**
     * Queues a friend query for userId. On failure the log text carries the queried id, not the
     * caller's.
     */
    public static void requestFriendQuery(long userId, long requestId, BasicCallback callback) {
        long callerId = UserSession.getUserId();
        if (0L == callerId) {
            Logger.info(strings[1],
                    strings[24] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest friendsRequest = new FriendQueryRequest(userId, requestId, callerId);
        friendsRequest.setCallback(callback);
        pendingRequests.put(requestId, friendsRequest);

        RequestQueue.enqueue(friendsRequest, null);
    }

    /**
     * Queues a friend removal. removeType is passed to FriendRemoveRequest unchanged.
     */
    public static void requestFriendRemove(long userId, int removeType, long requestId, BasicCallback callback) {
        long callerId = UserSession.getUserId();
        if (0L == callerId) {
            Logger.info(strings[1],
                    strings[51] + callerId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest friendRemoveRequest = new FriendRemoveRequest(userId, removeType, requestId, callerId);
        friendRemoveRequest.setCallback(callback);
        pendingRequests.put(requestId, friendRemoveRequest);

        RequestQueue.enqueue(friendRemoveRequest, null);
    }

    /**
     * Queues a friend-add between the two given users. The logged-in user id is passed separately
     * as the caller, so fromUser does not have to be that user.
     */
    public static void requestFriendAdd(long fromUser, long toUser, long requestId, BasicCallback callback) {
        long callerId = UserSession.getUserId();
        if (0L == callerId) {
            Logger.info(strings[1],
                    strings[32] + callerId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest request = new FriendAddRequest(fromUser, toUser, requestId, callerId);
        request.setCallback(callback);
        pendingRequests.put(requestId, request);

        RequestQueue.enqueue(request, null);
    }

    /**
     * Queues an update of a remark (note name) for userId. noteNameId and noteName go to the
     * request unchanged.
     */
    public static void requestRemarkUpdate(long userId, long noteNameId, String noteName, long requestId, BasicCallback callback) {

        long cId = UserSession.getUserId();
        if (0L == cId) {
            Logger.info(strings[1], strings[67] + cId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest remarkRequest = new RemarkUpdateRequest(userId, noteNameId, noteName, requestId, cId);
        remarkRequest.setCallback(callback);
        pendingRequests.put(requestId, remarkRequest);

        RequestQueue.enqueue(remarkRequest, null);
    }

    /**
     * Queues a user registration. A logged-in session is required, and the caller's id travels
     * with the new account's fields.
     */
    public static void requestUserRegister(long id, String username, String info,
                                           String password, long requestId, BasicCallback callback) {
        long callerId = UserSession.getUserId();
        if (0L == callerId) {
            Logger.info(strings[1],
                    strings[30] + callerId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest registerRequest = new UserRegisterRequest(id, username, info, password, requestId, callerId);
        registerRequest.setCallback(callback);
        pendingRequests.put(requestId, registerRequest);

        RequestQueue.enqueue(registerRequest, null);
    }

    /**
     * Queries another user's status. Asking for the logged-in user's own status is rejected with
     * 871317 and strings[5].
     */
    public static void requestUserStatus(long targetUserId, long requestId, BasicCallback callback) {
        long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1], strings[20]);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        if (targetUserId == userId) {
            Logger.info(strings[1], strings[19] + userId);
            CallbackDispatcher.invokeCallback(callback, 871317, strings[5]);
            return;
        }

        final BaseRequest userStateRequest = new UserStatusRequest(targetUserId, requestId, userId);
        userStateRequest.setCallback(callback);
        pendingRequests.put(requestId, userStateRequest);

        RequestQueue.enqueue(userStateRequest, null);
    }

    /**
     * Queues an avatar request. This constructor takes the user id before the request id, unlike
     * most request classes here.
     */
    public static void requestUserAvatar(long targetId, long requestId, BasicCallback callback) {
        long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1], strings[18]);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest avatarRequest = new UserAvatarRequest(targetId, userId, requestId);
        avatarRequest.setCallback(callback);
        pendingRequests.put(requestId, avatarRequest);
        RequestQueue.enqueue(avatarRequest, null);
    }

    /**
     * Queues a batch user request. The userId parameter and the session id are both passed, the
     * session id before requestId.
     */
    public static void requestUserBatch(long userId, List<Long> userIds, long requestId, BasicCallback callback) {
        long mineUserId = UserSession.getUserId();
        if (0L == mineUserId) {
            Logger.info(strings[1], strings[2] + mineUserId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest batchUserRequest = new UserBatchRequest(userId, userIds, mineUserId, requestId);
        batchUserRequest.setCallback(callback);
        pendingRequests.put(requestId, batchUserRequest);
        RequestQueue.enqueue(batchUserRequest, null);
    }

    /**
     * queryType 1 builds a UserInfoRequest and any other value builds a UserProfileRequest.
     * Neither constructor takes a request id.
     */
    public static void requestUserInfo(int queryType, long targetId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1], strings[46]);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        BaseRequest userQueryRequest;
        switch (queryType) {
            default:
                userQueryRequest = new UserProfileRequest(targetId, userId);
                break;
            case 1:
                userQueryRequest = new UserInfoRequest(targetId, userId);
                break;

        }
        userQueryRequest.setCallback(callback);
        // With no request id available, the request is stored under targetId, so a second query
        // for the same target replaces the first entry.
        RequestDispatcher.pendingRequests.put(targetId, userQueryRequest);
        RequestQueue.enqueue(userQueryRequest, null);
    }

    /**
     * Queues an operation on another user. operationType and extra go to the request unchanged,
     * and targeting the logged-in user is rejected with 871317.
     */
    public static void requestUserOperation(long targetUserId, int operationType, String extra, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1], strings[7]);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        if (targetUserId == userId) {
            Logger.info(strings[1], strings[6] + userId);
            CallbackDispatcher.invokeCallback(callback, 871317, strings[5]);
            return;
        }

        final BaseRequest request = new UserOperationRequest(targetUserId, operationType, extra, requestId, userId);
        request.setCallback(callback);
        pendingRequests.put(requestId, request);
        RequestQueue.enqueue(request, null);
    }

    /**
     * Queues a retraction of the message with the given server message id.
     */
    public static void requestMessageRetract(long messageId, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[10] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest retractRequest = new MessageRetractRequest(messageId, requestId, userId);
        retractRequest.setCallback(callback);
        pendingRequests.put(requestId, retractRequest);

        RequestQueue.enqueue(retractRequest, null);
    }

    /**
     * Queues an update of the info for userId. The session id is passed separately as the caller.
     */
    public static void requestUserUpdate(long userId, String info, long requestId, BasicCallback callback) {
        final long cId = UserSession.getUserId();
        if (0L == cId) {
            Logger.info(strings[1],
                    strings[65] + cId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest request = new UserUpdateRequest(userId, info, requestId, cId);
        request.setCallback(callback);
        pendingRequests.put(requestId, request);

        RequestQueue.enqueue(request, null);
    }

    /**
     * Queues a flag update on targetId, where value and flag go to the request unchanged.
     */
    public static void requestUserFlagUpdate(long targetId, String value, boolean flag, long requestId, BasicCallback callback) {
        final long cId = UserSession.getUserId();
        if (0L == cId) {
            Logger.info(strings[1],
                    strings[54] + cId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest request = new UserFlagUpdateRequest(targetId, value, flag, requestId, cId);
        request.setCallback(callback);
        pendingRequests.put(requestId, request);

        RequestQueue.enqueue(request, null);
    }

    /**
     * Queues adding userId to the blacklist. Unlike requestBlacklistRemove, this call does not
     * reject the logged-in user's own id.
     */
    public static void requestBlacklistAdd(long userId, long requestId, BasicCallback callback) {
        final long callerId = UserSession.getUserId();
        if (0L == callerId) {
            Logger.info(strings[1],
                    strings[68] + callerId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest request = new BlacklistAddRequest(userId, requestId, callerId);
        request.setCallback(callback);
        pendingRequests.put(requestId, request);

        RequestQueue.enqueue(request, null);
    }

    public static void requestUserSearch(long userId, long requestId, BasicCallback callback) {
        final long cUserId = UserSession.getUserId();
        if (0L == cUserId) {
            Logger.info(strings[1], strings[44] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest request = new UserSearchRequest(userId, requestId, cUserId);
        request.setCallback(callback);
        pendingRequests.put(requestId, request);

        RequestQueue.enqueue(request, null);
    }

    /**
     * Queues removal from the blacklist. The logged-in user's own id is rejected with 871317 and
     * strings[5].
     */
    public static void requestBlacklistRemove(long targetUserId, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1], strings[37] + targetUserId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }
        if (userId == targetUserId) {
            Logger.info(strings[1], strings[38] + userId);
            CallbackDispatcher.invokeCallback(callback, 871317, strings[5]);
            return;
        }

        final BaseRequest request = new BlacklistRemoveRequest(targetUserId, requestId, userId);
        request.setCallback(callback);
        pendingRequests.put(requestId, request);

        RequestQueue.enqueue(request, null);
    }

    /**
     * Queues adding a collection of users to a group. The caller id comes before requestId in this
     * constructor.
     */
    public static void requestGroupAdd(long groupId, Collection<Long> userIdList, long requestId, BasicCallback callback) {
        final long cUserId = UserSession.getUserId();
        if (0L == cUserId) {
            Logger.info(strings[1],
                    strings[3] + cUserId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest request = new GroupAddRequest(groupId, userIdList, cUserId, requestId);
        request.setCallback(callback);
        pendingRequests.put(requestId, request);

        RequestQueue.enqueue(request, null);
    }

    /**
     * Same session check and argument order as requestGroupAdd, but builds a
     * GroupMemberAddRequest.
     */
    public static void requestGroupMemberAdd(long groupId, Collection<Long> userIdList, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[63] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }


        final BaseRequest request = new GroupMemberAddRequest(groupId, userIdList, userId, requestId);
        request.setCallback(callback);
        pendingRequests.put(requestId, request);
        RequestQueue.enqueue(request, null);
    }

    /**
     * Queues a member change for a group. memberType is passed to the request as a long.
     */
    public static void requestGroupMemberChange(long groupId, long memberType, Collection<Long> userIds, long requestId, BasicCallback callback) {
        final long cuserId = UserSession.getUserId();
        if (0L == cuserId) {
            Logger.info(strings[1],
                    strings[33] + cuserId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest groupRequest = new GroupMemberChangeRequest(groupId, memberType, userIds, cuserId, requestId);
        groupRequest.setCallback(callback);
        pendingRequests.put(requestId, groupRequest);
        RequestQueue.enqueue(groupRequest, null);
    }

    /**
     * Queues an update of one group field. field selects which field the request changes and value
     * holds the new text.
     */
    public static void requestGroupNameUpdate(long groupId, int field, String value, long requestId, BasicCallback callback) {
        final long callerId = UserSession.getUserId();
        if (0L == callerId) {
            Logger.info(strings[1],
                    strings[34] + callerId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest request = new GroupNameUpdateRequest(groupId, field, value, requestId, callerId);
        request.setCallback(callback);
        pendingRequests.put(requestId, request);

        RequestQueue.enqueue(request, null);
    }

    /**
     * Block and unblock are queued without a session check, callback or pendingRequests entry.
     */
    public static void requestUserBlock(long userId, long requestId) {
        RequestQueue.enqueue(new UserBlockRequest(userId, requestId, UserSession.getUserId()), null);
    }

    public static void requestUserUnblock(long userId, long requestId) {
        RequestQueue.enqueue(new UserUnblockRequest(userId, requestId, UserSession.getUserId()), null);
    }

    /**
     * Rejects a targetId equal to the logged-in user id with 871317 before querying.
     */
    public static void requestGroupInfoQuery(long targetId, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[14] + targetId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }
        if (userId == targetId) {
            Logger.info(strings[1], strings[15] + userId);
            CallbackDispatcher.invokeCallback(callback, 871317, strings[5]);
            return;
        }

        final BaseRequest request = new GroupInfoQueryRequest(targetId, requestId, userId);
        request.setCallback(callback);
        pendingRequests.put(requestId, request);

        RequestQueue.enqueue(request, null);
    }

    /**
     * Queues dissolving a group. The failure log carries the group id.
     */
    public static void requestGroupDissolve(long groupId, long requestId, BasicCallback callback) {
        final long callerId = UserSession.getUserId();
        if (0L == callerId) {
            Logger.info(strings[1],
                    strings[31] + groupId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest dissolveRequest = new GroupDissolveRequest(groupId, requestId, callerId);
        dissolveRequest.setCallback(callback);
        pendingRequests.put(requestId, dissolveRequest);
        RequestQueue.enqueue(dissolveRequest, null);
    }

    /**
     * Queues a request for a group's details. Its log index (strings[64]) and request class differ
     * from requestGroupInfoQuery.
     */
    public static void requestGroupDetail(long groupId, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[64] + groupId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest groupInfoRequest = new GroupDetailRequest(groupId, requestId, userId);
        groupInfoRequest.setCallback(callback);
        pendingRequests.put(requestId, groupInfoRequest);
        RequestQueue.enqueue(groupInfoRequest, null);
    }

    /**
     * Stops the timer and both sync managers only while a user id is set. reset calls this before
     * zeroing the id, so the services really stop during a reset.
     */
    public static void stopServices() {
        if (0L != UserSession.getUserId()) {
            Logger.warn(strings[1], strings[17]);
            timerHandler.removeMessages(1);
            ConversationSyncManager.getInstance().stop();
            PollManager.getInstance().stop();
        }
    }

    /**
     * The first tick is posted after 2000 ms, and only when no tick is pending, so repeated calls
     * do not stack timers.
     */
    public static void scheduleHeartbeat() {
        if (!timerHandler.hasMessages(1) && 0L != UserSession.getUserId()) {
            Logger.warn(strings[1], strings[47]);
            timerHandler.sendEmptyMessageDelayed(1, 2000);
        }
    }

    /**
     * Any pending tick is removed and a new one is posted 30000 ms out, so each call pushes the
     * next update back.
     */
    public static void rescheduleHeartbeat() {
        if (0L != UserSession.getUserId()) {
            timerHandler.removeMessages(1);
            Logger.warn(strings[1], strings[11]);
            timerHandler.sendEmptyMessageDelayed(1, 30000);
        }
    }

    /**
     * Queues a paged group query starting at start. queryType is passed to GroupInfoRequest
     * unchanged.
     */
    public static void requestGroupInfo(long start, int queryType, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[16] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest groupRequest = new GroupInfoRequest(start, queryType, requestId, userId);
        groupRequest.setCallback(callback);
        pendingRequests.put(requestId, groupRequest);
        RequestQueue.enqueue(groupRequest, null);
    }

    /**
     * Queues a group quit carrying a list of user ids. This constructor takes requestId before the
     * caller id.
     */
    public static void requestGroupQuit(long groupId, List<Long> userIds, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[4] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest groupRequest = new GroupQuitRequest(groupId, userIds, requestId, userId);
        groupRequest.setCallback(callback);
        pendingRequests.put(requestId, groupRequest);

        RequestQueue.enqueue(groupRequest, null);
    }

    /**
     * Queues a GroupMemberBatchRequest. The caller id comes before requestId.
     */
    public static void requestGroupMemberBatch(long groupId, List<Long> userIds, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[36] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest groupRequest = new GroupMemberBatchRequest(groupId, userIds, userId, requestId);
        groupRequest.setCallback(callback);
        pendingRequests.put(requestId, groupRequest);
        RequestQueue.enqueue(groupRequest, null);
    }

    /**
     * Queues a batch removal of users from a group. Argument order matches
     * requestGroupMemberBatch.
     */
    public static void requestGroupBatchRemove(long groupId, List<Long> userIds, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[22] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest groupRequest = new GroupBatchRemoveRequest(groupId, userIds, userId, requestId);
        groupRequest.setCallback(callback);
        pendingRequests.put(requestId, groupRequest);
        RequestQueue.enqueue(groupRequest, null);
    }

    /**
     * Queues a GroupMemberRemoveRequest. requestId comes before the caller id, the reverse of
     * requestGroupBatchRemove.
     */
    public static void requestGroupMemberRemove(long groupId, List<Long> userIds, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[43] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest groupRequest = new GroupMemberRemoveRequest(groupId, userIds, requestId, userId);
        groupRequest.setCallback(callback);
        pendingRequests.put(requestId, groupRequest);
        RequestQueue.enqueue(groupRequest, null);
    }

    /**
     * Queues a batch add of users to a group. The caller id comes before requestId.
     */
    public static void requestGroupBatchAdd(long groupId, List<Long> userIds, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[23] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest groupRequest = new GroupBatchAddRequest(groupId, userIds, userId, requestId);
        groupRequest.setCallback(callback);
        pendingRequests.put(requestId, groupRequest);
        RequestQueue.enqueue(groupRequest, null);
    }

    /**
     * Queues a GroupMemberBatchUpdateRequest for the listed users.
     */
    public static void requestGroupMemberUpdate(long groupId, List<Long> userIds, long requestId, BasicCallback callback) {
        long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[39] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest groupRequest = new GroupMemberBatchUpdateRequest(groupId, userIds, requestId, userId);
        groupRequest.setCallback(callback);
        pendingRequests.put(requestId, groupRequest);
        RequestQueue.enqueue(groupRequest, null);
    }

    /**
     * Queues a GroupMembersRequest for groupId with the list named groupIds.
     */
    public static void requestGroupMembers(long groupId, List<Long> groupIds, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[53] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest request = new GroupMembersRequest(groupId, groupIds, requestId, userId);
        request.setCallback(callback);
        pendingRequests.put(requestId, request);

        RequestQueue.enqueue(request, null);
    }

    /**
     * Sets or clears a boolean flag for the listed members of a group.
     */
    public static void requestMemberFlagUpdate(long groupId, boolean flag, List<Long> userIds, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[29] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest request = new MemberFlagUpdateRequest(groupId, flag, userIds, requestId, userId);
        request.setCallback(callback);
        pendingRequests.put(requestId, request);

        RequestQueue.enqueue(request, null);
    }

    /**
     * Queues a GroupAdminsRequest for the listed users. It is stored in pendingRequests like the
     * others.
     */
    public static void requestGroupAdmins(long groupId, List<Long> userIds, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[66] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final GroupAdminsRequest groupAdminsRequest = new GroupAdminsRequest(groupId, userIds, requestId, userId);
        groupAdminsRequest.setCallback(callback);
        pendingRequests.put(requestId, groupAdminsRequest);
        RequestQueue.enqueue(groupAdminsRequest, null);

    }

    /**
     * Overload that creates a group from a type, a flag and a member collection. The member order
     * is sent as given.
     */
    public static void requestGroupCreate(long groupType, long flag, Collection<Long> userIds, long requestId, BasicCallback callback) {
        final long cuserId = UserSession.getUserId();
        if (0L == cuserId) {
            Logger.info(strings[1],
                    strings[9] + cuserId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest groupRequest = new GroupMembersCreateRequest(groupType, flag, userIds, cuserId, requestId);
        groupRequest.setCallback(callback);
        pendingRequests.put(requestId, groupRequest);
        RequestQueue.enqueue(groupRequest, null);
    }

    /**
     * Overload that creates a named group from a member list.
     */
    public static void requestGroupCreate(long groupType, List<Long> userIds, String name, long requestId, BasicCallback callback) {
        final long cUserId = UserSession.getUserId();
        if (0L == cUserId) {
            Logger.info(strings[1],
                    strings[8] + cUserId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        // Sorts the caller's list in place with LongComparator before building the request, so the
        // list passed in is reordered.
        Collections.sort(userIds, new CallbackDispatcher.LongComparator());
        final BaseRequest groupRequest = new GroupListCreateRequest(groupType, userIds, name, requestId, cUserId);
        groupRequest.setCallback(callback);
        pendingRequests.put(requestId, groupRequest);
        RequestQueue.enqueue(groupRequest, null);
    }

    /**
     * Creates a group from its full description. The constructor receives maxMemberCount before
     * flag, the reverse of this method's parameter order.
     */
    public static void requestGroupCreateFull(String name, String desc, Integer groupType, int flag, int maxMemberCount, String avatar, long requestId, CreateGroupCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[40] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final CreateGroupRequest groupRequest = new CreateGroupRequest(name, desc, groupType, maxMemberCount, flag, avatar, requestId, userId);
        groupRequest.setCallback(callback);
        pendingRequests.put(requestId, groupRequest);
        RequestQueue.enqueue(groupRequest, null);
    }

    /**
     * Queues a reply to a collection of group approval events.
     */
    public static void requestGroupApproval(Collection<GroupApprovalEvent> groupApprovalEvents, long requestId, BasicCallback basicCallback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[52] + userId);
            CallbackDispatcher.invokeCallback(basicCallback, 871300, strings[0]);
            return;
        }

        final GroupApprovalRequest groupRequest = new GroupApprovalRequest(groupApprovalEvents, userId, requestId);
        groupRequest.setCallback(basicCallback);
        pendingRequests.put(requestId, groupRequest);
        RequestQueue.enqueue(groupRequest, null);
    }

    /**
     * Queues chat-room creation. Including the logged-in user's id in ids is rejected with 871317
     * and strings[5].
     */
    public static void requestChatRoomCreate(List<Long> ids, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[28] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }
        if (ids.contains(userId)) {
            Logger.info(strings[1],
                    strings[28] + userId);
            CallbackDispatcher.invokeCallback(callback, 871317, strings[5]);
            return;
        }

        final BaseRequest request = new ChatRoomCreateRequest(ids, requestId, userId);
        request.setCallback(callback);
        pendingRequests.put(requestId, request);
        RequestQueue.enqueue(request, null);
    }

    /**
     * Queues a member-setting update with no session check, callback or tracking. TimerHandler
     * calls this on every tick.
     */
    public static void updateMemberSetting(long settingTargetId, long settingUserId, long settingGroupId, int flag, long requestId) {
        RequestQueue.enqueue(
                new MemberSettingUpdateRequest(settingTargetId, settingUserId, settingGroupId, flag, requestId, UserSession.getUserId()), null);
    }

    /**
     * Queues an update of one field of a group member. appKeyId and flag are forwarded to the
     * request with the field value.
     */
    public static void updateGroupMember(long memberId, long appKeyId, long flag, long groupId, int field, String value, long requestId, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            Logger.info(strings[1],
                    strings[21] + userId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest request = new GroupMemberUpdateRequest(memberId, appKeyId, flag, groupId, field, value, requestId, userId);
        request.setCallback(callback);
        pendingRequests.put(requestId, request);
        RequestQueue.enqueue(request, null);
    }

    /**
     * Queues setting or clearing the group flag chosen by flagType.
     */
    public static void updateGroupFlag(long groupId, int flagType, boolean flag, long requestId, BasicCallback callback) {
        final long cUserId = UserSession.getUserId();
        if (0L == cUserId) {
            Logger.info(strings[1],
                    strings[42] + cUserId);
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final BaseRequest groupRequest = new GroupFlagUpdateRequest(groupId, flagType, flag, requestId, cUserId);
        groupRequest.setCallback(callback);
        pendingRequests.put(requestId, groupRequest);
        RequestQueue.enqueue(groupRequest, null);
    }

    /**
     * Send without options. createSendResult passes null options to the group and single requests.
     */
    public static ResultStatus sendMessage(long conversationTargetId, Message message, long requestId, ResultCallback sendMessageCallback) {
        return createSendResult(conversationTargetId, null, message, requestId, sendMessageCallback);
    }

    /**
     * Same as sendMessageOptionsFirst; the two differ only in parameter order.
     */
    public static ResultStatus sendMessageWithOptions(long conversationTargetId, Message message, MessageSendingOptions options, long requestId, ResultCallback sendMessageCallback) {
        return createSendResult(conversationTargetId, options, message, requestId, sendMessageCallback);
    }

    public static ResultStatus sendMessageOptionsFirst(long conversationTargetId, MessageSendingOptions options, Message message, long requestId, ResultCallback sendMessageCallback) {
        return createSendResult(conversationTargetId, options, message, requestId, sendMessageCallback);
    }

    /**
     * Queues a read receipt for a message. The message is cast to ConversationMessage and passed
     * with the conversation.
     */
    public static void requestReadReceipt(long targetId, long requestId, InternalConversation conversation, Message message, BasicCallback callback) {
        final long userId = UserSession.getUserId();
        if (0L == userId) {
            CallbackDispatcher.invokeCallback(callback, 871300, strings[0]);
            return;
        }

        final ConversationMessage conversationMessage = (ConversationMessage) message;

        ReadReceiptRequest messageRequest = new ReadReceiptRequest(targetId, userId, requestId, conversation, conversationMessage);
        messageRequest.setCallback(callback);
        pendingRequests.put(requestId, messageRequest);
        RequestQueue.enqueue(messageRequest, null);
    }

    /**
     * Clears connection state, message, conversation, user and group caches, handled ids, pending
     * sends and downloads, and in-flight requests, then blanks the session.
     */
    public static void reset() {
        ConnectionState.reset();
        MessageCache.getInstance().clearAll();
        PendingCache.processedGroupIds.clear();
        ConversationCache.getInstance().clearAll();
        UserInfoManager.getInstance().clearCache();
        UserLookup.reset();
        GroupInfoManager.getInstance().clearCache();
        // Runs while the user id is still set, because stopServices does nothing once it is zero.
        stopServices();
        GetTokenTask.resetFlag();
        HandledIdCache.getInstance().clear();
        GetChatMsgTaskMng.getInstance().clearCache();
        GetGroupMembersTask.clearGidCache();
        MessageSendQueue.getInstance().clear();
        PendingDownloads.getInstance().clear();
        RequestDispatcher.pendingRequests.clear();
        // The session fields are cleared last. Until then the request methods still see the old
        // user id, and afterwards they all report 871300.
        UserSession.setUsername("");
        UserSession.setPassword("");
        UserSession.setToken("");
        UserSession.setUserId(0L);
    }
}

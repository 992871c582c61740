/*
 * Static chat-room operations. Each gets a fresh sequence number from
 * CallbackDispatcher.nextSequence before handing off, and every result arrives later through the
 * caller's callback. The two list calls share one dispatcher call and differ only in the id list
 * they pass. Leaving does by hand what the dispatcher's own methods do: it registers the request
 * under its id, then queues it.
 */
package cn.jpush.im.android.api;

import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.conversation.ChatRoomDetails;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.biz.dispatch.RequestQueue;
import cn.zensaro.biz.dispatch.request.BaseRequest;
import cn.zensaro.biz.dispatch.request.ChatRoomRequest;
import cn.zensaro.biz.httptask.task.GetChatRoomInfoTask;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.ChatRoomInfo;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.api.BasicCallback;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

// Chat rooms: the lists through RequestDispatcher.requestChatRoomMembers (no ids: mine; start and count: the app's),
// the details through GetChatRoomInfoTask, entering through requestChatRoomEnter, leaving through ChatRoomRequest.
public class ChatRoomManager {
    /**
     * Gson target type for JMessageClient.reply. A JSON string reply is parsed into a List of
     * ChatRoomDetails before the callback sees it, whatever element type the callback declares.
     */
    private static final Type ROOMS = new TypeToken<List<ChatRoomDetails>>() {}.getType();

    public static void getChatRoomListByApp(int start, int count, RequestCallback<List<ChatRoomInfo>> callback) {
        // Start and count are widened to long and sent as a two-element list, so start 0 and count
        // 20 become [0, 20].
        RequestDispatcher.requestChatRoomMembers(Arrays.asList((long) start, (long) count), CallbackDispatcher.nextSequence(),
                JMessageClient.reply(callback, ROOMS));
    }

    public static void getChatRoomListByUser(RequestCallback<List<ChatRoomInfo>> callback) {
        // The empty list is what tells this same dispatcher call to return the current user's
        // rooms instead of a page of the app's.
        RequestDispatcher.requestChatRoomMembers(Collections.<Long>emptyList(), CallbackDispatcher.nextSequence(),
                JMessageClient.reply(callback, ROOMS));
    }

    public static void getChatRoomInfos(Set<Long> roomIds, RequestCallback<List<ChatRoomInfo>> callback) {
        // A null set is refused: checked answers the callback with 871301 and no task is created.
        if (JMessageClient.checked("getChatRoomInfos", callback, roomIds)) {
            new GetChatRoomInfoTask(roomIds, callback, false).execute();
        }
    }

    public static void enterChatRoom(long roomId, RequestCallback<Conversation> callback) {
        // Only the room id is filled into the ChatRoomDetails. The callback is passed straight on,
        // with no JSON conversion as in the list calls.
        RequestDispatcher.requestChatRoomEnter(new ChatRoomDetails(roomId), CallbackDispatcher.nextSequence(), callback);
    }

    // ChatRoomRequest (command 46) sent as RequestDispatcher sends its requests; its reply drops the conversation
    public static void leaveChatRoom(long roomId, BasicCallback callback) {
        // When the availability check fails, nothing is built or queued.
        if (!CallbackDispatcher.checkAvailable("leaveChatRoom", callback)) {
            return;
        }
        // The sequence number is both the request's id and its key in pendingRequests, which lets
        // the reply be matched back to this request and its callback.
        long requestId = CallbackDispatcher.nextSequence();
        BaseRequest request = new ChatRoomRequest(roomId, UserSession.getUserId(), requestId);
        request.setCallback(callback);
        // The request is registered before it is queued, so even a reply that comes back at once
        // finds its pending entry.
        RequestDispatcher.pendingRequests.put(requestId, request);
        RequestQueue.enqueue(request, null);
    }

    /**
     * Builds a new list on each call, in the order getConversationList returns. That list comes
     * from the stored table, with cached instances preferred. The result is empty when no
     * chat-room conversation exists.
     */
    public static List<Conversation> getChatRoomConversationList() {
        List<Conversation> rooms = new ArrayList<Conversation>();
        for (Conversation conversation : JMessageClient.getConversationList()) {
            if (conversation.getType() == ConversationType.chatroom) {
                rooms.add(conversation);
            }
        }
        return rooms;
    }
}

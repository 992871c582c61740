/*
 * Enters the chat room given by its ChatRoomInfo; on success the callback receives a local
 * chatroom conversation.
 */
package cn.zensaro.biz.dispatch.request;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.ChatRoomInfo;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.callback.CallbackDispatcher;
import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;

public final class ChatRoomEnterRequest extends JsonRequest {
    @Expose
    long roomId;

    public ChatRoomEnterRequest(ChatRoomInfo chatRoom, long userId, long requestId) {
        super(Commands.CHAT_ROOM_ENTER, userId, requestId);
        // Only the room id is kept, and it is read at construction, so chatRoom must be non-null
        // here.
        this.roomId = chatRoom.getRoomID();
    }

    // the chat room's conversation, opened here as ChatRoomRequest deletes it on leaving
    Object result(int code, ByteString body) {
        // The conversation target is the id as a decimal string, so room 42 becomes "42", and it
        // is stamped with the current server time.
        return code == 0 ? ConversationCache.getInstance().openConversationWithTime(ConversationType.chatroom, String.valueOf(roomId), "", null, CallbackDispatcher.getServerTime()) : null;
    }
}

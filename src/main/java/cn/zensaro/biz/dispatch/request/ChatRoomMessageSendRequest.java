/*
 * Sends a message to a chat room: the room id is the body's target, and no sending options go
 * along.
 */
package cn.zensaro.biz.dispatch.request;

import cn.zensaro.biz.conversation.ConversationMessage;

public final class ChatRoomMessageSendRequest extends SendMessageRequest {
    public ChatRoomMessageSendRequest(long roomId, String json, long userId, long requestId, ConversationMessage message) {
        super(Commands.CHAT_ROOM_MESSAGE, roomId, json, requestId, userId, null, message);
    }
}

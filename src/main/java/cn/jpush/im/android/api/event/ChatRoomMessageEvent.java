/*
 * Result event carrying a response code and description plus a chatroom message list, which it
 * keeps as the same reference passed in.
 */
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;

import java.util.List;

public class ChatRoomMessageEvent extends MessageBaseEvent {
    private final List<Message> messages;

    public ChatRoomMessageEvent(int responseCode, String responseDesc, List<Message> messages) {
        super(responseCode, responseDesc);
        this.messages = messages;
    }

    public List<Message> getMessages() {
        return messages;
    }
}

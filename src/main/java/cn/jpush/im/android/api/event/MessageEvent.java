/*
 * Adds one Message, stored as passed and returned by getMessage, to the response code and
 * description from MessageBaseEvent.
 */
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;

public class MessageEvent extends MessageBaseEvent {
    private final Message message;

    public MessageEvent(int responseCode, String responseDesc, Message message) {
        super(responseCode, responseDesc);
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}

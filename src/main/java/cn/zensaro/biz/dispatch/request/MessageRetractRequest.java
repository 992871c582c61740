package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class MessageRetractRequest extends JsonRequest {
    @Expose
    long messageId;

    /**
     * The body is only messageId; userId addresses the packet.
     */
    public MessageRetractRequest(long messageId, long requestId, long userId) {
        super(Commands.MESSAGE_RETRACT, userId, requestId);
        this.messageId = messageId;
    }
}

/*
 * Sends a read receipt for one message in the conversation with the target.
 */
package cn.zensaro.biz.dispatch.request;

import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.conversation.InternalConversation;
import com.google.gson.annotations.Expose;

public final class ReadReceiptRequest extends JsonRequest {
    @Expose
    long target;
    @Expose
    long messageId;

    // the receipt of a read message: the server counts the reader off
    public ReadReceiptRequest(long targetId, long userId, long requestId, InternalConversation conversation, ConversationMessage conversationMessage) {
        super(Commands.READ_RECEIPT, userId, requestId);
        this.target = targetId;
        Long serverMessageId = conversationMessage.getServerMessageId();
        // A message that has no server id yet is sent with messageId 0, so the constructor never
        // unboxes null.
        this.messageId = serverMessageId == null ? 0L : serverMessageId;
    }
}

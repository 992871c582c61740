package cn.zensaro.biz.dispatch.request;

import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.conversation.InternalConversation;
import com.google.gson.annotations.Expose;

public final class ConversationSendRequest extends JsonRequest {
    @Expose
    long target;
    @Expose
    long messageId;

    // the receipt of a read message: the server counts the reader off
    public ConversationSendRequest(long targetId, long userId, long requestId, InternalConversation conversation, ConversationMessage conversationMessage) {
        super(Commands.CONVERSATION_SEND, userId, requestId);
        this.target = targetId;
        Long serverMessageId = conversationMessage.getServerMessageId();
        this.messageId = serverMessageId == null ? 0L : serverMessageId;
    }
}

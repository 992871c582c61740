/*
 * Sends a message to a group: target is the group id, and the sending options, if any, go into the
 * body as JSON.
 */
package cn.zensaro.biz.dispatch.request;

import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.zensaro.biz.conversation.ConversationMessage;

public final class GroupMessageSendRequest extends SendMessageRequest {
    public GroupMessageSendRequest(long target, String json, long requestId, long userId, MessageSendingOptions options, ConversationMessage message) {
        super(Commands.GROUP_MESSAGE, target, json, requestId, userId, options, message);
    }
}

/*
 * Sends one message and settles it locally when the send ends: execute, fail and a reply each run
 * finish on a background task. finish looks up the message's conversation, records the server id
 * and time on success, and sets the send status. It then removes the request from
 * RequestDispatcher.pendingRequests and lets MessageSendQueue move on.
 */
package cn.zensaro.biz.dispatch.request;

import bolts.Task;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.callback.MessageSendQueue;
import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;

// Sends a message; the reply gives it its server id and time, and ends the send task (MessageSendQueue) with the reply's code.
public abstract class SendMessageRequest extends BaseRequest {
    @Expose
    long target;
    @Expose
    String json;
    @Expose
    String options;
    /**
     * Not exposed, so it never reaches the body; finish uses it to find the conversation.
     */
    final ConversationMessage message;

    SendMessageRequest(int type, long target, String json, long requestId, long userId, MessageSendingOptions options, ConversationMessage message) {
        super(type, userId, requestId);
        this.target = target;
        this.json = json;
        // Options go through a plain Gson, so all their fields are written as a JSON string nested
        // in the body; null options leave the field out.
        this.options = options == null ? null : new Gson().toJson(options);
        this.message = message;
    }

    final Packet buildPacket(long targetUid, String appKey) {
        return JsonRequest.jsonPacket(this, targetUid, appKey);
    }

    public final void execute() {
        finish(871201, "", null);
    }

    public final void fail(String desc) {
        finish(871300, desc, null);
    }

    public final void onResponse(Packet packet) {
        // The reply body must be a ByteString here; its UTF-8 text is parsed only when the code is
        // 0.
        finish(packet.status.getCode(), packet.status.getMessage().toStringUtf8(), (ByteString) packet.getBody());
    }

    private void finish(final int code, final String desc, final ByteString body) {
        Task.callInBackground(() -> {
            InternalConversation conversation = ConversationCache.getInstance()
                    .getConversation(message.getTargetType(), message.getTargetID(), message.getTargetAppKey());
            if (conversation != null) {
                if (code == 0) {
                    // Expects a JSON object holding msgId and createTime, for example
                    // {"msgId":5,"createTime":1000}.
                    JsonObject reply = JsonParser.parseString(body.toStringUtf8()).getAsJsonObject();
                    conversation.updateServerMessageId(message, reply.get("msgId").getAsLong());
                    conversation.updateMessageTime(message, reply.get("createTime").getAsLong());
                }
                conversation.updateMessageStatus(message, code == 0 ? MessageStatus.send_success : MessageStatus.send_fail);
            }
            // Runs even when the conversation is gone, so the request is dropped and the queue
            // advances either way.
            RequestDispatcher.pendingRequests.remove(requestId);
            MessageSendQueue.getInstance().finishCurrent(code, desc);
            return null;
        });
    }
}

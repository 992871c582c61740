/*
 * Deletes one conversation on the server; the body names the target id, its target type constant
 * and the conversation type.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class ConversationDeleteRequest extends JsonRequest {
    @Expose
    long target;
    @Expose
    int targetTypeConst;
    @Expose
    int conversationType;

    /**
     * targetType is written to the body as conversationType.
     */
    public ConversationDeleteRequest(long targetId, int targetTypeConst, int targetType, long requestId, long userId) {
        super(Commands.CONVERSATION_DELETE, userId, requestId);
        this.target = targetId;
        this.targetTypeConst = targetTypeConst;
        this.conversationType = targetType;
    }
}

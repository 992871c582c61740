package cn.zensaro.biz.dispatch.request;

// Acknowledges the conversation sync up to a version (ConversationSyncManager.syncWithVersion); the body's userId carries it.
public final class SyncAckRequest extends UserIdRequest {
    /**
     * version fills the body's userId slot; uid goes to JsonRequest.
     */
    public SyncAckRequest(long version, long requestId, long uid) {
        super(Commands.SYNC_ACK, version, uid, requestId);
    }
}

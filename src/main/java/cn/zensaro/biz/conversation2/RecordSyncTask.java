/*
 * Collects pushed packets whose bodies are lists of ContactRecord, then regroups every stored
 * record by type and hands each group to a BaseOfflineHandler chosen by that type and the offline
 * flag. Each handler reports to the inherited syncListener, so the base class finishes the round
 * once all groups have completed. Versions are taken as the highest seqId, and the stored version
 * moves only while the same session user is logged in.
 */
package cn.zensaro.biz.conversation2;

import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.contactsync.BaseOfflineHandler;
import cn.zensaro.biz.dispatch.request.Packet;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.jpush.im.api.BasicCallback;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// A pushed sync whose body is a List<ContactRecord>: the records go, grouped by type, through the
// contactsync handler of their type; the version is the highest record seqId.
abstract class RecordSyncTask extends SyncTask {
    /**
     * Passed to BaseOfflineHandler.create; PollManager sets it true and ContactSyncManager false.
     */
    private final boolean offline;
    private final Map<Integer, List<ContactRecord>> groups = new LinkedHashMap<Integer, List<ContactRecord>>();

    RecordSyncTask(boolean offline) {
        // These syncs use no GetChatMsgTaskMng.
        super(null);
        this.offline = offline;
    }

    @SuppressWarnings("unchecked")
    private static List<ContactRecord> records(Packet response) {
        return (List<ContactRecord>) response.getBody();
    }

    /**
     * Starts at 0, so an empty list gives 0; e.g. seqIds 5, 9, 7 give 9. The long maximum is
     * narrowed to int.
     */
    private static int maxSequence(List<ContactRecord> records) {
        long max = 0L;
        for (ContactRecord record : records) {
            max = Math.max(max, record.getSeqId());
        }
        return (int) max;
    }

    @Override
    protected final int getRemoteVersion(Packet response) {
        return maxSequence(records(response));
    }

    @Override
    protected final void syncWithVersion(long remoteVersion) {
        // userId was captured at the start of handlePacket, so a version is dropped if the session
        // user changed before the round ended.
        if (userId == UserSession.getUserId()) {
            version = remoteVersion;
        }
    }

    @Override
    protected final int getTaskCount() {
        // Non-zero only while a rebuilt round is outstanding, so an empty packet acknowledges its
        // version directly only between rounds.
        return groups.size();
    }

    @Override
    protected final int getMessageCount(Packet response) {
        return records(response).size();
    }

    @Override
    protected final long getLatestVersion(Packet response) {
        // Never lower than the stored version. This value keys the responses map, so a later
        // packet with the same value replaces the earlier body.
        return Math.max(version, getRemoteVersion(response));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected final void rebuildConversations(BasicCallback callback) {
        // The base call stores the callback and clears the result code; the pending count restarts
        // for the new round.
        super.rebuildConversations(callback);
        pendingCount.set(0);
        groups.clear();
        // Every stored response is merged and split by record type in first-seen order; e.g.
        // records a(type 2), b(type 1), c(type 2) give {2: [a, c], 1: [b]}.
        for (final Object o : responses.values()) {
            for (final ContactRecord record : (List<ContactRecord>) o) {
                List<ContactRecord> group = groups.get(record.getType());
                if (null == group) {
                    group = new ArrayList<ContactRecord>();
                    groups.put(record.getType(), group);
                }
                group.add(record);
            }
        }
        // Bodies are dropped once grouped, so the next packet starts a fresh round.
        responses.clear();
        // The total is set before any handler starts; no groups finishes the round at once.
        setTotalCount(groups.size());
        // A copy is iterated because a handler that completes at once can end the round, and
        // finish then clears groups through the overridden reset.
        for (final List<ContactRecord> group : new ArrayList<List<ContactRecord>>(groups.values())) {
            // Only the first record's payload is passed for the whole group; an empty payload is
            // passed as null.
            final ByteString payload = group.get(0).getPayload();
            BaseOfflineHandler.create(group.get(0).getType(), offline).sync(payload.isEmpty() ? null : payload.toStringUtf8(),
                    group, maxSequence(group), new BasicCallback(false) {
                        @Override
                        public void gotResult(int code, String message) {
                            syncListener.onComplete(code);
                        }
                    });
        }
    }

    @Override
    public final void reset() {
        // Also drops the groups of an unfinished round.
        super.reset();
        groups.clear();
    }
}

/*
 * handlePacket is the entry point: it records the session user, stores the packet body under its
 * latest version and asks the subclass to rebuild item tasks. The subclass must call the base
 * rebuildConversations first, then setTotalCount, and each item then reports through syncListener.
 * When completions reach the total, finish resets all round state and answers the stored callback;
 * handlePacket's callback acknowledges the remote version only when that code is 0.
 */
package cn.zensaro.biz.conversation2;

import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.dispatch.request.Packet;
import cn.zensaro.biz.httptask.task.GetChatMsgTaskMng;
import cn.jpush.im.api.BasicCallback;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

// A sync the server pushes: its responses are rebuilt into item tasks, and the remote
// version is acknowledged once every item task of the round has completed.
public abstract class SyncTask {
    protected final GetChatMsgTaskMng taskManager;
    protected final AtomicInteger pendingCount = new AtomicInteger();
    protected final Map<Long, Object> responses = new LinkedHashMap<Long, Object>();
    protected long userId;
    protected long version;
    private int totalCount;
    private int result;
    private BasicCallback callback;
    protected final SyncListener syncListener = new SyncListener() {
        @Override
        public void onComplete(int code) {
            // Codes 0 and -100 are not failures; any other code replaces result, so the last
            // failing item's code is reported.
            if (0 != code && -100 != code) {
                result = code;
            }
            // e.g. with totalCount 3, the third completion makes the count 3 and ends the round.
            if (pendingCount.incrementAndGet() == totalCount) {
                finish();
            }
        }
    };

    protected SyncTask(GetChatMsgTaskMng taskManager) {
        this.taskManager = taskManager;
    }

    protected abstract int getRemoteVersion(Packet response);

    protected abstract void syncWithVersion(long remoteVersion);

    protected abstract int getTaskCount();

    protected abstract int getMessageCount(Packet response);

    protected abstract long getLatestVersion(Packet response);

    public synchronized void handlePacket(Packet packet) {
        userId = UserSession.getUserId();
        final long remoteVersion = getRemoteVersion(packet);
        // A packet with no messages starts no round.
        if (0 == getMessageCount(packet)) {
            if (0 == getTaskCount()) {
                syncWithVersion(remoteVersion);
            }
            return;
        }
        // Bodies are keyed by latest version; the subclass reads them during the rebuild.
        responses.put(getLatestVersion(packet), packet.getBody());
        rebuildConversations(new BasicCallback(false) {
            @Override
            public void gotResult(int code, String message) {
                if (0 == code) {
                    syncWithVersion(remoteVersion);
                }
            }
        });
    }

    /**
     * Subclasses call this first so the callback and a cleared result are in place before items
     * can complete.
     */
    protected void rebuildConversations(BasicCallback callback) {
        this.callback = callback;
        result = 0;
    }

    void setTotalCount(int count) {
        totalCount = count;
        // Nothing to wait for, so the round ends immediately.
        if (0 == count) {
            finish();
        }
    }

    private synchronized void finish() {
        // Callback and result are copied first because reset clears the callback.
        final BasicCallback done = callback;
        final int code = result;
        reset();
        CallbackDispatcher.invokeCallback(done, code, "");
    }

    public synchronized void reset() {
        responses.clear();
        pendingCount.set(0);
        totalCount = 0;
        callback = null;
    }

    public void stop() {
        reset();
    }
}

/*
 * Common life cycle of a request sent through RequestDispatcher. It builds its packet, waits in
 * RequestDispatcher.pendingRequests under its requestId, and leaves that map when a result is
 * reported. handleResponse first checks that the request is still pending, turns two session-state
 * codes on non-version-2 packets into a forced logout and fail, and otherwise passes the packet to
 * the subclass's onResponse. Results reach the caller's BasicCallback through CallbackDispatcher,
 * either directly via notifyCallback or through CallbackAction after a background task, on the
 * executor that getExecutor picks.
 */
package cn.zensaro.biz.dispatch.request;

import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.dispatch.PendingRequest;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.reflect.EventBus;
import cn.zensaro.log.Logger;
import bolts.Task;
import bolts.Continuation;
import com.google.gson.annotations.Expose;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.api.BasicCallback;

import java.util.concurrent.Executor;

public abstract class BaseRequest {

    private final static String[] strings;
    /**
     * Set by setCallback and may stay null, in which case getExecutor picks the UI thread
     * executor.
     */
    protected BasicCallback callback;
    @Expose
    protected long requestId = 0;
    @Expose
    protected long targetId = 0;
    protected int type;

    public BaseRequest(int type, long targetId, long requestId) {
        this.type = type;
        this.requestId = requestId;
        this.targetId = targetId;
    }

    public abstract void execute();

    /**
     * Runs the callback first and then removes the entry from the pending map, so a reply that
     * arrives later for this requestId finds nothing in handleResponse and is only logged.
     */
    protected final void notifyCallback(int resultCode, String desc, Object... args) {
        CallbackDispatcher.invokeCallback(callback, resultCode, desc, args);
        RequestDispatcher.pendingRequests.remove(requestId);
    }

    public abstract void onResponse(Packet response);

    public final void setCallback(BasicCallback callback) {
        this.callback = callback;
    }

    abstract Packet buildPacket(long targetUid, String appKey);

    public abstract void fail(String desc);

    public void onStart() {
    }

    // the channel is gone: drop the request unanswered
    public final void close() {
        RequestDispatcher.pendingRequests.remove(requestId);
    }

    // stop waiting for the reply: the request ends as one that got none
    public final void stop() {
        execute();
    }

    /**
     * PendingRequest carries the requestId beside the packet built for targetId.
     */
    public final PendingRequest toPacket(String appKey) {
        return new PendingRequest(requestId, buildPacket(targetId, appKey));
    }

    public final void handleResponse(Packet packet) {
        // Uses the instance stored in the map, not this, so a request already answered or closed
        // drops the packet.
        BaseRequest request = RequestDispatcher.pendingRequests.get(requestId);
        if (request == null) {
            Logger.debug(strings[2], strings[0]);
            return;
        }
        int code = packet.status.getCode();
        boolean repeatedLogin = false;
        String repeatedLoginDesc = null;
        // Only packets whose version is not 2 are checked for codes 800013 and 800016. For those
        // codes the client posts a login-state event, logs out and fails the request with
        // strings[3] instead of calling onResponse.
        if (packet.getVersion() != 2) {
            if ((code == 800013 || code == 800016)) {
                EventBus.getInstance()
                        .post(new LoginStateChangeEvent(JMessageClient.getMyInfo(),
                                LoginStateChangeEvent.Reason.user_login_status_unexpected));
                JMessageClient.logout();
                repeatedLogin = true;
                repeatedLoginDesc = strings[3];
            }
        }

        if (repeatedLogin) {
            Logger.warn(strings[2], strings[1]);
            request.fail(repeatedLoginDesc);
            return;
        }
        request.onResponse(packet);
    }

    public final Executor getExecutor() {
        // A callback that asks not to run on the UI thread gets the background executor; a null
        // callback, or one whose isRunInUIThread is true, gets the UI thread executor.
        return (this.callback != null && !this.callback.isRunInUIThread()) ? Task.BACKGROUND_EXECUTOR : Task.UI_THREAD_EXECUTOR;
    }

    public final int getType() {
        return this.type;
    }

    public final BasicCallback getCallback() {
        return this.callback;
    }


    static {
        // Fills the four shared strings in index order 0 to 3 as state moves -1, 0, 1, 2. Each
        // pass XORs every char with a mask chosen by its position mod 5 before interning the
        // result.
        String[] decoded = new String[4];
        String encoded = "";
        int state = -1;
        int index = 0;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            boolean decoding = length == 1;
            while (true) {
                if (decoding) {
                    int keyIndex = position;
                    while (true) {
                        char c = chars[position];
                        int key = keyIndex % 5;
                        chars[position] = (char) (c ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 44 : 17 : 5 : 28 : 59));
                        keyIndex++;
                        if (length != 0) {
                            break;
                        }
                        position = length;
                    }
                    position = keyIndex;
                    decoding = false;
                    continue;
                }
                if (length <= position) {
                    String value = new String(chars).intern();
                    if (state != 0) {
                        if (state != 1) {
                            if (state == 2) {
                                decoded[index] = value;
                                strings = decoded;
                                break outer;
                            }
                            decoded[index] = value;
                            encoded = "";
                            state = 0;
                            index = 1;
                        } else {
                            decoded[index] = value;
                            encoded = "";
                            state = 2;
                            index = 3;
                        }
                    } else {
                        decoded[index] = value;
                        encoded = "";
                        state = 1;
                        index = 2;
                    }
                    break;
                }
                decoding = true;
            }
        }
    }

    /**
     * Continuation used after a background task. then ignores the task's outcome and always
     * reports the code and message captured at construction, which also removes the request from
     * the pending map.
     */
    public static final class CallbackAction implements Continuation {
        private BaseRequest request;
        private int code;
        private String message;

        public CallbackAction(BaseRequest request, int code, String message) {
            this.request = request;
            this.code = code;
            this.message = message;
        }

        public final Object then(Task task) throws Exception {
            request.notifyCallback(code, message, new Object[0]);
            return null;
        }
    }
}

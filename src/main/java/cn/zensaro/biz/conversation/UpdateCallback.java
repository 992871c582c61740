/*
 * Wraps a caller's BasicCallback so that a local change runs only when a request reports code 0.
 * Whatever the code, the caller's callback is then answered through CallbackDispatcher with the
 * same code, message and extras.
 */
package cn.zensaro.biz.conversation;

import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.jpush.im.api.BasicCallback;

// Applies the local update when the server accepts the request, then answers the caller's callback.
public final class UpdateCallback extends BasicCallback {
    private final BasicCallback callback;
    private final Runnable update;

    public UpdateCallback(BasicCallback callback, Runnable update) {
        super(false);
        this.callback = callback;
        this.update = update;
    }

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        // Forwards with an empty extras array so both overloads share the one path below.
        gotResult(responseCode, responseMessage, new Object[0]);
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, Object... extra) {
        // The update runs before the caller is answered, so the caller already sees the changed
        // local state.
        if (responseCode == 0) {
            update.run();
        }
        CallbackDispatcher.invokeCallback(callback, responseCode, responseMessage, extra);
    }
}

/*
 * Base of result callbacks: subclasses receive a code and a message, optionally with typed extras,
 * and state whether they run on the UI thread.
 */
package cn.jpush.im.api;

public abstract class BasicCallback {
    /**
     * True unless the one-argument constructor says otherwise.
     */
    private boolean runInUIThread = true;

    public BasicCallback() {
    }

    public BasicCallback(boolean runInUIThread) {
        this.runInUIThread = runInUIThread;
    }

    public abstract void gotResult(int responseCode, String responseMessage);

    // Subclasses with a typed result take it from extra[0].
    public void gotResult(int responseCode, String responseMessage, Object... extra) {
        gotResult(responseCode, responseMessage);
    }

    public boolean isRunInUIThread() {
        return runInUIThread;
    }

    protected static Object first(Object[] extra) {
        // Null for a null or empty array, so subclasses can cast without checking the length.
        return extra != null && extra.length > 0 ? extra[0] : null;
    }
}

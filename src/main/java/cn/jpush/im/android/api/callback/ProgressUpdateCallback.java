/*
 * Turns the varargs result callback into progress updates and ignores the plain two-argument
 * result.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.api.BasicCallback;

public abstract class ProgressUpdateCallback extends BasicCallback {
    public abstract void onProgressUpdate(double percent);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, Object... extra) {
        // An absent or non-Number extra is dropped silently, and a Number such as 42 arrives as
        // 42.0.
        if (first(extra) instanceof Number) {
            onProgressUpdate(((Number) first(extra)).doubleValue());
        }
    }
}

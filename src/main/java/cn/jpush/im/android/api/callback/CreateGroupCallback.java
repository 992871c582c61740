/*
 * Adapts both inherited result callbacks to one abstract method that receives the new group id as
 * a long.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.api.BasicCallback;

public abstract class CreateGroupCallback extends BasicCallback {
    public abstract void gotResult(int responseCode, String responseMessage, long groupId);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        gotResult(responseCode, responseMessage, 0L);
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, Object... extra) {
        // A null first extra becomes 0L, and any other value must be a Number or the cast throws
        // ClassCastException.
        Object id = first(extra);
        gotResult(responseCode, responseMessage, id == null ? 0L : ((Number) id).longValue());
    }
}

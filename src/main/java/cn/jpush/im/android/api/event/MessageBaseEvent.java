/*
 * Common base holding the final response code and description that message-related events pass to
 * its constructor.
 */
package cn.jpush.im.android.api.event;

public abstract class MessageBaseEvent {
    protected final int responseCode;
    protected final String responseDesc;

    protected MessageBaseEvent(int responseCode, String responseDesc) {
        this.responseCode = responseCode;
        this.responseDesc = responseDesc;
    }
}

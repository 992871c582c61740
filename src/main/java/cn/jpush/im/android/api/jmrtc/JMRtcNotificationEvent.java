/*
 * Wraps a protobuf ByteString payload in a final field that has no getter.
 */
package cn.jpush.im.android.api.jmrtc;

import com.google.protobuf.ByteString;

public class JMRtcNotificationEvent {
    private final ByteString data;

    public JMRtcNotificationEvent(ByteString data) {
        this.data = data;
    }
}

package cn.zensaro.biz.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.jpush.im.api.BasicCallback;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackRegistryTest {
    @Test
    public void sendCallbackIsFoundByMessageUntilUnregistered() {
        BasicCallback callback = new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
            }
        };
        CallbackRegistry.register("alice", "appkey", 7, 7, null, null, callback);
        assertEquals(Collections.singletonList(callback), CallbackRegistry.getBasicCallbacks("alice", "appkey", 7));
        CallbackRegistry.unregister("alice", "appkey", 7);
        assertNull(CallbackRegistry.getBasicCallbacks("alice", "appkey", 7));
    }
}

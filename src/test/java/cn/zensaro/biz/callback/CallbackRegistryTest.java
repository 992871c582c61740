/*
 * Runs under Robolectric and checks that CallbackRegistry finds a send callback by name, app key
 * and number until it is unregistered, that callbacks under a null app key stay per user, and how
 * CallbackDispatcher.checkParamsNotNull treats its arguments.
 */
package cn.zensaro.biz.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        // Both numbers are 7; the lookups below use only the name, app key and one number.
        CallbackRegistry.register("alice", "appkey", 7, 7, null, null, callback);
        // The lookup returns a list holding just this callback.
        assertEquals(Collections.singletonList(callback), CallbackRegistry.getBasicCallbacks("alice", "appkey", 7));
        CallbackRegistry.unregister("alice", "appkey", 7);
        // After unregister the lookup gives null, not an empty list.
        assertNull(CallbackRegistry.getBasicCallbacks("alice", "appkey", 7));
    }

    // A null app key is allowed: alice's and bob's callbacks stay apart, and bob's unregister leaves alice's.
    @Test
    public void nullAppKeyKeepsEachUsersCallbacks() {
        BasicCallback alices = noop();
        // alice and bob use different numbers, 8 and 9, as well as different names.
        CallbackRegistry.register("alice", null, 8, 8, null, null, alices);
        CallbackRegistry.register("bob", null, 9, 9, null, null, noop());
        assertEquals(Collections.singletonList(alices), CallbackRegistry.getBasicCallbacks("alice", null, 8));
        CallbackRegistry.unregister("bob", null, 9);
        assertEquals(Collections.singletonList(alices), CallbackRegistry.getBasicCallbacks("alice", null, 8));
        // Removes alice's entry so later tests start without it.
        CallbackRegistry.unregister("alice", null, 8);
    }

    // Every parameter is checked, and a call with none has none null.
    @Test
    public void paramsCheckLooksAtEveryParameter() {
        // One null among several arguments is enough to give false.
        assertFalse(CallbackDispatcher.checkParamsNotNull("desc", "a", null));
        // With only the description and no parameters the result is true.
        assertTrue(CallbackDispatcher.checkParamsNotNull("desc"));
    }

    /**
     * A new no-op callback on each call, so each has its own identity.
     */
    private static BasicCallback noop() {
        return new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
            }
        };
    }
}

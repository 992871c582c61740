package cn.zensaro.biz.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.cache.GroupMemberCache;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.CryptoUtil;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.biz.dispatch.RequestQueue;
import cn.zensaro.biz.dispatch.request.LoginRequest;
import imserver.ImServer;
import imserver.Store;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// A group change that the server pushes (command 13) to a logged-in member runs its event handler.
@RunWith(RobolectricTestRunner.class)
public class GroupEventPushTest {
    private final int[] code = {Integer.MIN_VALUE};
    private final BasicCallback callback = new BasicCallback() {
        @Override
        public void gotResult(int responseCode, String responseMessage) {
            code[0] = responseCode;
        }
    };

    @After
    public void stopServer() throws Exception {
        ImServer.stop();
    }

    private int await() throws InterruptedException {
        for (int i = 0; i < 500 && code[0] == Integer.MIN_VALUE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        int result = code[0];
        code[0] = Integer.MIN_VALUE;
        return result;
    }

    @Test
    public void memberAddedEventRunsItsHandler() throws Exception {
        ImServer.store = new Store();
        Store.User alice = ImServer.store.register("alice", "pw");
        Store.User bob = ImServer.store.register("bob", "pw");
        Store.Group group = ImServer.store.createGroup(alice.uid, "g");
        ImServer.start();
        AppContext.init(RuntimeEnvironment.getApplication());
        long requestId = CallbackDispatcher.nextSequence();
        LoginRequest login = new LoginRequest("alice", CryptoUtil.encode("pw"), "1.0.54", requestId);
        login.setCallback(callback);
        RequestDispatcher.pendingRequests.put(requestId, login);
        RequestQueue.enqueue(login, null);
        assertEquals(0, await());

        long from = System.currentTimeMillis();
        RequestDispatcher.requestGroupMemberAdd(group.gid, Collections.singletonList(bob.uid), CallbackDispatcher.nextSequence(), callback);
        assertEquals(0, await());
        // EventHandler.run marks the event (by its time) once its handler has performed it
        boolean handled = false;
        for (long t = from; t < System.currentTimeMillis() + 1000 && !handled; t++) {
            handled = GroupMemberCache.getInstance().containsMember(0L, t);
        }
        assertTrue(handled);
    }
}

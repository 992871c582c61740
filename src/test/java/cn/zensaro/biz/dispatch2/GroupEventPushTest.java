package cn.zensaro.biz.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.cache.GroupMemberCache;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.biz.dispatch.WireLogin;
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
    @After
    public void stopServer() throws Exception {
        ImServer.stop();
    }

    @Test
    public void memberAddedEventRunsItsHandler() throws Exception {
        ImServer.store = new Store();
        Store.User alice = ImServer.store.register("alice", "pw");
        Store.User bob = ImServer.store.register("bob", "pw");
        Store.Group group = ImServer.store.createGroup(alice.uid, "g");
        ImServer.start();
        AppContext.init(RuntimeEnvironment.getApplication());
        assertEquals(0, WireLogin.login("alice", "pw"));

        final int[] added = {Integer.MIN_VALUE};
        long from = System.currentTimeMillis();
        RequestDispatcher.requestGroupMemberAdd(group.gid, Collections.singletonList(bob.uid), CallbackDispatcher.nextSequence(),
                new BasicCallback() {
                    @Override
                    public void gotResult(int responseCode, String responseMessage) {
                        added[0] = responseCode;
                    }
                });
        WireLogin.idle(() -> added[0] != Integer.MIN_VALUE);
        assertEquals(0, added[0]);
        // EventHandler.run marks the event (by its time) once its handler has performed it
        boolean handled = false;
        for (long t = from; t < System.currentTimeMillis() + 1000 && !handled; t++) {
            handled = GroupMemberCache.getInstance().containsMember(0L, t);
        }
        assertTrue(handled);
    }
}

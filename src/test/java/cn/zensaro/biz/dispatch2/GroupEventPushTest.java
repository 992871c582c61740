package cn.zensaro.biz.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.cache.ConversationCache;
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
        RequestDispatcher.requestGroupMemberAdd(group.gid, Collections.singletonList(bob.uid), CallbackDispatcher.nextSequence(),
                new BasicCallback() {
                    @Override
                    public void gotResult(int responseCode, String responseMessage) {
                        added[0] = responseCode;
                    }
                });
        WireLogin.idle(() -> added[0] != Integer.MIN_VALUE);
        assertEquals(0, added[0]);
        // the members-added event (86) opens the group's conversation
        WireLogin.idle(() -> ConversationCache.getInstance().getOrCreateGroupConversation(group.gid) != null);
        assertNotNull(ConversationCache.getInstance().getOrCreateGroupConversation(group.gid));
    }
}

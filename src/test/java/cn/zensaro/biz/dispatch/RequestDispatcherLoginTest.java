/*
 * Each test gets a new Store holding only alice, a running ImServer and a session id reset to 0,
 * and the server is stopped afterwards. The login then goes through WireLogin, so the reply and
 * the session are checked as the client's own socket path leaves them.
 */
package cn.zensaro.biz.dispatch;

import static org.junit.Assert.assertEquals;

import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.UserSession;
import imserver.ImServer;
import imserver.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Login over the real socket: the reply's uid becomes the session's; a refusal reaches the callback and leaves nobody logged in.
@RunWith(RobolectricTestRunner.class)
public class RequestDispatcherLoginTest {
    private Store.User alice;

    @Before
    public void startServer() throws Exception {
        // The store is replaced before start, and the server's handlers read ImServer.store on
        // every request, so only this alice can log in.
        ImServer.store = new Store();
        alice = ImServer.store.register("alice", "secret");
        ImServer.start();
        AppContext.init(RuntimeEnvironment.getApplication());
        // A zero id is what the refusal test checks for, so an id left by an earlier test in the
        // same run must not remain.
        UserSession.setUserId(0L);
    }

    @After
    public void stopServer() throws Exception {
        ImServer.stop();
    }

    @Test
    public void loginReplySetsTheSessionsUid() throws Exception {
        assertEquals(0, WireLogin.login("alice", "secret"));
        assertEquals(alice.uid, UserSession.getUserId());
    }

    @Test
    public void wrongPasswordGetsTheServersRefusal() throws Exception {
        assertEquals(Store.BAD_PASSWORD, WireLogin.login("alice", "wrong"));
        assertEquals(0, UserSession.getUserId());
    }
}

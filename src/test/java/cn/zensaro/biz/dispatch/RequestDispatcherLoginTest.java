package cn.zensaro.biz.dispatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.CryptoUtil;
import cn.zensaro.biz.dispatch.request.BaseRequest;
import cn.zensaro.biz.dispatch.request.LoginRequest;
import imserver.ImServer;
import imserver.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The login request as requestLogin builds and queues it, over the real socket to the stand-in server.
@RunWith(RobolectricTestRunner.class)
public class RequestDispatcherLoginTest {
    private Store.User alice;

    @Before
    public void startServer() throws Exception {
        ImServer.store = new Store();
        alice = ImServer.store.register("alice", "secret");
        ImServer.start();
        AppContext.init(RuntimeEnvironment.getApplication());
        UserSession.setUserId(0L);
    }

    @After
    public void stopServer() throws Exception {
        ImServer.stop();
    }

    private int login(String password) throws InterruptedException {
        final int[] result = {Integer.MIN_VALUE};
        long requestId = CallbackDispatcher.nextSequence();
        BaseRequest request = new LoginRequest("alice", CryptoUtil.encode(password), "1.0.54", requestId);
        request.setCallback(new BasicCallback() {
            @Override
            public void gotResult(int code, String msg) {
                result[0] = code;
            }
        });
        RequestDispatcher.pendingRequests.put(requestId, request);
        RequestQueue.enqueue(request, null);
        for (int i = 0; i < 500 && result[0] == Integer.MIN_VALUE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    @Test
    public void loginReplySetsTheSessionsUid() throws Exception {
        assertEquals(0, login("secret"));
        assertEquals(alice.uid, UserSession.getUserId());
    }

    @Test
    public void wrongPasswordGetsTheServersRefusal() throws Exception {
        assertEquals(Store.BAD_PASSWORD, login("wrong"));
        assertEquals(0, UserSession.getUserId());
    }
}

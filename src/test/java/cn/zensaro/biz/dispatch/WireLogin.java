package cn.zensaro.biz.dispatch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.CryptoUtil;
import cn.zensaro.biz.dispatch.request.BaseRequest;
import cn.zensaro.biz.dispatch.request.LoginRequest;

import java.util.function.BooleanSupplier;

// The login request as requestLogin builds and queues it, over the socket to the stand-in server (without the
// reset before it, which stops at a hidden name); returns the code its callback gets.
public final class WireLogin {
    public static int login(String username, String password) throws InterruptedException {
        // Integer.MIN_VALUE means no result yet. Any code the callback gets, 0 included, ends the
        // wait.
        final int[] code = {Integer.MIN_VALUE};
        long requestId = CallbackDispatcher.nextSequence();
        BaseRequest request = new LoginRequest(username, CryptoUtil.encode(password), JMessageClient.getSdkVersionString(), requestId);
        request.setCallback(new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                code[0] = responseCode;
            }
        });
        // The request is put under its id before it is queued, as requestLogin does, so it is
        // already pending when the reply comes.
        RequestDispatcher.pendingRequests.put(requestId, request);
        RequestQueue.enqueue(request, null);
        // If no reply comes within the wait, Integer.MIN_VALUE is returned and the caller's
        // assertEquals(0, ...) fails.
        idle(() -> code[0] != Integer.MIN_VALUE);
        return code[0];
    }

    // runs the main looper until done, for five seconds at most
    public static void idle(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give the five seconds, plus whatever the idle calls themselves take.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

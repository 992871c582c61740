package wallet.keystore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.CryptoUtil;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.biz.dispatch.RequestQueue;
import cn.zensaro.biz.dispatch.request.BaseRequest;
import cn.zensaro.biz.dispatch.request.LoginRequest;
import com.alibaba.fastjson.JSON;
import imserver.ImServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The message and conversation jobs as a page calls them through the module, with the reply JS gets.
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private String call(String name, String... args) throws Exception {
        return JSON.toJSONString(host.call(name, args));
    }

    @Test
    public void unreadCountAndConversationList() throws Exception {
        assertEquals("0", call("getAllUnreadCount"));
        assertEquals("[]", call("getConversations"));
        assertEquals("{\"data\":[],\"errorCode\":0,\"errorMsg\":\"\"}", call("getChatRoomConversationList"));
    }

    @Test
    public void enterAndExitConversation() throws Exception {
        assertEquals("{\"errorCode\":0,\"errorMsg\":\"已进入聊天会话\"}", call("enterConversation", "{\"type\": \"group\", \"groupId\": \"42\"}"));
        assertEquals("\"已退出会话\"", call("exitConversation"));
    }

    @Test
    public void parameterChecks() throws Exception {
        String error = "{\"errorCode\":1,\"errorMsg\":\"Parameters error\"}";
        assertEquals(error, call("enterConversation", "{\"type\": \"chatroom\", \"roomId\": \"1\"}"));
        assertEquals(error, call("enterChatRoom", "{\"roomId\": \"x\"}"));
        assertEquals(error, call("getChatRoomInfoListById", "{\"roomIds\": [\"x\"]}"));
        assertEquals("{\"errorCode\":1,\"errorMsg\":\"缺少username/groupId/roomId其中一项参数\"}",
                call("deleteConversation", "{\"type\": \"room\"}"));
        assertEquals("{\"errorCode\":1,\"errorMsg\":\"用户名不能为空\"}", call("skipToSingleChat", (String) null));
    }

    // The send checks come after the conversation, which needs a user: logged in over the wire.
    @Test
    public void sendParameterChecks() throws Exception {
        ImServer.store.register("alice", "a");
        final int[] login = {-1};
        long requestId = CallbackDispatcher.nextSequence();
        BaseRequest request = new LoginRequest("alice", CryptoUtil.encode("a"), "1.0.54", requestId);
        request.setCallback(new BasicCallback() {
            @Override
            public void gotResult(int code, String msg) {
                login[0] = code;
            }
        });
        RequestDispatcher.pendingRequests.put(requestId, request);
        RequestQueue.enqueue(request, null);
        for (int i = 0; i < 500 && login[0] != 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String to = "{\"type\": \"group\", \"groupId\": \"42\", \"path\": \"/no/such.file\"";
        String noFile = "{\"errorCode\":4,\"errorMsg\":\"Not find the file\"}";
        assertEquals(noFile, call("sendImageMessage", to + "}"));
        assertEquals(noFile, call("sendFileMessage", to + "}"));
        assertEquals(noFile, call("sendVoiceMessage", to + ", \"extras\": {\"duration\": 60}}"));
        assertEquals("{\"errorCode\":1,\"errorMsg\":\"录音时长小于 0.5s\"}", call("sendVoiceMessage", to + ", \"extras\": {\"duration\": 0}}"));
        assertEquals("{\"errorCode\":1,\"errorMsg\":\"录音时长大于 60s\"}", call("sendVoiceMessage", to + ", \"extras\": {\"duration\": 61}}"));
        assertEquals("{\"errorCode\":1,\"errorMsg\":\"缺少音频时长\"}", call("sendVoiceMessage", to + ", \"extras\": {}}"));
    }
}

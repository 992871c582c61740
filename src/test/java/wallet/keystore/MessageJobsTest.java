/*
 * The module's message and conversation jobs are driven through Host.call, and each reply, turned
 * into JSON text, is compared with the exact string a page would get. The first three tests run
 * with nobody logged in and check the empty counts and lists, entering and leaving a conversation,
 * and the parameter refusals. The last two register alice in the server's store and log her in
 * over the socket first, because sending needs a conversation and a room lookup needs the server.
 */
package wallet.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.conversation.ChatRoomDetails;
import cn.zensaro.biz.dispatch.WireLogin;
import com.alibaba.fastjson.JSON;
import imserver.ImServer;
import imserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The message and conversation jobs as a page calls them through the module, with the reply JS gets.
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest extends OnHost {
    private String call(String name, String... args) throws Exception {
        // Each reply, whether a number, a string, a list or an object, becomes one JSON string, so
        // a test compares the whole reply at once.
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
        assertEquals("42", AppContext.currentChatTarget); // its messages notify no more
        // The exit reply is a bare JSON string rather than an object.
        assertEquals("\"已退出会话\"", call("exitConversation"));
        assertNull(AppContext.currentChatTarget);
    }

    @Test
    public void parameterChecks() throws Exception {
        String error = "{\"errorCode\":1,\"errorMsg\":\"Parameters error\"}";
        // Every refusal shares one shape: errorCode 1 and a message.
        assertEquals(error, call("enterConversation", "{\"type\": \"chatroom\", \"roomId\": \"1\"}"));
        assertEquals(error, call("enterChatRoom", "{\"roomId\": \"x\"}"));
        assertEquals(error, call("getChatRoomInfoListById", "{\"roomIds\": [\"x\"]}"));
        assertEquals("{\"errorCode\":1,\"errorMsg\":\"缺少username/groupId/roomId其中一项参数\"}",
                call("deleteConversation", "{\"type\": \"room\"}"));
        // The cast makes the varargs an array holding one null, not a null array.
        assertEquals("{\"errorCode\":1,\"errorMsg\":\"用户名不能为空\"}", call("skipToSingleChat", (String) null));
    }

    // The send checks come after the conversation, which needs a user: logged in over the wire.
    @Test
    public void sendParameterChecks() throws Exception {
        ImServer.store.register("alice", "a");
        assertEquals(0, WireLogin.login("alice", "a"));
        // The object is left open, so each call appends its own fields and the closing brace.
        String to = "{\"type\": \"group\", \"groupId\": \"42\", \"path\": \"/no/such.file\"";
        String noFile = "{\"errorCode\":4,\"errorMsg\":\"Not find the file\"}";
        assertEquals(noFile, call("sendImageMessage", to + "}"));
        // A duration of 0 is below the allowed range and 61 is above it. A missing duration gets a
        // message of its own.
        assertEquals("{\"errorCode\":1,\"errorMsg\":\"录音时长小于 0.5s\"}", call("sendVoiceMessage", to + ", \"extras\": {\"duration\": 0}}"));
        assertEquals("{\"errorCode\":1,\"errorMsg\":\"录音时长大于 60s\"}", call("sendVoiceMessage", to + ", \"extras\": {\"duration\": 61}}"));
        assertEquals("{\"errorCode\":1,\"errorMsg\":\"缺少音频时长\"}", call("sendVoiceMessage", to + ", \"extras\": {}}"));
    }

    // A room whose owner is not known yet asks the server for it: the server's refusal reaches the caller.
    @Test
    public void ownerOfAnUnknownRoomGetsTheRefusal() throws Exception {
        ImServer.store.register("alice", "a");
        assertEquals(0, WireLogin.login("alice", "a"));
        final int[] code = {Integer.MIN_VALUE};
        // The test expects the server to refuse room 404 with Store.NO_ROOM, and that code to
        // reach the callback as its responseCode.
        new ChatRoomDetails(404L).getOwnerInfo(new GetUserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, UserInfo info) {
                code[0] = responseCode;
            }
        });
        WireLogin.idle(() -> code[0] != Integer.MIN_VALUE);
        assertEquals(Store.NO_ROOM, code[0]);
    }
}

package cn.zensaro.biz.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.dispatch.WireLogin;
import cn.zensaro.biz.dispatch.proto.LoginProto;
import cn.zensaro.biz.dispatch.request.Commands;
import cn.zensaro.biz.dispatch.request.Packet;
import cn.zensaro.core.config.AppConfig;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import imserver.ImServer;
import imserver.Store;

import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Alice is logged in over the wire; bob's client sends her a message; the server's push (command 14) goes through
// PendingCache and MessageCache to MessageFactory, which opens alice's conversation with bob. (Storing the message
// stops at MessageDao's hidden table names.)
@RunWith(RobolectricTestRunner.class)
public class PendingCacheMessageTest {
    @After
    public void stopServer() throws Exception {
        ImServer.stop();
    }

    @Test
    public void pushedMessageOpensItsConversation() throws Exception {
        ImServer.store = new Store();
        long alice = ImServer.store.register("alice", "a").uid;
        ImServer.store.register("bob", "b");
        ImServer.start();
        AppContext.init(RuntimeEnvironment.getApplication());
        assertEquals(0, WireLogin.login("alice", "a"));

        ConversationMessage m = new ConversationMessage();
        m.setContent(new TextContent("hello alice"));
        m.setContentType(ContentType.text);
        m.setContentTypeName("text");
        m.setTargetType(ConversationType.single);
        m.setTargetID("alice");
        m.setFromID("bob");
        m.setFromName("Bob");
        JsonObject body = new JsonObject();
        body.addProperty("target", alice);
        body.addProperty("json", m.toJson());
        try (Socket bob = new Socket(AppConfig.get("host"), ImServer.port())) {
            DataOutputStream out = new DataOutputStream(bob.getOutputStream());
            ImServer.write(out, 1, new Packet(Commands.LOGIN, 1, 0, AppConfig.getAppKey(), LoginProto.Login.newBuilder()
                    .setUsername(ByteString.copyFromUtf8("bob")).setPassword(ByteString.copyFromUtf8("b")).build()));
            ImServer.write(out, 2, new Packet(Commands.SINGLE_MESSAGE, 1, 0, AppConfig.getAppKey(), ByteString.copyFromUtf8(body.toString())));
            WireLogin.idle(() -> ConversationCache.getInstance().getOrCreateConversation(ConversationType.single, "bob", "") != null);
        }
        InternalConversation conversation = ConversationCache.getInstance().getOrCreateConversation(ConversationType.single, "bob", "");
        assertNotNull(conversation);
        assertEquals("Bob", conversation.getTitle());
    }
}

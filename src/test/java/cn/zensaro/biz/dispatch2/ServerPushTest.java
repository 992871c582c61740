/*
 * Before each test, alice is logged in over the socket. The server is then made to push something
 * to her connection, and the test runs the main looper until the client's ConversationCache shows
 * the result. The three pushes are a single message sent from a second socket logged in as bob, a
 * members-added event that follows her own add request, and a hand-built packet of three messages.
 * Each wait goes through WireLogin.idle, which gives up after about five seconds. A push that
 * never arrives therefore fails at the assertion after it instead of hanging the run.
 */
package cn.zensaro.biz.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.biz.dispatch.WireLogin;
import cn.zensaro.biz.dispatch.proto.GroupProtos;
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
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// What the server pushes to alice, logged in over the wire, goes through PendingCache to its handler.
@RunWith(RobolectricTestRunner.class)
public class ServerPushTest {
    private Store.User alice;
    private Store.User bob;

    @Before
    public void loginAlice() throws Exception {
        ImServer.store = new Store();
        alice = ImServer.store.register("alice", "a");
        bob = ImServer.store.register("bob", "b");
        ImServer.start();
        AppContext.init(RuntimeEnvironment.getApplication());
        // Asserting code 0 means every test starts with alice's connection logged in. The server
        // refuses every other command from a connection with no uid (NOT_LOGGED_IN).
        assertEquals(0, WireLogin.login("alice", "a"));
    }

    @After
    public void stopServer() throws Exception {
        ImServer.stop();
    }

    // Bob's client sends her a message; the push (command 14) reaches MessageFactory, which opens her conversation
    // with bob. (Storing the message stops at MessageDao's hidden table names.)
    @Test
    public void pushedMessageOpensItsConversation() throws Exception {
        ConversationMessage m = new ConversationMessage();
        m.setContent(new TextContent("hello alice"));
        m.setContentType(ContentType.text);
        m.setContentTypeName("text");
        m.setTargetType(ConversationType.single);
        m.setTargetID("alice");
        m.setFromID("bob");
        m.setFromName("Bob");
        JsonObject body = new JsonObject();
        // These two fields are what the server's single-message command reads: target is the
        // receiver's uid, and json is the message exactly as the client serialises it.
        body.addProperty("target", alice.uid);
        body.addProperty("json", m.toJson());
        // A plain socket plays bob's client. The try block keeps it open until the wait below is
        // over.
        try (Socket bobsClient = new Socket(AppConfig.get("host"), ImServer.port())) {
            DataOutputStream out = new DataOutputStream(bobsClient.getOutputStream());
            // Bob's login is written before the message on the same connection, since the server
            // would refuse a message from a connection that has not logged in. Neither reply is
            // read.
            ImServer.write(out, 1, new Packet(Commands.LOGIN, 1, 0, AppConfig.getAppKey(), LoginProto.Login.newBuilder()
                    .setUsername(ByteString.copyFromUtf8("bob")).setPassword(ByteString.copyFromUtf8("b")).build()));
            ImServer.write(out, 2, new Packet(Commands.SINGLE_MESSAGE, 1, 0, AppConfig.getAppKey(), ByteString.copyFromUtf8(body.toString())));
            WireLogin.idle(() -> ConversationCache.getInstance().getConversation(ConversationType.single, "bob", "") != null);
        }
        InternalConversation conversation = ConversationCache.getInstance().getConversation(ConversationType.single, "bob", "");
        assertNotNull(conversation);
        // The title is expected to be the display name Bob set with setFromName, not the username
        // bob.
        assertEquals("Bob", conversation.getTitle());
    }

    // She adds bob to her group; the members-added event (command 13, event 86) opens the group's conversation.
    @Test
    public void groupEventRunsItsHandler() throws Exception {
        // The group is created directly in the store with alice as its owner. The add request
        // below is one the server accepts only from a member of the group.
        Store.Group group = ImServer.store.createGroup(alice.uid, "g");
        final int[] added = {Integer.MIN_VALUE};
        // This call goes through RequestDispatcher and the real socket. The server checks that bob
        // exists, joins him to the group and pushes event 86 to every member, alice included.
        RequestDispatcher.requestGroupMemberAdd(group.gid, Collections.singletonList(bob.uid), CallbackDispatcher.nextSequence(),
                new BasicCallback() {
                    @Override
                    public void gotResult(int responseCode, String responseMessage) {
                        added[0] = responseCode;
                    }
                });
        // There are two separate waits, because the reply code and the event push arrive on their
        // own and are handled at different times.
        WireLogin.idle(() -> added[0] != Integer.MIN_VALUE);
        assertEquals(0, added[0]);
        WireLogin.idle(() -> ConversationCache.getInstance().getGroupConversation(group.gid) != null);
        assertNotNull(ConversationCache.getInstance().getGroupConversation(group.gid));
    }

    // One packet: carol's message twice, then dave's. A message seen before skips only itself, and one whose JSON
    // has no conversation type is a single one in its sender's conversation.
    @Test
    public void everyMessageOfAPacketOpensItsSendersConversation() throws Exception {
        // The ids 1 and 2 serve as both group id and message id. Carol's item is added twice, so
        // the second copy carries a message id the client has already seen.
        GroupProtos.GroupMemberProto carols = item(1L, ImServer.store.register("carol", "c"));
        GroupProtos.GroupMemberProto daves = item(2L, ImServer.store.register("dave", "d"));
        // The packet is pushed straight to alice's connection, with no send command in between, so
        // its three items arrive as they are built here.
        ImServer.push(alice.uid, Commands.PUSH_MESSAGES,
                GroupProtos.GroupMembersProto.newBuilder().addAllMembers(Arrays.asList(carols, carols, daves)).build());
        // each message is handled on a background thread of its own, so wait for both
        WireLogin.idle(() -> ConversationCache.getInstance().getConversation(ConversationType.single, "carol", "") != null
                && ConversationCache.getInstance().getConversation(ConversationType.single, "dave", "") != null);
        assertNotNull(ConversationCache.getInstance().getConversation(ConversationType.single, "carol", ""));
        assertNotNull(ConversationCache.getInstance().getConversation(ConversationType.single, "dave", ""));
    }

    /**
     * This builds one pushed item whose JSON has content and a sender but no target type. The
     * client must therefore choose the conversation type itself.
     */
    private static GroupProtos.GroupMemberProto item(long id, Store.User from) {
        ConversationMessage m = new ConversationMessage();
        m.setContent(new TextContent("hi"));
        m.setContentTypeName("text");
        m.setTargetID("alice");
        m.setFromID(from.username);
        // The id fills both groupId and msgId, just as the server's own delivery does with a
        // message's id.
        return GroupProtos.GroupMemberProto.newBuilder().setGroupId(id).setMsgId(id).setSenderId(from.uid)
                .setPayload(GroupProtos.Payload.newBuilder().setJson(ByteString.copyFromUtf8(m.toJson())).build()).build();
    }
}

/*
 * Builds an outgoing location message from alice to bob with one string extra, serializes it with
 * toJson and parses it back as a received message, then compares content type, server id, sender
 * and content JSON.
 */
package cn.zensaro.biz.conversation;

import static org.junit.Assert.assertEquals;

import cn.jpush.im.android.api.content.LocationContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.message.factory.MessageFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// A message's content, written by ConversationMessage.toJson, comes back whole from the JSON reader (MessageFactory).
@RunWith(RobolectricTestRunner.class)
public class ConversationMessageJsonTest {
    @Test
    public void contentRoundTrip() {
        // Gives the code under test Robolectric's application as its context before any message is
        // built.
        AppContext.init(RuntimeEnvironment.getApplication());
        LocationContent content = new LocationContent(31.5, 121.25, 12, "the quay");
        // The extra checks that content extras survive the round trip, not only the coordinates.
        content.setStringExtra("k", "v");
        ConversationMessage sent = new ConversationMessage();
        sent.setContent(content);
        sent.setContentType(ContentType.location);
        sent.setContentTypeName("location");
        sent.setTargetType(ConversationType.single);
        sent.setTargetID("bob");
        sent.setFromID("alice");

        // Of the arguments after the JSON, only the receive direction and 77 are checked below; 77
        // comes back as the server message id.
        ConversationMessage read = MessageFactory.parseMessage(sent.toJson(), MessageDirect.receive, 5L, 77L, 0, 0L, null, false);
        assertEquals(ContentType.location, read.getContentType());
        assertEquals(77L, (long) read.getServerMessageId());
        // Read as received, the target id is the sender "alice", not the original target "bob".
        assertEquals("alice", read.getTargetID());
        // Comparing the content's JSON text means coordinates, scale, address and the k=v extra
        // must all match.
        assertEquals(content.toJson(), ((LocationContent) read.getContent()).toJson());
    }
}

/*
 * Opens the new group's conversation and adds a group_member_added notice to it. The notice is
 * built from the creator, the member uids and their display names, which BaseEventHandler looked
 * up before calling handle.
 */
package cn.zensaro.biz.event.offline.group;

import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.conversation.GroupEventContent;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.biz.notification.MessageCache;

import java.util.HashSet;
import java.util.List;

// Event 86: the sender created the group with the member uids: its conversation opens with a members-added message.
public class GroupCreatedHandler extends BaseEventHandler {

    public GroupCreatedHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void handle(List<String> nickNames) {
        long groupId = event.getGroupId();
        List<Long> members = event.getMemberUids();
        InternalConversation conv = ConversationCache.getInstance().openGroupConversation(groupId);
        // The members go in twice, as the list and as a HashSet copy; create may return null,
        // which is checked below.
        GroupEventContent content = GroupEventContent.create(groupId, event.getFromUid(),
                EventNotificationContent.EventNotificationType.group_member_added, members, nickNames, new HashSet<Long>(members));
        // Nothing is posted when the conversation cannot be opened or the content cannot be built.
        if (conv != null && content != null) {
            // The message takes the event's ctimeMs and seqId, with empty strings for the other
            // text arguments, and is posted with code 0.
            MessageCache.postMessageEvent(0, "", conv.createMessage(content, "", "", "", event.getCtimeMs(), event.getSeqId(), ""));
        }
    }
}

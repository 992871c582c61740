/*
 * Handles a group owner change: the first member uid of the event becomes the owner in
 * GroupInfoManager, then a group_owner_changed notification is posted into the group conversation.
 * The conversation is fetched or opened only if the group flag is 0 or the current user is among
 * the member uids.
 */
package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.conversation.GroupEventContent;
import cn.zensaro.biz.db.GroupInfoTable;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.biz.notification.MessageCache;
import cn.zensaro.biz.UserSession;
import cn.zensaro.log.Logger;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.model.Message;

import java.util.List;

public class GroupOwnerChangedHandler extends BaseEventHandler {
	// Texts are stored masked and unmasked once when the class is loaded.
	private static final String[] STRINGS = {
			decode("", 52, 76, 90, 25, 60),
			decode("", 52, 76, 90, 25, 60),
			decode("", 52, 76, 90, 25, 60),
			decode("", 52, 76, 90, 25, 60)
	};
	private static final String TAG = GroupOwnerChangedHandler.class.getSimpleName();

	public GroupOwnerChangedHandler(ContactRecord contactRecord) {
		super(contactRecord);
	}

	private static String decode(String encoded, int k0, int k1, int k2, int k3, int k4) {
		char[] chars = encoded.toCharArray();
		int n = 0;
		if (chars.length > 0) do {
			int slot = n % 5;
			int mask = slot == 0 ? k0 : slot == 1 ? k1 : slot == 2 ? k2 : slot == 3 ? k3 : k4;
			chars[n] = (char) (chars[n] ^ mask);
		} while (++n < chars.length);
		return new String(chars).intern();
	}

	@Override
	protected final void handle(List<String> operatorExtras) {
		long operator = event.getFromUid();
		long targetId = event.getGroupId();
		long msgId = event.getMsgId();
		List<Long> memberIds = event.getMemberUids();
		long timestamp = event.getTimestamp();

		// An empty member list leaves the owner unchanged, but a notification can still be posted.
		if (!memberIds.isEmpty()) {
			long newId = memberIds.get(0);
			GroupInfoManager.getInstance().transferOwner(targetId, newId);
		}

		// The current user being in the list overrides a nonzero flag.
		boolean isMyself = memberIds.contains(UserSession.getUserId());
		InternalConversation conv = ConversationCache.getInstance().getGroupConversation(targetId);
		int flag = GroupInfoTable.getGroupFlag(targetId, STRINGS[0]);
		if (null == conv && (0 == flag || isMyself)) {
			conv = ConversationCache.getInstance().openGroupConversation(targetId);
		}

		if (null != conv && (0 == flag || isMyself)) {
			// No full member set is passed here, unlike the member-added notification.
			GroupEventContent content = GroupEventContent.create(targetId, operator, EventNotificationContent.EventNotificationType.group_owner_changed, memberIds, operatorExtras, null);
			if (null != content) {
				Message message = conv.createMessage(content, "", STRINGS[1], "", timestamp, msgId, "");
				MessageCache.getInstance();
				MessageCache.postMessageEvent(0, STRINGS[3], message);
			}
		} else {
			Logger.debug(TAG, STRINGS[2]);
		}
	}
}

/*
 * Reacts to a group keeper change. Depending on the flag, it marks the listed members as keepers
 * or as plain members in the group info cache. It then posts a keeper-added or keeper-removed
 * notification into the group conversation, opening one if none is cached. This is skipped when
 * the group's stored flag is set and the current user is not among the listed members.
 */
package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.db.GroupInfoTable;
import cn.zensaro.biz.notification.MessageCache;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.conversation.GroupEventContent;
import cn.zensaro.log.Logger;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.Message;

import java.util.List;

public class KeeperChangeNotifier extends BaseEventHandler {
	private  static final   String   tag= KeeperChangeNotifier.class.getSimpleName();
	private static final String[] strings = { decode(""), decode(""), decode(""), decode("") };

	public KeeperChangeNotifier(ContactRecord event) {
		super(event);
	}

	private synchronized void notifyKeeperChange(long operator,
			long group_id, long ctime_ms, List<Long> manager_uin_list,
			List<String> nickname_list, long seq_id, int flag) {
		// Flag 1 promotes and flag 2 demotes. Any other flag leaves member types unchanged and
		// passes a null notification type to the content builder.
		if (flag == 1) {
			GroupInfoManager.getInstance().setMemberType(group_id,
					manager_uin_list, GroupMemberInfo.Type.group_keeper.getValue());
		} else if (flag == 2) {
			GroupInfoManager.getInstance().setMemberType(group_id,
					manager_uin_list, GroupMemberInfo.Type.group_member.getValue());
		}

		boolean isSelf = manager_uin_list.contains(UserSession.getUserId());

		InternalConversation conversation = ConversationCache.getInstance()
				.getGroupConversation(group_id);
		boolean isMemberBlocked = GroupInfoTable.getGroupFlag(group_id, strings[3]) != 0;

		// A missing conversation is opened only when the group is unflagged or the current user is
		// listed, so an unlisted user in a flagged group gets no new conversation.
		if (conversation == null && (!isMemberBlocked || isSelf)) {
			conversation = ConversationCache.getInstance()
					.openGroupConversation(group_id);
		}

		// Example: flag set and user not listed returns here, while flag set and user listed
		// continues and posts.
		if (conversation == null || (isMemberBlocked && !isSelf)) {
			Logger.debug(tag, strings[1]);
			return;
		}

		GroupEventContent content = GroupEventContent.create(group_id,
				operator, flag == 1 ? EventNotificationContent.EventNotificationType.group_keeper_added
						: (flag == 2 ? EventNotificationContent.EventNotificationType.group_keeper_removed
								: null),
				manager_uin_list, nickname_list, null);
		// No message is posted when the builder returns null.
		if (content != null) {
			Message msg = conversation.createMessage(content, "", strings[2], "", ctime_ms,
					seq_id, "");
			MessageCache.getInstance();
			MessageCache.postMessageEvent(0, strings[0], msg);
		}
	}

	@Override
	protected final void handle(List<String> nickNames) {
		notifyKeeperChange(event.getFromUid(), event.getGroupId(), event.getCtimeMs(),
				event.getMemberUids(), nickNames, event.getSeqId(), event.getFlag());
	}

	// decodes the XOR-masked string constants
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int k = i % 5;
			chars[i] ^= (k == 0 ? 121 : k == 1 ? 54 : k == 2 ? 88 : k == 3 ? 80 : 15);
		}
		return new String(chars).intern();
	}
}

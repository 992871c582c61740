/*
 * Handles a "group member approved" event. It passes the raw event on, builds the group's full
 * member set, and posts a group_member_added notification message. If the current user is one of
 * the added members or the group is inactive, the member set comes from a GetGroupInfoTask, and
 * the message is sent from its callback. Otherwise the cached group is extended locally with new
 * GroupMember entries. processApproval is synchronized on the handler instance. sendMemberAdded
 * creates a message only when the group flag is 0 and the content could be built.
 */
package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.conversation.GroupEventContent;
import cn.zensaro.biz.conversation.InternalGroupInfo;
import cn.zensaro.biz.conversation.GroupMember;
import cn.zensaro.biz.db.GroupInfoTable;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.biz.httptask.task.GetGroupInfoTask;
import cn.zensaro.biz.notification.MessageCache;
import cn.zensaro.biz.UserSession;
import cn.zensaro.log.Logger;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.event.GroupApprovedNotificationEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupApprovedHandler extends BaseEventHandler {
	// Texts are stored masked and unmasked once when the class is loaded.
	private static final String[] STRINGS = {
			decode("", 64, 81, 115, 86, 73),
			decode("", 64, 81, 115, 86, 73),
			decode("", 64, 81, 115, 86, 73),
			decode("", 64, 81, 115, 86, 73)
	};
	private static final String TAG = GroupApprovedHandler.class.getSimpleName();

	public GroupApprovedHandler(ContactRecord contactRecord) {
		super(contactRecord);
	}

	/**
	 * Masks each char with k0 to k4 in turn by index modulo 5, e.g. index 6 uses k1.
	 */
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
	protected final void handle(List<String> operatorExtra) {
		// The raw event is forwarded before any local processing.
		GroupApprovedNotificationEvent.processAndSendGroupApprovedEvent(event);

		// The extra bytes are read as UTF-8 and later set as the notification's operator name.
		processApproval(event.getFromUid(), event.getGroupId(), event.getMsgId(), event.getMemberUids(), operatorExtra, event.getTimestamp(), event.getExtra().toStringUtf8());
	}

	private synchronized void processApproval(final long sender, final long targetId, final long msgId, final List<Long> members, final List<String> operatorExtras, final long timestamp, final String operatorAppKey) {
		long myId = UserSession.getUserId();
		// The local member list is only trusted when the current user is not among the added members.
		if (0L != myId && members.contains(myId) || GroupInfoManager.getInstance().isGroupInactive(targetId)) {
			Logger.warn(TAG, STRINGS[0]);

			new GetGroupInfoTask(targetId, new GetGroupInfoCallback(false) {
				@Override
				public final void gotResult(int code, final String detail, final GroupInfo info) {
					Set<Long> allMembers = null;

					// Code 0 takes the member set straight from the fetched group info.
					if (0 == code) {
						allMembers = ((InternalGroupInfo) info).getMemberIds();
					} else {
						// On failure, the cached ids plus the added members are used; without a
						// cached group, only the added members are used.
						InternalGroupInfo group = GroupInfoManager.getInstance().getGroup(targetId);
						if (null != group) {
							allMembers = group.getMemberIds();
							allMembers.addAll(members);
							GroupInfoManager.getInstance().replaceMembers(targetId, new HashMap<Long, GroupMember>());
						} else {
							allMembers = new HashSet<Long>(members);
						}
					}

					sendMemberAdded(sender, targetId, msgId, timestamp, members, operatorExtras, allMembers, operatorAppKey);
				}
			}, true, true, true, false).execute();

			// Returning here keeps the local path below from also sending, so each event yields at
			// most one message.
			return;
		}

		Set<Long> allMembers = null;
		InternalGroupInfo group = GroupInfoManager.getInstance().getGroup(targetId);
		if (null != group) {
			allMembers = group.getMemberIds();
			allMembers.addAll(members);

			Map<Long, GroupMember> memberMap = new LinkedHashMap<Long, GroupMember>();
			for (long id : members) {
				// Join times are stored in whole seconds; for example a timestamp of 5500 ms
				// becomes 5 through integer division.
				memberMap.put(id, new GroupMember(id, timestamp / 1000));
			}

			GroupInfoManager.getInstance().addMembers(targetId, memberMap);
		} else {
			allMembers = new HashSet<Long>(members);
		}

		// For an uncached group, only the added members form the member set, and nothing is
		// written to GroupInfoManager.
		sendMemberAdded(sender, targetId, msgId, timestamp, members, operatorExtras, allMembers, operatorAppKey);
	}

	private static void sendMemberAdded(long sender, long targetId, long msgId, long timestamp, List<Long> members, List<String> operatorExtras, Set<Long> allMembers, String operatorAppKey) {
		GroupEventContent content = GroupEventContent.create(targetId, sender, EventNotificationContent.EventNotificationType.group_member_added, members, operatorExtras, allMembers);
		InternalConversation conv = ConversationCache.getInstance().getGroupConversation(targetId);
		int flag = GroupInfoTable.getGroupFlag(targetId, STRINGS[2]);
		// A missing conversation is opened only when it will actually receive a message: flag 0
		// and content built.
		if (null == conv && 0 == flag && null != content) {
			conv = ConversationCache.getInstance().openGroupConversation(targetId);
		}

		if (null != conv && 0 == flag && null != content) {
			content.setOperatorName(operatorAppKey);

			Message message = conv.createMessage(content, "", STRINGS[3], "", timestamp, msgId, "");
			MessageCache.getInstance();
			MessageCache.postMessageEvent(0, STRINGS[1], message);
		}
	}
}

/*
 * Handles a member-removed event. It refreshes the cached member list and transfers ownership when
 * the extra text yields a nonzero new owner id. If the current user was among those removed, it
 * sets two stored group values to 0, one of them the flag read below, and clears members and
 * announcements. It then posts a member-removed notification naming the remover, unless the group
 * is flagged and the user is unaffected.
 */
package cn.zensaro.biz.event.offline.group;

import android.content.ContentValues;

import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.db.GroupInfoTable;
import cn.zensaro.biz.notification.MessageCache;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.conversation.GroupEventContent;
import cn.zensaro.biz.callback.CryptoUtil;
import cn.zensaro.log.Logger;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.model.Message;

import java.util.List;

 public class MemberRemovedNotifier extends BaseEventHandler {
	private  static final   String   tag= MemberRemovedNotifier.class.getSimpleName();
	private static final String[] strings=  {decode(""), decode(""), decode(""), decode(""), decode("") };

	public MemberRemovedNotifier(ContactRecord event) {
		super(event);
	}

	private synchronized void notifyMemberRemoved(long kicker, long group_id,
			long ctime_ms, List<Long> uinlist,
			List<String> nickname_list, long seq_id, String remark) {

		GroupInfoManager.getInstance().updateMembers(group_id, uinlist);

		long newOwnerId = CryptoUtil.parseNewOwnerId(remark);
		if (newOwnerId != 0) {
			GroupInfoManager.getInstance().transferOwner(group_id, newOwnerId);
		}
		
		boolean isSelf = uinlist.contains(UserSession.getUserId());
		// This is read before the reset below, so a removed user whose group was flagged still
		// counts as flagged later, though that never blocks them because isSelf is true.
		boolean isMemberBlocked = GroupInfoTable.getGroupFlag(group_id, strings[1]) != 0;

		// group members clear process
		if (isSelf) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(strings[1], 0);
			contentValues.put(strings[3], 0);
			GroupInfoManager.getInstance().updateGroupValues(group_id, contentValues);
			GroupInfoManager.getInstance().replaceMembers(group_id, null);
			GroupInfoManager.deleteAnnouncements(group_id);
		}

		InternalConversation conversation = ConversationCache.getInstance()
				.getGroupConversation(group_id);
		// A missing conversation is opened when the group is unflagged or the current user was
		// removed, so a removed user sees the notice even without a cached conversation.
		if (conversation == null && (!isMemberBlocked || isSelf)) {
			conversation = ConversationCache.getInstance()
					.openGroupConversation(group_id);
		}

		// Example: in a flagged group where the user was not removed, this logs and returns.
		if (conversation == null || (isMemberBlocked && !isSelf)) {
			Logger.debug(tag, strings[0]);
			return;
		}
		GroupEventContent content = GroupEventContent.create(group_id, kicker,
				EventNotificationContent.EventNotificationType.group_member_removed, uinlist,
				nickname_list, null);

		if (content != null) {
			Message msg = conversation.createMessage(content, "", strings[2], "", ctime_ms,
					seq_id, "");
			MessageCache.getInstance();
			MessageCache.postMessageEvent(0, strings[4], msg);
		}
	}

	@Override
	protected final void handle(List<String> nickNames) {
		// The sender uid is passed as the remover, and the extra bytes are read as UTF-8 for owner
		// parsing.
		notifyMemberRemoved(event.getFromUid(), event.getGroupId(), event.getCtimeMs(),
				event.getMemberUids(), nickNames, event.getSeqId(),
				 event.getExtra().toStringUtf8());
	}

	// decodes the XOR-masked string constants
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int k = i % 5;
			chars[i] ^= (k == 0 ? 122 : k == 1 ? 32 : k == 2 ? 91 : k == 3 ? 41 : 93);
		}
		return new String(chars).intern();
	}

}

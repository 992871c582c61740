/*
 * Handles a member-exit event. It updates the cached member list, applies any new owner carried in
 * the event's extra text, and clears the group state when the current user is among those who
 * left. It then posts an exit notification to the group conversation. A sender uid of 0 is instead
 * treated as the group being dissolved: members and announcements are cleared and a dissolution
 * notice is posted.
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

 public class MemberExitNotifier extends BaseEventHandler{
	 private  static final   String   tag= MemberExitNotifier.class.getSimpleName();
	 private static final String[] strings = { decode(""),  decode(""),  decode(""), 
		                    decode(""), decode(""), decode("")  };


	public MemberExitNotifier(ContactRecord event) {
		super(event);
	}

	private synchronized void notifyMemberExit(long exiter, long gid,
			long ctime_ms, List<Long> uinlist,
			List<String> nicknames, long seq_id, String remark) {
		
		GroupInfoManager.getInstance().updateMembers(gid, uinlist);

		// The extra bytes arrive as UTF-8 text, and a parsed id of 0 means no owner transfer.
		long newOwnerId = CryptoUtil.parseNewOwnerId(remark);
		if (newOwnerId != 0) {
			GroupInfoManager.getInstance().transferOwner(gid, newOwnerId);
		}

		boolean isSelf = uinlist.contains(UserSession.getUserId());
		// The flag is read before the self branch resets it, so the later checks use its earlier
		// value.
		boolean isMemberBlocked = GroupInfoTable.getGroupFlag(gid, strings[4]) != 0;

		// group members clear process
		if (isSelf) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(strings[4], 0);
			contentValues.put(strings[1], 0);
			GroupInfoManager.getInstance().updateGroupValues(gid, contentValues);
			GroupInfoManager.getInstance().replaceMembers(gid, null);
			GroupInfoManager.deleteAnnouncements(gid);
		}

		
		InternalConversation conversation= ConversationCache.getInstance().getGroupConversation(gid);

		// A missing conversation is not opened when the current user left. In that case, with no
		// cached conversation, the method logs and returns without posting a message.
		if (conversation == null && !isMemberBlocked && !isSelf) {
			conversation = ConversationCache.getInstance().openGroupConversation(gid);
		}
		if ((conversation == null) || (isMemberBlocked && !isSelf)) {
			Logger.debug(tag, strings[3]);
			return;
		}
		GroupEventContent content = GroupEventContent.create(gid, exiter,
				EventNotificationContent.EventNotificationType.group_member_exit, uinlist, nicknames,
				null);
		if (content != null) {
			Message msg = conversation.createMessage(content, "", strings[0] ,"", ctime_ms, seq_id,"");
			MessageCache.getInstance();
			MessageCache.postMessageEvent(0, strings[2], msg);
		}
	}

	@Override
	protected final void handle(List<String> nickNames) {
		// In this branch fromUid is always 0, so the dissolution content carries 0 as its
		// operator. The conversation is opened without the flag checks used in notifyMemberExit.
		if (event.getFromUid()==0) { // the group was dissolved
			long  fromUid=event.getFromUid();
			long groupId=event.getGroupId();
			long  ctimeMs=event.getCtimeMs();
			long seqId=event.getSeqId();

			InternalConversation conversation= ConversationCache.getInstance().getGroupConversation(groupId);
			// Members and announcements are cleared for every user here, not only for listed ones.
			GroupInfoManager.getInstance().replaceMembers(groupId, null);
			GroupInfoManager.deleteAnnouncements(groupId);

			if (conversation == null) {
				conversation = ConversationCache.getInstance().openGroupConversation(groupId);
			}
			if (conversation!=null) {
				GroupEventContent content=new GroupEventContent(groupId,fromUid,
						EventNotificationContent.EventNotificationType.group_dissolved, null,
						null, true, null);
				Message msg = conversation.createMessage(content, "",strings[0],"", ctimeMs, seqId,"");
				MessageCache.getInstance();
				MessageCache.postMessageEvent(0, strings[2],msg);
			} else
				Logger.debug(tag, strings[5]);
			return;
		}
		// nickNames comes from the caller and is handed on unchanged to the notification content.
		notifyMemberExit(event.getFromUid(), event.getGroupId(), event.getCtimeMs(),
				event.getMemberUids(), nickNames, event.getSeqId(),
				event.getExtra().toStringUtf8());
	}

	// decodes the XOR-masked string constants
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int k = i % 5;
			chars[i] ^= (k == 0 ? 115 : k == 1 ? 80 : k == 2 ? 55 : k == 3 ? 78 : 100);
		}
		return new String(chars).intern();
	}

}

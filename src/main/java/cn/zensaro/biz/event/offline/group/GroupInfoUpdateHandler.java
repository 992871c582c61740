/*
 * Applies a group info update. The event's content bytes are parsed into an UpdateEntity. Group
 * type and max-member-count changes are written straight into the cached group values. Any other
 * type, an unknown type, or unparseable content triggers a full group refresh through
 * GetGroupInfoTask. Afterwards a notification carrying the chosen event type and the result text
 * is posted, provided the group flag is 0 or the current user is among the event's member uids.
 */
package cn.zensaro.biz.event.offline.group;

import android.content.ContentValues;

import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.callback.CryptoUtil;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.conversation.GroupEventContent;
import cn.zensaro.biz.db.GroupInfoTable;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.biz.httptask.task.GetGroupInfoTask;
import cn.zensaro.biz.httptask.task.JsonModels;
import cn.zensaro.biz.notification.MessageCache;
import cn.zensaro.log.Logger;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.model.Message;

import java.util.List;

public class GroupInfoUpdateHandler extends BaseEventHandler {
	// Texts are stored masked and unmasked once when the class is loaded.
	private static final String[] STRINGS = {
			decode("", 48, 111, 69, 79, 55),
			decode("", 48, 111, 69, 79, 55),
			decode("", 48, 111, 69, 79, 55),
			decode("", 48, 111, 69, 79, 55),
			decode("", 48, 111, 69, 79, 55),
			decode("", 48, 111, 69, 79, 55)
	};
	private static final String TAG = GroupInfoUpdateHandler.class.getSimpleName();

	public GroupInfoUpdateHandler(ContactRecord record) {
		super(record);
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
		long targetId = event.getGroupId();
		// Membership of the current user lets the notification through even when the group flag is
		// nonzero.
		boolean isMyself = event.getMemberUids().contains(UserSession.getUserId());
		String result = "";
		
		InternalConversation conv = ConversationCache.getInstance().getGroupConversation(targetId);
		// The flag is read before any update below, so these writes do not change the posting
		// decision.
		int flag = GroupInfoTable.getGroupFlag(targetId, STRINGS[0]);
		EventNotificationContent.EventNotificationType type = EventNotificationContent.EventNotificationType.group_info_updated;
		JsonModels.UpdateEntity entity = CryptoUtil.parseUpdateEntity(event.getContentBytes().toStringUtf8());
		if (entity == null) {
			// Unparseable content keeps the type group_info_updated and an empty result text.
			new GetGroupInfoTask(targetId, null, false).execute();
		} else {
			result = entity.result;
			JsonModels.UpdateEntity.Type tempType = JsonModels.UpdateEntity.Type.getTypeFromValue(entity.type);
			if (tempType != null) {
				switch (tempType) {
					case group_type_changed:
						type = EventNotificationContent.EventNotificationType.group_type_changed;
						try {
							ContentValues cv = new ContentValues();
							// The result must be an integer; a non-numeric one is only logged, the
							// cache stays unchanged, and the notification still carries the raw
							// text.
							cv.put(STRINGS[5], Integer.parseInt(result));
							GroupInfoManager.getInstance().updateGroupValues(targetId, cv);
						} catch (NumberFormatException e) {
							Logger.warn(TAG, STRINGS[2]);
						}
						break;
					case group_max_member_count_changed:
						type = EventNotificationContent.EventNotificationType.group_max_member_count_changed;
						try {
							ContentValues cv = new ContentValues();
							cv.put(STRINGS[4], Integer.parseInt(result));
							GroupInfoManager.getInstance().updateGroupValues(targetId, cv);
						} catch (NumberFormatException e) {
							Logger.warn(TAG, STRINGS[2]);
						}
						break;
					// Other recognised types keep group_info_updated and refresh the whole group.
					default:
						new GetGroupInfoTask(targetId, null, false).execute();
						break;
				}
			} else {
				new GetGroupInfoTask(targetId, null, false).execute();
			}
		}

		// A max-member-count change never opens a new conversation; it is posted only into one
		// that already exists.
		if (null == conv && (0 == flag || isMyself) && type != EventNotificationContent.EventNotificationType.group_max_member_count_changed) {
			conv = ConversationCache.getInstance().openGroupConversation(targetId);
		}

		if (null != conv && (0 == flag || isMyself)) {
			GroupEventContent content = new GroupEventContent(targetId, event.getFromUid(), type, isMyself, result);
			Message message = conv.createMessage(content, "", STRINGS[1], "", event.getTimestamp(), event.getMsgId(), "");
			MessageCache.getInstance();
			MessageCache.postMessageEvent(0, STRINGS[3], message);
		}
	}
}

/*
 * Turns offline contact records into prompt messages. processSyncPayload gathers the sender id of
 * each record. finishSync then either acknowledges an already-handled batch at once, or fetches
 * user infos for every gathered id, groups the records by conversation and creates one prompt
 * message per record. Because finishSync compares the fetched list with pendingUserIds,
 * processSyncPayload must run before it. collectOnly selects whether each message goes through
 * MessageCache or all of a conversation's messages go out as one OfflineMessageEvent.
 */
package cn.zensaro.biz.contactsync;

import cn.zensaro.biz.cache.HandledIdCache;
import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.conversation.UserInfoEntry;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.UserLookup;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.biz.notification.MessageCache;
import cn.zensaro.log.Logger;
import cn.zensaro.reflect.EventBus;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OfflineMessageHandler extends BaseOfflineHandler {
	// Texts are stored masked and unmasked once when the class is loaded.
	private static final String[] STRINGS = {
			decode("", 83, 29, 54, 41, 12),
			decode("", 83, 29, 54, 41, 12),
			decode("", 83, 29, 54, 41, 12),
			decode("", 83, 29, 54, 41, 12),
			decode("", 83, 29, 54, 41, 12)
	};
	// Texts handed to the callback once the user infos were fetched.
	private static final String[] RESULT_STRINGS = {
			decode("", 70, 105, 2, 83, 74),
			decode("", 70, 105, 2, 83, 74)
	};
	private static final String TAG = OfflineMessageHandler.class.getSimpleName();

	/**
	 * When true, the handled-id check in finishSync is skipped, and prompts are gathered per
	 * conversation and posted together as one OfflineMessageEvent.
	 */
	private boolean collectOnly;
	/**
	 * Each sender id is stored once, so its size equals the number of distinct senders, which
	 * finishSync compares with the number of fetched user infos.
	 */
	private Set<Long> pendingUserIds;

	public OfflineMessageHandler(boolean only) {
		pendingUserIds = new LinkedHashSet<Long>();
		collectOnly = only;
	}

	/**
	 * XORs each char with one of five keys chosen by its index modulo 5; for example index 7 gives
	 * slot 2 and is masked with k2, and index 10 wraps back to k0.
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

	/**
	 * Only sender ids are kept; payload and maxSequence are ignored here.
	 */
	@Override
	protected final void processSyncPayload(String payload, List<ContactRecord> records, int maxSequence) {
		for (ContactRecord record : records) {
			pendingUserIds.add(record.getFromUid());
		}
	}

	@Override
	protected final void finishSync(final List<ContactRecord> startMsgs, final BasicCallback callback) {
		// Only the first record's msg id is checked, and a hit acknowledges the whole batch with
		// code 0 without any lookup; startMsgs must not be empty or get(0) throws.
		if (!collectOnly && HandledIdCache.getInstance().containsId(0L, startMsgs.get(0).getMsgId())) {
			Logger.debug(TAG, STRINGS[4] + startMsgs.get(0).getMsgId());
			CallbackDispatcher.invokeCallback(callback, 0, STRINGS[2]);
		} else {
			UserLookup.fetchUserInfos(pendingUserIds, new GetUserInfoListCallback() {
				@Override
				public final void gotResult(int code, String st, List<UserInfo> userInfos) {
					// The fetch counts as successful only when the returned list has exactly one
					// entry per pending id; a null list or any size mismatch reports code 871105
					// instead.
					if (null != userInfos && (null == userInfos || userInfos.size() == pendingUserIds.size())) {
						// Records without a target group are grouped by sender, the others by group.
						Map<String, List<ContactRecord>> recordMap = new HashMap<String, List<ContactRecord>>();
						for (ContactRecord r : startMsgs) {
							// For example, a record from uid 42 with group id 0 keys on "42"
							// followed by STRINGS[0], while a record in group 9001 keys on "9001",
							// so direct chats from one sender share one list.
							String key = (r.getTargetGroupId() == 0L) ? (String.valueOf(r.getFromUid()) + STRINGS[0]) : String.valueOf(r.getTargetGroupId());
							List<ContactRecord> rs = recordMap.get(key);
							if (null == rs) {
								rs = new ArrayList<ContactRecord>();
							}
							rs.add(r);
							// The put stores a newly created list; for an existing key it
							// re-stores the same list.
							recordMap.put(key, rs);
						}

						Iterator<Map.Entry<String, List<ContactRecord>>> iterator = recordMap.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, List<ContactRecord>> entry = iterator.next();
							sendOfflinePrompts(entry.getKey(), entry.getValue());
							// Records are marked handled only after their prompts were built, so
							// an exception in sendOfflinePrompts leaves that group unmarked.
							HandledIdCache.getInstance().addRecords(0L, entry.getValue());
						}

						CallbackDispatcher.invokeCallback(callback, 0, RESULT_STRINGS[0]);
					} else {
						CallbackDispatcher.invokeCallback(callback, 871105, RESULT_STRINGS[1]);
					}
				}
			});
		}
	}

	/**
	 * True only for the code 999.
	 */
	static boolean isNotFoundCode(int code) {
		return (code == 999);
	}

	private void sendOfflinePrompts(String key, List<ContactRecord> members) {
		UserInfoEntry userInfo = null;
		InternalConversation conv = null;

		// More than one piece selects the single-chat path and parses params[0] as a user id;
		// otherwise params[0] is parsed as a group id, and a non-numeric piece throws
		// NumberFormatException.
		String[] params = key.split("");
		if (params.length > 1) {
			userInfo = UserInfoManager.getInstance().getUser(Long.parseLong(params[0]));
			if (null != userInfo) {
				// An uncached user leaves conv null, so no prompts are made for this key.
				conv = ConversationCache.getInstance().openSingleConversation(userInfo.getUserName(), userInfo.getAppKey());
			}
		} else {
			conv = ConversationCache.getInstance().openGroupConversation(Long.parseLong(params[0]));
		}

		if (null != conv) {
			List<Message> msgs = new ArrayList<Message>();
			for (ContactRecord member : members) {
				Logger.info(TAG, STRINGS[1] + member.getMsgId());
				if (params.length <= 1) {
					// Senders differ within a group, so user info is looked up per record there;
					// the single-chat path reuses the one lookup above.
					userInfo = UserInfoManager.getInstance().getUser(member.getFromUid());
				}

				String username = null;
				String appkey = null;
				String nickname = null;
				// Without user info the names stay null, and the concatenation below puts the text
				// "null" into the prompt.
				if (null != userInfo) {
					nickname = userInfo.getDisplayName();
					username = userInfo.getUserName();
					appkey = userInfo.getAppKey();
				}

				PromptContent prompt = new PromptContent(nickname + STRINGS[3], PromptContent.PromptType.app_rprbs);
				Message message = conv.createMessage(prompt, "", username, appkey, member.getTimestamp(), member.getMsgId(), "");

				// In non-collect mode msgs stays empty, so the event below is not posted.
				if (!collectOnly) {
					MessageCache.getInstance();
					MessageCache.postMessageEvent(0, STRINGS[2], message);
				} else {
					msgs.add(message);
				}
			}

			if (!msgs.isEmpty()) {
				EventBus.getInstance().post(new OfflineMessageEvent(conv, msgs));
			}
		}
	}
}

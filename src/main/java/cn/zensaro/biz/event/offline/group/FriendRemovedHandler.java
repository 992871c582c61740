/*
 * Handles a friend-removed event by clearing three entries in the user info cache for the event's
 * sender uid: the friend flag, the note text and the note name.
 */
package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.log.Logger;

public class FriendRemovedHandler extends StateUpdateHandler {

	private static final String logMessage = decode("");
	private static final String tag = FriendRemovedHandler.class.getSimpleName();
	
	public FriendRemovedHandler(ContactRecord event) {
		super(event);
	}

	/**
	 * All three writes use the event's sender uid, and an info log line comes before them.
	 */
	@Override
	protected final void updateState() {
		Logger.info(tag, logMessage);
		UserInfoManager.getInstance().setFriend(event.getFromUid(), false);
		UserInfoManager.getInstance().setNoteText(event.getFromUid(), "");
		UserInfoManager.getInstance().setNoteName(event.getFromUid(),"");
	}

	// decodes the XOR-masked string constant
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int k = i % 5;
			chars[i] ^= (k == 0 ? 20 : k == 1 ? 53 : k == 2 ? 103 : k == 3 ? 9 : 88);
		}
		return new String(chars).intern();
	}

}

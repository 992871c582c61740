/*
 * Maps an incoming record's numeric event type to a new handler that wraps that record, and
 * callers then use run on the result. Every call builds a fresh instance. An unrecognised type is
 * logged as a warning and given a fallback handler rather than rejected, so create never returns
 * null.
 */
package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.log.Logger;

public class EventHandlerFactory {
   private  static final   String   prefix= decode("");
   private  static final   String   tag= EventHandlerFactory.class.getSimpleName();

	public static EventHandler create(ContactRecord event) {
		// Case order has no meaning and each type matches one label. For example, type 80 yields
		// KeeperChangeNotifier and type 11 yields MemberRemovedNotifier.
		switch (event.getEventType()) {
			case 6:
				return new FriendRemovedHandler(event);
			case 5:
				return new FriendInvitationHandler(event);
			case 9:
				return new MemberExitNotifier(event);
			case 80:
				return new KeeperChangeNotifier(event);
			case 11:
				return new MemberRemovedNotifier(event);
			case 2:
				return new UserDeletedHandler(event);
			case 12:
				return new GroupInfoUpdateHandler(event);
			case 10:
				return new GroupApprovedHandler(event);
			case 82:
				return new GroupOwnerChangedHandler(event);
			case 8:
				return new ContactNoteChangedHandler(event);
			case 7:
				return new ContactUpdatedByApiHandler(event);
			case 87:
				return new GroupJoinApplicationHandler(event);
			case 37:
				return new BlacklistChangedHandler(event);
			case 40:
				return new PasswordChangedHandler(event);
			case 65:
				return new MemberNickNameChangedHandler(event);
			case 89:
				return new AnnouncementsChangedHandler(event);
			case 38:
				return new GroupShieldChangedHandler(event);
			case 39:
				return new StarredChangedHandler(event);
			case 86:
				return new GroupCreatedHandler(event);
			case 85:
				return new MemberSilenceChangedHandler(event);
			case 1:
				return new LoggedInElsewhereHandler(event);
			case 88:
				return new AnnouncementPinnedHandler(event);
			case 55:
				return new MessageRetractedHandler(event);
			// Any type not listed, such as 3, lands here: the type number is appended to the log
			// prefix before the fallback handler is returned.
			default:
				Logger.warn(tag, prefix +event.getEventType());
				return new FallbackEventHandler(event);
		}
	}

	// decodes the XOR-masked string constant
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int k = i % 5;
			chars[i] ^= (k == 0 ? 84 : k == 1 ? 65 : k == 2 ? 87 : k == 3 ? 91 : 12);
		}
		return new String(chars).intern();
	}
}

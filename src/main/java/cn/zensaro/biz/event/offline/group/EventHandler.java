/*
 * Base for offline event handlers: run skips an event whose creation time is already in the
 * handled-id cache, otherwise calls the subclass's perform and then records that time with the
 * event's sequence id. Subclasses read the record from the package-visible event field.
 */
package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.cache.HandledIdCache;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.log.Logger;

 abstract public class EventHandler {

	private   final   static String prefix= decode("");
	private   final   static String tag= EventHandler.class.getSimpleName();
	ContactRecord event;

	EventHandler(ContactRecord event) {
		this.event = event;
	}

	protected boolean isAlreadyHandled() {
		return HandledIdCache.getInstance().containsId(0L, event.getCtimeMs());
	}

	protected void markHandled() {
		HandledIdCache.getInstance().addId(0L, event.getCtimeMs(), event.getSeqId());
	}

	protected abstract void perform();

	/**
	 * Marking comes after perform, so if perform throws, the event stays unrecorded and a later
	 * run performs it again.
	 */
	public final void run() {
		if (!isAlreadyHandled()) {
			perform();
			markHandled();
		} else
			Logger.debug(tag, prefix+event.getCtimeMs());
	}

	// decodes the XOR-masked string constant
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int k = i % 5;
			chars[i] ^= (k == 0 ? 77 : k == 1 ? 123 : k == 2 ? 89 : k == 3 ? 14 : 16);
		}
		return new String(chars).intern();
	}
}

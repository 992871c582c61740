/*
 * Gathers static helpers that the messaging layer shares: guard checks run before an API call,
 * delivery of BasicCallback results, and a few lookups and comparators. Guards such as
 * checkAvailable and checkInitAndLogin test, in a fixed order, that the app context is set and a
 * user is logged in; on the first failure they send a numeric error code to the caller's callback
 * and return false. Every callback result goes through invokeCallbackOn, which either runs it at
 * once or posts it to the UI or background executor the callback asks for, and catches any
 * exception it throws. Progress and send results are looked up in CallbackRegistry by target id,
 * app key and message id. The HTTP client and the two decoded string tables are shared static
 * state.
 */
package cn.zensaro.biz.callback;

import android.text.TextUtils;

import cn.zensaro.log.Logger;
import bolts.Task;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.conversation.InternalGroupInfo;
import cn.zensaro.biz.conversation.GroupMember;
import cn.zensaro.biz.conversation.UserInfoEntry;
import cn.zensaro.biz.db.IdStore;
import cn.zensaro.biz.httptask.task.JsonModels;
import cn.zensaro.biz.message.PendingMessageTracker;
import cn.zensaro.network.nativehttp.client.NativeHttpClient;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.GroupAnnouncement;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public final class CallbackDispatcher {
	/**
	 * Created lazily by getHttpClient and shared by all callers after that.
	 */
	private static NativeHttpClient httpClient;

	/**
	 * Decoded message table, read by position; entry 2 is the first argument of every Logger call
	 * outside notifyProgress.
	 */
	private static final String[] STRINGS;

	/**
	 * Separate decoded table used only by notifyProgress.
	 */
	private static final String[] PROGRESS_STRINGS;

	static {
		// Each entry is passed through decode with this key set; the progress table uses a
		// different set of keys.
		String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", ""};
		for (int i = 0; i < encoded.length; i++) {
			encoded[i] = decode(encoded[i], 113, 4, 66, 54, 19);
		}
		STRINGS = encoded;

		String[] progressEncoded = new String[]{"", "", ""};
		for (int i = 0; i < progressEncoded.length; i++) {
			progressEncoded[i] = decode(progressEncoded[i], 107, 113, 28, 68, 67);
		}
		PROGRESS_STRINGS = progressEncoded;
	}

	// XORs each char with the key value chosen by its position modulo 5
	private static String decode(String s, int k0, int k1, int k2, int k3, int k4) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = k0;
					break;
				case 1:
					key = k1;
					break;
				case 2:
					key = k2;
					break;
				case 3:
					key = k3;
					break;
				default:
					key = k4;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * The method is synchronized, so concurrent first calls still create only one client.
	 */
	public static synchronized NativeHttpClient getHttpClient() {
		if(null == httpClient) {
			httpClient = new NativeHttpClient(AppContext.context);
		}

		return httpClient;
	}

    /**
     * The result can be shorter than uIds, because ids with neither a member record nor a cached
     * user are skipped. If uIds is null, or the group is not in GroupInfoManager, the work falls
     * to getUserDisplayNames instead.
     */
    public static List<String> getMemberDisplayNames(long gId, List<Long> uIds) {
		InternalGroupInfo gInfo = GroupInfoManager.getInstance().getGroup(gId);
		if (null == uIds || null == gInfo) {
			return getUserDisplayNames(uIds);
		}

		List<String> strings = new ArrayList();
        Iterator iterator = uIds.iterator();
        while (iterator.hasNext()) {
            long uid = ((Long) iterator.next()).longValue();
            String displayName;
            // The group-specific member record is tried first, and the plain user entry is used
            // only when the member record is missing.
            GroupMemberInfo gmi = gInfo.getMemberInfo(uid);
            if (null != gmi) {
                displayName = gmi.getDisplayName();
            } else {
                UserInfoEntry userInfo = UserInfoManager.getInstance().getUser(uid);
                if (null == userInfo) {
                    continue;
                }
                displayName = userInfo.getDisplayName(true);
            }
            strings.add(displayName);
        }
        return strings;
    }

	/**
	 * A null list gives an empty list. Otherwise the names come from whatever entries
	 * UserInfoManager.getUsers returns for the list.
	 */
	private static List<String> getUserDisplayNames(List<Long> list) {
		List<String> strings = new ArrayList();
		if (null == list) {
			return strings;
		}

        Iterator iterator = UserInfoManager.getInstance().getUsers(list).iterator();
        while (iterator.hasNext()) {
            strings.add(((UserInfoEntry) iterator.next()).getDisplayName(true));
        }
		return strings;
	}

	/**
	 * Always takes the deferred path, so the callback runs on an executor and not inside the
	 * caller.
	 */
	public static void invokeCallback(BasicCallback callback, int responseCode, String responseMessage, Object...
			extra) {
		invokeCallbackOn(false, callback, responseCode, responseMessage, extra);
	}

	/**
	 * Each registered progress callback is scheduled as its own task, with response code 0 and the
	 * percent as its only extra value.
	 */
	public static void notifyProgress(String targetId, String appKey, int messageId, double percent) {
		Collection<ProgressUpdateCallback> callbacks = CallbackRegistry.getProgressCallbacks(targetId, appKey,
                messageId);
		if (callbacks != null) {
			for (ProgressUpdateCallback callback : callbacks) {
                Task.call(new Callable() {
                    @Override
                    public final Object call() throws Exception {
                        // Throwable is caught here so that one failing progress callback is logged
                        // and does not break that task.
                        try {
                            CallbackDispatcher.invokeCallback(callback, 0, PROGRESS_STRINGS[2], percent);
                            return null;
                        } catch (Throwable e) {
                            Logger.warn(PROGRESS_STRINGS[1], PROGRESS_STRINGS[0], e);
                            return null;
                        }
                    }
                }, callback.isRunInUIThread() ? Task.UI_THREAD_EXECUTOR : Task.BACKGROUND_EXECUTOR);
            }
        }
	}

	/**
	 * First the callbacks are read, then the registry entry and the pending-message record for rid
	 * are removed, and only after that are the callbacks sent the result.
	 */
	public static void notifyMessageCallbacks(String targetId, String appKey, ConversationType conversationType,
			int rid, int responseCode, String message) {
		Collection<BasicCallback> callbacks = CallbackRegistry.getBasicCallbacks(targetId, appKey, rid);
		CallbackRegistry.unregister(targetId, appKey, rid);
		PendingMessageTracker.remove(targetId, appKey, conversationType, rid);
		if (callbacks != null) {
			for (BasicCallback callback : callbacks) {
                invokeCallback(callback, responseCode, message);
            }
        }
	}

	// Keeps only the ids from index 300 on once the set grows beyond 500 entries
	public static void trimIdSet(Set<Long> idSet, String key) {
		if (500 < idSet.size()) {
			Logger.debug(STRINGS[2], new StringBuilder(STRINGS[10]).append(idSet.size()).toString());
			List<Long> idList = new ArrayList(idSet);
			idSet.retainAll(idList.subList(300, idList.size()));
			// IdStore.dropOldest is called only when the key starts with one of these two
			// prefixes.
			if (key.startsWith(STRINGS[13])) {
				IdStore.dropOldest(key);
			} else if (key.startsWith(STRINGS[12])) {
				IdStore.dropOldest(key);
			}
			Logger.debug(STRINGS[2], new StringBuilder(STRINGS[11]).append(idSet.size()).toString());
		}
	}

	/**
	 * When mustRunOnSubThread is true the callback runs on the calling thread before this method
	 * returns. When false it is posted to the UI or background executor, depending on
	 * callback.isRunInUIThread(). A null callback is only logged.
	 */
	public static void invokeCallbackOn(boolean mustRunOnSubThread, final BasicCallback callback, final int status,
			final String desc, final Object...
			extra) {
		if (callback != null) {
			if (mustRunOnSubThread) {
				invokeCallbackNow(callback, status, desc, extra);
			} else {
                Task.call(new Callable() {
                    @Override
                    public final Object call() throws Exception {
                        CallbackDispatcher.invokeCallbackNow(callback, status, desc, extra);
                        return null;
                    }
                }, callback.isRunInUIThread() ? Task.UI_THREAD_EXECUTOR : Task.BACKGROUND_EXECUTOR);
            }
        } else {
			Logger.debug(STRINGS[2], STRINGS[8]);
		}
	}

	public static boolean checkLoggedIn(final String desc) {
		// A user id of 0 is taken to mean no user is logged in.
		if (0 == UserSession.getUserId()) {
			Logger.report(STRINGS[2], new StringBuilder().append(desc).append(STRINGS[14]).toString());
			return false;
		}
		return true;
	}

	/**
	 * The checks run in order: context set (871308), then session available (871310), then logged
	 * in (871300). Only the first failure is reported. The callback is posted, so it may run after
	 * this method has already returned false.
	 */
	public static boolean checkAvailable(final String desc, final BasicCallback cb) {
		if (!checkSdkInit(desc)) {
			invokeCallback(cb, 871308, STRINGS[5]);
			return false;
		} else if (!UserSession.isAvailable()) {
			invokeCallback(cb, 871310, STRINGS[7]);
			return false;
		} else if (!checkLoggedIn(desc)) {
			invokeCallback(cb, 871300, STRINGS[6]);
			return false;
		}

		return true;
	}

	/**
	 * Rejects any null argument. A Collection argument must also pass checkCollection. With no
	 * arguments at all the method returns true.
	 */
	public static boolean checkParamsNotNull(final String desc, Object... params) {
		for (int i = 0; i < params.length; i++) {
			if (params[i] == null) {
				Logger.report(STRINGS[2], new StringBuilder().append(desc).append(STRINGS[20]).toString());
				return false;
			} else if ((params[i] instanceof Collection) && !checkCollection(desc, (Collection)params[i])) {
                return false;
            }
        }
		return true;
	}

	public static boolean checkStringsNotEmpty(String desc, String... strings) {
		if (strings.length > 0) {
			for (int i = 0; i <= strings.length - 1; i++) {
				// The trim makes a string of only spaces fail too. For example, ("a", " ") fails
				// at index 1, and i is written into the log.
				if (TextUtils.isEmpty(strings[i]) || TextUtils.isEmpty(strings[i].trim())) {
					Logger.report(STRINGS[2], new StringBuilder().append(desc).append(STRINGS[16]).append(i).append(STRINGS[15]).toString());
					return false;
				}
			}
		} else {
			Logger.report(STRINGS[2], new StringBuilder().append(desc).append(STRINGS[17]).toString());
			return false;
		}

		return true;
	}

	/**
	 * Only the first collection is checked. It is rejected when it is empty, when it holds a null
	 * element (with no log), or when it has more than 500 elements. For example, 500 ids pass and
	 * 501 are rejected.
	 */
	private static boolean checkCollection(String desc, Collection... collections) {
		for (int i = 0; i <= 0; i++) {
			if (collections[0].isEmpty()) {
				Logger.report(STRINGS[2], new StringBuilder("").append(desc).append(STRINGS[4]).toString());
				return false;
			} else if (collections[0].contains(null)) {
                return false;
            } else if (500 < collections[0].size()) {
				Logger.report(STRINGS[2], new StringBuilder("").append(desc).append(STRINGS[3]).toString());
				return false;
			}
		}

		return true;
	}

	/**
	 * Synchronized so that calls through this wrapper get and log their sequence numbers one at a
	 * time.
	 */
	public static synchronized long nextSequence() {
		long seq = UserSession.nextSequence();
		Logger.debug(STRINGS[2], new StringBuilder(STRINGS[18]).append(seq).toString());
		return seq;
	}

	public static boolean checkSdkInit(String desc) {
		if (AppContext.context == null) {
			Logger.report(STRINGS[2], new StringBuilder().append(desc).append(STRINGS[9]).toString());
			return false;
		}
		return true;
	}

	/**
	 * Same as checkAvailable but skips the session-availability check, so code 871310 is never
	 * sent from here.
	 */
	public static boolean checkInitAndLogin(String desc, BasicCallback cb) {
		if (!checkSdkInit(desc)) {
			invokeCallback(cb, 871308, STRINGS[5]);
			return false;
		} else if (!checkLoggedIn(desc)) {
			invokeCallback(cb, 871300, STRINGS[6]);
			return false;
		}

		return true;
	}

	/**
	 * Adds the local time that has passed since the last sync to the server time recorded then.
	 * Example: server base 1,000,000, local base 400,000, current time 400,500 gives 1,000,500.
	 */
	public static long getServerTime() {
		long serverTime = UserSession.getServerTimeBase();
		long offset = UserSession.getLocalTimeBase();
		Logger.debug(STRINGS[2], new StringBuilder(STRINGS[1]).append(serverTime).append(STRINGS[0]).append(offset).toString());
		return serverTime + (System.currentTimeMillis() - offset);
	}

	/**
	 * Catches any Exception the callback throws, so a faulty callback is logged and never reaches
	 * the executor or the caller.
	 */
	private static void invokeCallbackNow(BasicCallback callback, int status, String desc, Object... extra) {
		try {
			callback.gotResult(status, desc, extra);
		} catch (Exception e) {
			Logger.error(STRINGS[2], new StringBuilder(STRINGS[19]).append(e.getMessage()).toString());
			e.printStackTrace();
		}
	}

	/**
	 * Orders announcements by top time, highest first, then by creation time, newest first, so
	 * pinned items come before unpinned ones.
	 */
	public static final class AnnouncementComparator implements Comparator {
		@Override
		public final int compare(Object o1, Object o2) {
			GroupAnnouncement ga1 = (GroupAnnouncement) o1;
            GroupAnnouncement ga2 = (GroupAnnouncement) o2;

			if (ga1.getTopTime() > ga2.getTopTime()) {
				return -1;
			} else if (ga1.getTopTime() < ga2.getTopTime()) {
				return 1;
			} else if (ga1.getCtime() > ga2.getCtime()) {
				return -1;
			} else if (ga1.getCtime() < ga2.getCtime()) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Newest blacklist entry first; entries with equal ctime are ordered by ascending user id.
	 */
	public static final class BlacklistEntityComparator implements Comparator {
		@Override
		public final int compare(Object obj1, Object obj2) {
			JsonModels.BlacklistEntity be1 = (JsonModels.BlacklistEntity) obj1;
			JsonModels.BlacklistEntity be2 = (JsonModels.BlacklistEntity) obj2;

			if (be1.ctime > be2.ctime) {
				return -1;
			} else if (be1.ctime < be2.ctime) {
				return 1;
			} else if (be1.userInfo.getUserID() > be2.userInfo.getUserID()) {
				return 1;
			} else if (be1.userInfo.getUserID() < be2.userInfo.getUserID()) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Earliest join time first, with ties ordered by ascending uid. Both elements are cast to
	 * GroupMember, so any other GroupMemberInfo type throws ClassCastException.
	 */
	public static final class GroupMemberComparator implements Comparator {
		@Override
		public final int compare(Object o1, Object o2) {
			GroupMemberInfo gmi1 = (GroupMemberInfo) o1;
            GroupMemberInfo gmi2 = (GroupMemberInfo) o2;

			if (gmi1.getJoinGroupTime() > gmi2.getJoinGroupTime()) {
				return 1;
			} else if (gmi1.getJoinGroupTime() < gmi2.getJoinGroupTime()) {
				return -1;
			} else if (((GroupMember) gmi1).getUid() > ((GroupMember) gmi2).getUid()) {
				return 1;
			} else if (((GroupMember) gmi1).getUid() < ((GroupMember) gmi2).getUid()) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Ascending numeric order, comparing the unboxed values.
	 */
	public static final class LongComparator implements Comparator {
		@Override
		public final int compare(Object o1, Object o2) {
			Long l1 = (Long) o1;
            Long l2 = (Long) o2;

			if (l1 > l2) {
				return 1;
			} else if (l1 < l2) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Oldest message first. Messages with equal create times compare as 0 and keep their relative
	 * order under a stable sort.
	 */
	public static final class MessageTimeComparator implements Comparator {
		@Override
		public final int compare(Object o1, Object o2) {
			Message msg1 = (Message) o1;
            Message msg2 = (Message) o2;

			if (msg1.getCreateTime() > msg2.getCreateTime()) {
				return 1;
			} else if (msg1.getCreateTime() < msg2.getCreateTime()) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Ascending user id order, with no secondary key.
	 */
	public static final class UserIdComparator implements Comparator {
		@Override
		public final int compare(Object o1, Object o2) {
			UserInfo info1 = (UserInfo) o1;
            UserInfo info2 = (UserInfo) o2;

			if (info1.getUserID() > info2.getUserID()) {
				return 1;
			} else if (info1.getUserID() < info2.getUserID()) {
				return -1;
			}
			return 0;
		}
	}
}

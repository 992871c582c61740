/*
 * Resolves users by id or by name. Id lookups go through load, which asks UserInfoManager first
 * unless told to use the server, and starts a GetUserInfoTask for each miss. When every id has
 * answered, load calls one Loaded function. The public methods turn that result into the shape
 * their callback expects and hand it to CallbackDispatcher. Name lookups read a name-to-id map,
 * then UserDb, then the server.
 */
package cn.zensaro.biz.callback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.conversation.UserInfoEntry;
import cn.zensaro.biz.db.UserDb;
import cn.zensaro.biz.httptask.task.GetUserInfoTask;

// User lookups by id or name, locally first and else from the server; the name-to-id cache is dropped at logout.
public final class UserLookup {
    /**
     * The key is username and appKey joined with nothing between them, so bob plus k1 gives bobk1.
     * Only nonzero ids are stored.
     */
    private static final Map<String, Long> USER_IDS = new ConcurrentHashMap<>();

    public abstract static class ContactUpdateCallback extends BasicCallback {
        public ContactUpdateCallback() {
        }

        public ContactUpdateCallback(boolean runInUIThread) {
            super(runInUIThread);
        }

        public abstract void gotResult(int responseCode, String responseMessage, List<String> usernames);

        @Override
        public void gotResult(int responseCode, String responseMessage) {
            // Without extras the result is an empty list, never null.
            gotResult(responseCode, responseMessage, new ArrayList<String>());
        }

        @Override
        public void gotResult(int responseCode, String responseMessage, Object... extra) {
            // The list is extra[0]. With no extras it is null, and a non-List value throws
            // ClassCastException here.
            gotResult(responseCode, responseMessage, (List<String>) first(extra));
        }
    }

    public abstract static class UserInfoCallback extends BasicCallback {
        public abstract void gotResult(int responseCode, String responseMessage, List<Long> userIds);

        @Override
        public void gotResult(int responseCode, String responseMessage) {
            // Same mapping as ContactUpdateCallback, for a list of user ids.
            gotResult(responseCode, responseMessage, new ArrayList<Long>());
        }

        @Override
        public void gotResult(int responseCode, String responseMessage, Object... extra) {
            gotResult(responseCode, responseMessage, (List<Long>) first(extra));
        }
    }

    private interface Loaded {
        void done(int code, String message, List<UserInfo> infos);
    }

    // Gets each user from the cache or database, or from the server when fromServer or not found; reports once all answered.
    private static void load(Collection<Long> uids, boolean fromServer, final Loaded loaded) {
        // Synchronized so that adds from callbacks on different threads do not interfere.
        final List<UserInfo> infos = Collections.synchronizedList(new ArrayList<UserInfo>());
        // With no ids, no callback would ever bring the counter to zero, so success with an empty
        // list is reported at once.
        if (uids.isEmpty()) {
            loaded.done(0, "", infos);
            return;
        }
        // Counts the answers still due; the callback that brings it to zero is the only one that
        // calls done.
        final AtomicInteger left = new AtomicInteger(uids.size());
        // Code and message of the most recent failure; successes do not clear it. With ids 1, 2
        // and 3 where only 2 fails with code c, done gets c, its message and the two users found.
        final Object[] error = {0, ""};
        for (long uid : uids) {
            GetUserInfoCallback callback = new GetUserInfoCallback() {
                @Override
                public void gotResult(int code, String message, UserInfo info) {
                    if (code == 0 && info != null) {
                        infos.add(info);
                    } else {
                        error[0] = code;
                        error[1] = message;
                    }
                    if (left.decrementAndGet() == 0) {
                        loaded.done((Integer) error[0], (String) error[1], infos);
                    }
                }
            };
            // fromServer skips the local lookup. A local hit answers synchronously inside this
            // loop, so when every id is local, done runs before load returns.
            UserInfo local = fromServer ? null : UserInfoManager.getInstance().getUser(uid);
            if (local != null) {
                callback.gotResult(0, "", local);
            } else {
                new GetUserInfoTask(uid, callback, true, false, false).execute();
            }
        }
    }

    private static List<String> names(List<UserInfo> infos) {
        List<String> names = new ArrayList<>();
        for (UserInfo info : infos) {
            names.add(info.getUserName());
        }
        return names;
    }

    public static long getUserId(String username, String appKey) {
        Long uid = USER_IDS.get(username + appKey);
        if (uid == null) {
            uid = UserDb.getUserId(username, appKey);
            // Zero means not found and is not cached, so the next call asks UserDb again; the
            // method returns that 0.
            if (uid != 0) {
                USER_IDS.put(username + appKey, uid);
            }
        }
        return uid;
    }

    // The user's name may have changed: forget what is cached for the id.
    public static void clearUserState(String username, String appKey, long uid) {
        // Removes every name mapped to uid, so the next getUserId under a new name reads UserDb.
        USER_IDS.values().removeIf(id -> id == uid);
    }

    public static void reset() {
        USER_IDS.clear();
    }

    public static String getDisplayName(Long uid) {
        UserInfoEntry user = UserInfoManager.getInstance().getUser(uid);
        // Null when the user is not loaded locally; no server request is made.
        return user == null ? null : user.getDisplayName();
    }

    public static void getUserInfo(long uid, final GetUserInfoCallback callback) {
        // Passes the first user found, or null when the lookup failed.
        load(Collections.singleton(uid), false, (code, message, infos) ->
                CallbackDispatcher.invokeCallback(callback, code, message, infos.isEmpty() ? null : infos.get(0)));
    }

    public static void getUserInfo(long uid, GetUserInfoListCallback callback) {
        fetchUserInfos(Collections.singleton(uid), callback);
    }

    public static void fetchUserInfos(Set<Long> uids, final GetUserInfoListCallback callback) {
        load(uids, false, (code, message, infos) -> CallbackDispatcher.invokeCallback(callback, code, message, infos));
    }

    public static void queryContact(Long uid, final ContactUpdateCallback callback) {
        // Local first; the callback gets the names of the users found, in the order their answers
        // arrived.
        load(Collections.singleton(uid), false, (code, message, infos) -> CallbackDispatcher.invokeCallback(callback, code, message, names(infos)));
    }

    public static void updateContacts(List<Long> uids, final ContactUpdateCallback callback) {
        // fromServer is true, so every id is fetched from the server even when it is cached.
        load(uids, true, (code, message, infos) -> CallbackDispatcher.invokeCallback(callback, code, message, names(infos)));
    }

    public static void fetchUserInfo(String username, String appKey, final UserInfoCallback callback) {
        long uid = getUserId(username, appKey);
        // A known id answers at once with a one-element list and no server call.
        if (uid != 0) {
            CallbackDispatcher.invokeCallback(callback, 0, "", Collections.singletonList(uid));
            return;
        }
        new GetUserInfoTask(username, appKey, new GetUserInfoCallback() {
            @Override
            public void gotResult(int code, String message, UserInfo info) {
                List<Long> uids = new ArrayList<>();
                // On failure the callback gets the error code with an empty list, not null.
                if (code == 0 && info != null) {
                    uids.add(info.getUserID());
                }
                CallbackDispatcher.invokeCallback(callback, code, message, uids);
            }
        }, true, false, false).execute();
    }
}

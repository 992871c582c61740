/*
 * Keeps a static registry that maps a request id to up to three callbacks: a progress callback, a
 * second progress callback and a basic callback. It also indexes those ids by a key built from
 * username, app key and type. register() fills both maps, and the per-id getters read one slot of
 * the stored array. The plural getters resolve a key to its id set and then collect the non-null
 * callbacks of that kind through the per-id getters. unregister() drops a key together with every
 * id listed under it.
 */
package cn.zensaro.biz.callback;

import android.text.TextUtils;
import android.util.SparseArray;

import cn.zensaro.log.Logger;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 回调注册表
 */
public final class CallbackRegistry {

    /**
     * Fixed table of eleven strings, built once in the static block; its entries are used only as
     * log tags and message fragments.
     */
    private static final String[] strings;
    /**
     * Each set holds the request ids registered under one key; a single id may appear in the sets
     * of several keys.
     */
    private static Map<String, Set<Integer>> idsByKey; // 通过key获取回调id集合
    /**
     * Each value is a three-slot array: slot 0 holds the progress callback, slot 1 the second
     * progress callback and slot 2 the basic callback.
     */
    private static SparseArray<Object[]> callbacksById; // 通过回调id 获取到回调

    static {
        String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        // Every entry goes through decode() before the table is published, so the log calls below
        // always see the transformed text.
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
        idsByKey = new HashMap<>();
        callbacksById = new SparseArray<>();
    }

    // 按下标与固定密钥异或解码字符串
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int keyIndex = index % 5;
            // Each character is XORed with one of five key values, picked by its position mod 5;
            // position 7, for example, gives 7 % 5 = 2 and uses 15. Applying the same XOR again
            // restores the input.
            chars[index] = (char) (chars[index] ^ (keyIndex == 0 ? 92 : keyIndex == 1 ? 126 : keyIndex == 2 ? 15 : keyIndex == 3 ? 2 : 63));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }


    /**
     * 注册回调
     * @param appKey  @Nullable
     * @param requestId 流水号
     * @param progressUpdateCallback  @Nullable
     * @param secondProgressUpdateCallback  @Nullable
     * @param basicCallback  @Nullable
     */
    public static void register(String username,
                         String appKey,
                         int type,
                         int requestId,
                         ProgressUpdateCallback progressUpdateCallback,
                         ProgressUpdateCallback secondProgressUpdateCallback,
                         BasicCallback basicCallback) {
        Logger.debug(strings[1],
                strings[7] + username +
                        strings[5] + type +
                        strings[6] + requestId +
                        strings[0] + progressUpdateCallback +
                        secondProgressUpdateCallback +
                        basicCallback);

        // The key is null when the username is empty, and HashMap accepts a null key. All such
        // registrations therefore share one entry.
        String key = makeKey(username, appKey, type);
        Set<Integer> ids = idsByKey.get(key);
        if (ids == null) {
            ids = new HashSet<>();
        }
        ids.add(requestId);
        // The put is needed because a newly created set is not yet in the map; for an existing set
        // it just stores the same instance again.
        idsByKey.put(key, ids);

        Object[] callbackArray = callbacksById.get(requestId);
        if (callbackArray == null) {
            callbackArray = new Object[3];
        }

        // A null argument leaves its slot untouched. Calling register twice for the same id
        // therefore merges the callbacks, and a later non-null value replaces an earlier one.
        if (progressUpdateCallback != null) {
            callbackArray[0] = progressUpdateCallback;
        }

        if (secondProgressUpdateCallback != null) {
            callbackArray[1] = secondProgressUpdateCallback;
        }

        if (basicCallback != null) {
            callbackArray[2] = basicCallback;
        }
        callbacksById.put(requestId, callbackArray);
    }

    /**
     * 根据requestId,获取注册的普通进度回调
     */
    public static ProgressUpdateCallback getProgressCallback(int requestId) {
        Object[] callbackArray = callbacksById.get(requestId);
        // The instanceof test also rejects a null slot, so an id that was registered only with a
        // basic callback yields null here.
        if (callbackArray != null && callbackArray[0] instanceof ProgressUpdateCallback) {
            Logger.debug(strings[1], strings[10] + requestId + strings[0] + callbackArray[0].toString());
            return (ProgressUpdateCallback) callbackArray[0];
        }
        return null;
    }

    /**
     * 根据username/appkey/type,获取注册的进度回调
     * 可能返回多个回调
     */
    public static Collection<ProgressUpdateCallback> getProgressCallbacks(String username, String appKey, int type) {
        // 1. generate key
        String key = makeKey(username, appKey, type);

        Set<Integer> requestIds = idsByKey.get(key);
        // A result of null means no ids are registered under the key. An empty list means ids
        // exist but none has a callback in this slot. Order follows HashSet iteration and is
        // unspecified.
        if (requestIds == null || requestIds.isEmpty()) {
            return null;
        }
        Collection<ProgressUpdateCallback> callbacks = new ArrayList<>();
        for (int requestId : requestIds) {
            ProgressUpdateCallback callback = getProgressCallback(requestId);
            if (callback != null) {
                callbacks.add(callback);
            }
        }
        return callbacks;
    }

    /**
     * 根据requestId,获取注册的第二进度回调
     */
    public static ProgressUpdateCallback getSecondProgressCallback(int requestId) {
        Object[] callbackArray = callbacksById.get(requestId);
        // Unlike the other per-id getters, this one returns without logging.
        if (callbackArray != null && callbackArray[1] instanceof ProgressUpdateCallback) {
            return (ProgressUpdateCallback) callbackArray[1];
        }
        return null;
    }

    /**
     * 根据username/appkey/type,获取注册的第二进度回调
     * 可能返回多个回调
     */
    public static Collection<ProgressUpdateCallback> getSecondProgressCallbacks(String username, String appKey, int type) {
        // 1. generate key
        String key = makeKey(username, appKey, type);

        Set<Integer> requestIds = idsByKey.get(key);
        if (requestIds == null || requestIds.isEmpty()) {
            return null;
        }
        Collection<ProgressUpdateCallback> callbacks = new ArrayList<>();
        for (int requestId : requestIds) {
            ProgressUpdateCallback callback = getSecondProgressCallback(requestId);
            if (callback != null) {
                callbacks.add(callback);
            }
        }
        return callbacks;
    }

    /**
     * 根据requestid 获取到对应请求的回调
     */
    public static BasicCallback getBasicCallback(int requestId) {
        Object[] callbackArray = callbacksById.get(requestId);
        // Slot 2 is only ever written with a BasicCallback by register, so the cast after this
        // check always succeeds.
        if (callbackArray != null && callbackArray[2] instanceof BasicCallback) {
            Logger.debug(strings[1], strings[2] + requestId + strings[0] + callbackArray[2].toString());
            return (BasicCallback) callbackArray[2];
        }
        return null;
    }

    /**
     * 根据username/appkey/type 获取已注册对的回调
     *  可能返回多个回调
     */
    public static Collection<BasicCallback> getBasicCallbacks(String username, String appKey, int type) {
        // 1. generate key
        String key = makeKey(username, appKey, type);

        Set<Integer> requestIds = idsByKey.get(key);
        if (requestIds == null || requestIds.isEmpty()) {
            return null;
        }
        Collection<BasicCallback> callbacks = new ArrayList<>();
        for (int requestId : requestIds) {
            BasicCallback callback = getBasicCallback(requestId);
            if (callback != null) {
                callbacks.add(callback);
            }
        }
        return callbacks;
    }

    /**
     * 根据指定条件移除回调
     *
     * @param appkey  @Nullable
     */
    public static void unregister(String username, String appkey, int type) {
        Logger.debug(strings[1], strings[9] + username + strings[5] + type);
        // 1. generate key
        String key = makeKey(username, appkey, type);
        // The ids are read before the key is removed because they are needed afterwards to clear
        // callbacksById.
        Set<Integer> requestIds = idsByKey.get(key);

        // 2. unregister callbacks
        idsByKey.remove(key);
        if (requestIds != null && !requestIds.isEmpty()) {
            for (int requestId : requestIds) {
                // The whole callback array is removed for each id, even if that id is also listed
                // under another key.
                callbacksById.remove(requestId);
            }
        } else {
            // Reached when the key was never registered or its set is empty; the key is removed
            // either way.
            Logger.warn(strings[1], strings[8]);
        }
    }


    private static String makeKey(String username, String appKey, int type) {
        if (TextUtils.isEmpty(username)) {
            Logger.debug(strings[1], strings[4] + appKey + strings[3] + username + strings[5] + type);
            return null;
        }
        // The empty strings add no separator, so username "u1", a null appKey and type 1 give
        // "u1null1".
        return username + "" + appKey + "" + type;
    }
}

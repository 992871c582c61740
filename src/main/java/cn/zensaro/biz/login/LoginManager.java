/*
 * Tracks which messages of the current login are being sent, as strings built by key in a shared
 * synchronized set.
 */
package cn.zensaro.biz.login;

import cn.jpush.im.android.api.enums.ConversationType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class LoginManager {
    // messages of this login whose send is under way, by conversation and message id
    static final Set<String> sending = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Joins type, target id, app key and message id with colons; e.g. target u1, app key k and id
     * 7 give the type's text followed by ":u1:k:7". The same four values must be passed to unmark.
     */
    public static String key(String targetId, String appKey, ConversationType type, int msgId) {
        return type + ":" + targetId + ":" + appKey + ":" + msgId;
    }

    public static void markMessageSending(String targetId, String appKey, ConversationType type, int msgId) {
        sending.add(key(targetId, appKey, type, msgId));
    }

    public static boolean unmark(String targetId, String appKey, ConversationType type, int msgId) {
        return sending.remove(key(targetId, appKey, type, msgId));
    }

    public static void reset() {
        sending.clear();
    }
}

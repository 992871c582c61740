/*
 * Static session state for the logged-in user: identity and credentials, sync state, setting and
 * notification flags, and a message sequence counter. Every member is static, so all callers share
 * one session.
 */
package cn.zensaro.biz;

import java.util.concurrent.atomic.AtomicLong;

public final class UserSession {
    /**
     * volatile, so a new id written on one thread is seen by readers on others; the other fields
     * are plain.
     */
    private static volatile long userId;
    private static String username;
    private static String password;
    private static String token;
    private static String sdkVersion;
    private static int syncState;
    private static long syncVersion;
    private static int settingFlag;
    private static int notificationMode = -1;
    private static int notificationFlag = -100;
    /**
     * Seeded with the start time in milliseconds; nextSequence returns seed+1, seed+2 and so on,
     * each number once even across threads.
     */
    private static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis());

    public static long getUserId() {
        return userId;
    }

    public static void setUserId(long uid) {
        userId = uid;
    }

    public static String getUsername() {
        return username;
    }

    public static void setUsername(String name) {
        username = name;
    }

    public static void setPassword(String pwd) {
        password = pwd;
    }

    public static void setToken(String value) {
        token = value;
    }

    public static void setSdkVersion(String version) {
        sdkVersion = version;
    }

    /**
     * True once AppContext.init has stored a context; it does not check for a logged-in user.
     */
    public static boolean isAvailable() {
        return AppContext.context != null;
    }

    public static long nextSequence() {
        return sequence.incrementAndGet();
    }

    /**
     * Both time bases are 0 in this code.
     */
    public static long getServerTimeBase() {
        return 0L;
    }

    public static long getLocalTimeBase() {
        return 0L;
    }

    public static void setSyncState(int state) {
        syncState = state;
    }

    public static void setSyncVersion(long uid, long version) {
        // A version reported for any uid other than the current one is dropped.
        if (uid == userId) {
            syncVersion = version;
        }
    }

    public static void updateSetting(int flag) {
        settingFlag = flag;
    }

    public static int getSettingFlag() {
        return settingFlag;
    }

    /**
     * The target and user ids are the uid itself, and the group id is always 0.
     */
    public static long getSettingTargetId(long uid) {
        return uid;
    }

    public static long getSettingUserId(long uid) {
        return uid;
    }

    public static long getSettingGroupId(long uid) {
        return 0L;
    }

    public static int getNotificationMode() {
        return notificationMode;
    }

    public static int getNotificationFlags() {
        return notificationFlag;
    }

    public static void setNotificationFlag(int flag) {
        notificationFlag = flag;
    }
}

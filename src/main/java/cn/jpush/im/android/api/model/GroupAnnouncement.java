/*
 * Exposes two long fields, ctime and topTime, through getters without setters.
 */
package cn.jpush.im.android.api.model;

public class GroupAnnouncement {
    private long ctime;
    private long topTime;

    public long getCtime() {
        return ctime;
    }

    public long getTopTime() {
        return topTime;
    }
}

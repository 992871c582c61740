/*
 * Snapshot of one device in final fields: its id, PlatformType and latest login time, with
 * isLogin, isOnline and flag kept as ints rather than booleans, and no getters are defined.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.enums.PlatformType;

public class DeviceInfo {
    private final long deviceID;
    private final PlatformType platformType;
    private final long latestLoginTime;
    private final int isLogin;
    private final int isOnline;
    private final int flag;

    public DeviceInfo(long deviceID, PlatformType platformType, long latestLoginTime, int isLogin, int isOnline, int flag) {
        this.deviceID = deviceID;
        this.platformType = platformType;
        this.latestLoginTime = latestLoginTime;
        this.isLogin = isLogin;
        this.isOnline = isOnline;
        this.flag = flag;
    }
}

/*
 * Completes a successful login once ConnectionState reports the connection prepared. onPrepared
 * stores the user id, username, password and SDK version in UserSession, schedules the heartbeat,
 * starts five fetch tasks, and sets a default notification flag when the stored one is -100. It
 * then reports the login result with the device list from the reply. It reaches the login request
 * and reply through the LoginCallable that created it, and the pending entry is removed only after
 * the callback.
 */
package cn.zensaro.biz.dispatch.request;

import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.connection.ConnectionState;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.biz.dispatch.proto.LoginProto;
import cn.zensaro.biz.httptask.task.GetBlackListTask;
import cn.zensaro.biz.httptask.task.GetBlockedGroupsTask;
import cn.zensaro.biz.httptask.task.GetFriendListTask;
import cn.zensaro.biz.httptask.task.GetNoDisturbListTask;
import cn.zensaro.biz.httptask.task.GetUserInfoTask;
import cn.zensaro.log.Logger;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.PlatformType;
import cn.jpush.im.android.api.model.DeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class LoginConnectListener implements ConnectionState.Listener {
    final LoginCallable outer;
    final long uid;
    final int code;
    final String message;
    private final static String[] strings;

    public final void onPrepared() {
        // The log line holds the username and the uid, with a fixed "***" written between
        // strings[1] and strings[3].
        Logger.debug(strings[0], strings[2] + this.outer.request.username + strings[1] + "***" + strings[3] + this.uid);

        UserSession.setUserId(this.uid);
        UserSession.setUsername(this.outer.request.username);
        UserSession.setPassword(this.outer.request.password);
        UserSession.setSdkVersion(JMessageClient.getSdkVersionString());
        RequestDispatcher.scheduleHeartbeat();

        new GetUserInfoTask(uid, null, true, false, false).execute();
        new GetBlackListTask(null, false).execute();
        // Only the no-disturb list task is given a callback; the other four tasks pass null.
        new GetNoDisturbListTask(new NoDisturbListCallback(), false).execute();
        new GetBlockedGroupsTask(null, false).execute();
        new GetFriendListTask(null, false).execute();

        // Runs only when the stored flag equals -100, and the stored notification mode picks the
        // new flag. For example, mode 2 gives flag 6 and mode 4 gives 0, while mode 1 and any
        // unlisted mode give Integer.MAX_VALUE.
        if (-100 == UserSession.getNotificationFlags()) {
            int notificationFlag;
            switch (UserSession.getNotificationMode()) {
                case 0:
                    notificationFlag = Integer.MIN_VALUE;
                    break;
                case 1:
                    notificationFlag = Integer.MAX_VALUE;
                    break;
                case 2:
                    notificationFlag = 6;
                    break;
                case 3:
                    notificationFlag = 5;
                    break;
                case 4:
                    notificationFlag = 0;
                    break;
                default:
                    notificationFlag = Integer.MAX_VALUE;
                    break;
            }
            UserSession.setNotificationFlag(notificationFlag);
        }

        // The reply body is cast to LoginProto.Login. A null or empty device list leaves
        // deviceInfos empty, and the callback still gets that empty list.
        final List devices = ((LoginProto.Login) LoginConnectListener.this.outer.response.getBody()).getDevicesList();
        final ArrayList deviceInfos = new ArrayList();
        if (devices != null && !devices.isEmpty()) {
            Iterator iterator = devices.iterator();

            while (iterator.hasNext()) {
                LoginProto.Device device = (LoginProto.Device) iterator.next();
                // Each device's platform value is mapped through PlatformType.getTypeFromValue,
                // and the other fields are copied as they come.
                deviceInfos.add(new DeviceInfo(device.getDeviceId(), PlatformType.getTypeFromValue(device.getPlatform()), device.getLoginTime(), device.getLoginState(), device.getOnlineState(), device.getFlag()));
            }
        }

        // code is 0 here, because LoginCallable creates this listener only for that code.
        CallbackDispatcher.invokeCallback(outer.request.callback, LoginConnectListener.this.code, LoginConnectListener.this.message, deviceInfos);
        RequestDispatcher.pendingRequests.remove(LoginConnectListener.this.outer.request.requestId);
    }

    LoginConnectListener(LoginCallable outer, long uid, int code, String message) {
        this.outer = outer;
        this.uid = uid;
        this.code = code;
        this.message = message;
    }


    static {
        // Fills the four strings in index order 0 to 3 as state moves -1, 0, 1, 2, XOR-ing each
        // char with a mask chosen by its position mod 5.
        String[] decoded = new String[4];
        String encoded = "";
        int state = -1;
        int index = 0;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            boolean decoding = length == 1;
            while (true) {
                if (decoding) {
                    int keyIndex = position;
                    while (true) {
                        char c = chars[position];
                        int key = keyIndex % 5;
                        chars[position] = (char) (c ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 109 : 80 : 36 : 12 : 125));
                        keyIndex++;
                        if (length != 0) {
                            break;
                        }
                        position = length;
                    }
                    position = keyIndex;
                    decoding = false;
                    continue;
                }
                if (length <= position) {
                    String value = new String(chars).intern();
                    if (state != 0) {
                        if (state != 1) {
                            if (state == 2) {
                                decoded[index] = value;
                                strings = decoded;
                                break outer;
                            }
                            decoded[index] = value;
                            encoded = "";
                            state = 0;
                            index = 1;
                        } else {
                            decoded[index] = value;
                            encoded = "";
                            state = 2;
                            index = 3;
                        }
                    } else {
                        decoded[index] = value;
                        encoded = "";
                        state = 1;
                        index = 2;
                    }
                    break;
                }
                decoding = true;
            }
        }
    }
}

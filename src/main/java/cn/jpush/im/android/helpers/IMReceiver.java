package cn.jpush.im.android.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.zensaro.biz.dispatch2.PendingCache;

// Receives the clicks on the message notifications that notification.MessageCache shows.
public class IMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // This receiver keeps no state. Reading the intent and all handling are left to
        // PendingCache.
        PendingCache.handleNotificationClick(context, intent);
    }
}

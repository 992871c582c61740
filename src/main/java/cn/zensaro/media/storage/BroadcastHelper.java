/*
 * Puts values into a caller's bundle and broadcasts it to a receiver class of this app. The app
 * also has a check that the active network is Wi-Fi or a faster mobile type, and a check that
 * given receiver or provider classes are declared in this app's package info. sendToReceiver first
 * broadcasts under a permission built from the package name. If that throws SecurityException, it
 * hands off to forwardToReceivers, which resolves receivers through queryReceivers and sends each
 * one its own explicit copy of the intent. All methods are static, and the only shared state is
 * STRINGS, filled once at class load through decode.
 */
package cn.zensaro.media.storage;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.zensaro.log.Logger;

import java.util.ArrayList;
import java.util.List;

public final class BroadcastHelper {

    /**
     * Read by fixed index everywhere for tags, messages, extra keys, a service name and a format
     * string, so reordering the encoded array changes which text each call site gets.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        STRINGS = decoded;
    }

    /**
     * Collects the class names of receivers that resolve the intent, skipping entries with no
     * activityInfo or an empty name. Any exception ends the scan and returns whatever was
     * collected so far, possibly an empty list, instead of throwing.
     */
    private static List<String> queryReceivers(Context context, Intent intent) {
        List<String> receivers = new ArrayList<>();
        try {
            List<ResolveInfo> list = context.getPackageManager().queryBroadcastReceivers(intent, 0);
            PackageManager packageManager = context.getPackageManager();
            for (ResolveInfo resolveinfo : list) {
                if (resolveinfo.activityInfo != null) {
                    String name = resolveinfo.activityInfo.name;
                    if (!TextUtils.isEmpty(name)) {
                        boolean allowed = true;
                        // TextUtils.isEmpty(null) is true, so this condition is false,
                        // checkPermission is not reached and each named receiver is kept.
                        if (!TextUtils.isEmpty(null)
                                && packageManager.checkPermission(null, resolveinfo.activityInfo.packageName) != PackageManager.PERMISSION_GRANTED) {
                            allowed = false;
                        }
                        if (allowed)
                            receivers.add(name);
                    }
                }
            }
        } catch(Exception exception) {
        }
        return receivers;
    }

    /**
     * extraKey is used only to pull a value for the error messages. The intent is cloned for each
     * receiver, so clearing the action and setting the component on one copy leaves the caller's
     * intent and the other copies unchanged.
     */
    private static void forwardToReceivers(Context context, Intent intent, String extraKey) {
        String extraValue = intent.getStringExtra(extraKey);
        List<String> list = queryReceivers(context, intent);
        if(!list.isEmpty()) {
            for(String receiver : list) {
                try {
                    Intent receiverIntent = (Intent)intent.clone();
                    receiverIntent.setAction(null);
                    // The component pairs this app's package name with the resolved class name,
                    // making each copy an explicit broadcast to that one class.
                    receiverIntent.setComponent(new ComponentName(context.getPackageName(), receiver));
                    Logger.debug(STRINGS[3], (new StringBuilder()).append(STRINGS[12]).append(receiver).append(STRINGS[14]).append(intent).toString());
                    // With a null permission the first branch runs, so the broadcast goes out with
                    // no receiver permission.
                    if(TextUtils.isEmpty(null)) {
                        context.sendBroadcast(receiverIntent);
                    } else {
                        context.sendBroadcast(receiverIntent, null);
                    }
                } catch(Exception exception) {
                    // A failure for one receiver is logged with extraValue, and the loop goes on
                    // to the next receiver.
                    Logger.error(STRINGS[3], (new StringBuilder()).append(STRINGS[10]).append(exception.getMessage()).append(STRINGS[11]).append(extraValue).toString());
                }
            }

        } else {
            Logger.error(STRINGS[3], (new StringBuilder()).append(STRINGS[13]).append(extraValue).toString());
        }
    }

    /**
     * Nothing is sent when bundle is null. Otherwise the caller's own bundle receives key/value
     * and extra under STRINGS[24] before its contents are copied into the intent, so those entries
     * stay in the caller's bundle afterwards.
     */
    public static void sendToReceiver(Context context, Class cls, String key, String value, Bundle bundle, String extra) {
        if(bundle == null) {
            Logger.warn(STRINGS[3], STRINGS[17]);
            return;
        }
        Logger.debug(STRINGS[3], (new StringBuilder()).append(STRINGS[19]).append(android.os.Process.myPid()).append(STRINGS[25]).append(android.os.Process.myUid()).append(STRINGS[21]).append(android.os.Process.myTid()).append(STRINGS[23]).append(Thread.currentThread().toString()).append(STRINGS[18]).append(bundle).toString());
        Intent intent = new Intent(context, cls);
        bundle.putString(key, value);
        bundle.putString(STRINGS[24], extra);
        intent.putExtras(bundle);
        String packageName = context.getPackageName();
        intent.addCategory(packageName);
        try {
            // The receiver permission is STRINGS[22] formatted with the package name, so a
            // receiver has to hold that per-package permission to get this broadcast.
            context.sendBroadcast(intent, String.format(STRINGS[22], packageName));
        } catch(SecurityException securityexception) {
            // without the permission, deliver to each receiver of this package directly
            Logger.warn(STRINGS[3], STRINGS[20]);
            forwardToReceivers(context, intent, key);
        }
    }

    /**
     * Returns false when there is no active network or it is not connected. Any connected Wi-Fi
     * gives true. For mobile, the first subtype group gives true and the second gives false, so
     * LTE returns true and EDGE returns false. For any other mobile subtype, the subtype name is
     * compared, ignoring case, with three names, and no match gives false. Every other network
     * type gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkinfo = ((ConnectivityManager)context.getSystemService(STRINGS[1])).getActiveNetworkInfo();
        if(networkinfo != null && networkinfo.isConnected()) {
            int type = networkinfo.getType();
            int subtype = networkinfo.getSubtype();
            String subtypeName = networkinfo.getSubtypeName();
            Logger.info(STRINGS[3], (new StringBuilder()).append(STRINGS[8]).append(type).append(STRINGS[6]).append(subtype).append(STRINGS[4]).append(subtypeName).toString());
            if(type == ConnectivityManager.TYPE_WIFI)
                return true;
            if(type == ConnectivityManager.TYPE_MOBILE) {
                switch(subtype) {
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true;

                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;

                default:
                    Logger.info(STRINGS[3], STRINGS[2]);
                    if(subtypeName.equalsIgnoreCase(STRINGS[7]) || subtypeName.equalsIgnoreCase(STRINGS[5]) || subtypeName.equalsIgnoreCase(STRINGS[0]))
                        return true;
                    break;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Uses GET_RECEIVERS for BroadcastReceiver subclasses and GET_PROVIDERS for ContentProvider
     * subclasses, and returns false for any other class without a lookup. It then matches
     * cls.getName() against the names in the chosen array of this app's PackageInfo. A null array
     * gives false, and any thrown error is logged and also gives false.
     */
    private static boolean isComponentRegistered(Context context, Class<?> cls)
    {
        try
        {
            int flags = 0;
            if(BroadcastReceiver.class.isAssignableFrom(cls))
                flags = PackageManager.GET_RECEIVERS;
            else
            if(ContentProvider.class.isAssignableFrom(cls))
                flags = PackageManager.GET_PROVIDERS;
            if(flags == 0)
                return false;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
            ComponentInfo[] components;
            if(flags == PackageManager.GET_PROVIDERS) {
                components = packageInfo.providers;
            } else {
                components = packageInfo.receivers;
            }
            if(components == null)
                return false;
            int length = components.length;
            for(int i = 0; i < length; i++)
            {
                ComponentInfo componentinfo = components[i];
                if(componentinfo.name.equals(cls.getName()))
                    return true;
            }
            return false;
        }
        catch(Throwable throwable)
        {
            Logger.errorOf(STRINGS[3], (new StringBuilder()).append(STRINGS[9]).append(throwable).toString());
            return false;
        }
    }

    /**
     * Returns false for a null context, and stops at the first class that is not registered after
     * logging its canonical name. An empty list returns true.
     */
    public static boolean areComponentsRegistered(Context context, List<Class> list)
    {
        Logger.debug(STRINGS[3], STRINGS[16]);
        if(context == null)
            return false;
        for(Class cls : list)
        {
            if(!isComponentRegistered(context, cls))
            {
                Logger.warn(STRINGS[3], (new StringBuilder()).append(STRINGS[15]).append(cls.getCanonicalName()).toString());
                return false;
            }
        }

        return true;
    }

    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 29;
                break;
            case 1:
                key = 16;
                break;
            case 2:
                key = 18;
                break;
            case 3:
                key = 40;
                break;
            default:
                key = 52;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}

/*
 * Static process-wide state: the Android context and the values derived from it, set by init; the
 * server host and ports, read from AppConfig when the class loads; and two chat flags that clear
 * resets.
 */
package cn.zensaro.biz;

import android.content.Context;

import cn.zensaro.biz.httptask.task.GetNoDisturbListTask;
import cn.zensaro.core.config.AppConfig;

public final class AppContext {
    public static Context context;
    public static String filesDir;
    public static float density = 1.0f;
    public static float imageSizeBase = 720f;
    /**
     * Read when the class loads, before init runs.
     */
    public static String host = AppConfig.get("host");
    /**
     * Parsed when the class loads, like httpPort below; a non-numeric value makes class
     * initialization fail.
     */
    public static int port = Integer.parseInt(AppConfig.get("port"));
    public static int httpPort = Integer.parseInt(AppConfig.get("httpPort"));
    public static boolean suppressNotification;
    public static String currentChatTarget;

    public static void init(Context ctx) {
        // Prefers the application context, so the static field holds the app-wide one, and falls
        // back to ctx when that is null.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        filesDir = context.getFilesDir().getAbsolutePath();
        density = context.getResources().getDisplayMetrics().density;
    }

    // a user's no-disturb setting changed: fetch the no-disturb list again
    public static void refreshNoDisturb() {
        new GetNoDisturbListTask(false).execute();
    }

    public static void clear() {
        currentChatTarget = null;
        suppressNotification = false;
    }
}

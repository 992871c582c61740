/*
 * Static logging front end. Each public method fixes one of five priorities and passes tag,
 * message and an optional throwable through log to a single AndroidLogger, always with the option
 * flag false. Methods within a priority group differ only in name, and the two-argument forms pass
 * a null throwable.
 */
package cn.zensaro.log;

import android.util.Log;

// Priorities are android.util.Log's: 2 verbose, 3 debug, 4 info, 5 warn, 6 error.
public final class Logger {

    /**
     * Created once at class load and shared by all calls.
     */
    private static final LogBase LOG = new AndroidLogger();

    /**
     * The single funnel for all public methods; a change here affects every level.
     */
    private static void log(int priority, String tag, String message, Throwable throwable) {
        LOG.log(priority, false, tag, message, throwable);
    }

    /**
     * Verbose group: v, verbose and trace behave identically.
     */
    public static void v(String tag, String message) { log(Log.VERBOSE, tag, message, null); }
    public static void verbose(String tag, String message) { log(Log.VERBOSE, tag, message, null); }
    public static void trace(String tag, String message) { log(Log.VERBOSE, tag, message, null); }

    /**
     * Debug group; only debug has a form that takes a throwable.
     */
    public static void d(String tag, String message) { log(Log.DEBUG, tag, message, null); }
    public static void dd(String tag, String message) { log(Log.DEBUG, tag, message, null); }
    public static void debug(String tag, String message) { log(Log.DEBUG, tag, message, null); }
    public static void debug(String tag, String message, Throwable t) { log(Log.DEBUG, tag, message, t); }

    /**
     * Info group; neither form accepts a throwable.
     */
    public static void ii(String tag, String message) { log(Log.INFO, tag, message, null); }
    public static void info(String tag, String message) { log(Log.INFO, tag, message, null); }

    /**
     * Warn group; warn is the only name with a throwable overload.
     */
    public static void w(String tag, String message) { log(Log.WARN, tag, message, null); }
    public static void ww(String tag, String message) { log(Log.WARN, tag, message, null); }
    public static void warn(String tag, String message) { log(Log.WARN, tag, message, null); }
    public static void warn(String tag, String message, Throwable t) { log(Log.WARN, tag, message, t); }
    public static void warning(String tag, String message) { log(Log.WARN, tag, message, null); }

    /**
     * Error group: the throwable forms are error, exception and logThrowable; the rest log with
     * none.
     */
    public static void e(String tag, String message) { log(Log.ERROR, tag, message, null); }
    public static void ee(String tag, String message) { log(Log.ERROR, tag, message, null); }
    public static void error(String tag, String message) { log(Log.ERROR, tag, message, null); }
    public static void error(String tag, String message, Throwable t) { log(Log.ERROR, tag, message, t); }
    public static void errorOf(String tag, String message) { log(Log.ERROR, tag, message, null); }
    public static void exception(String tag, String message) { log(Log.ERROR, tag, message, null); }
    public static void exception(String tag, String message, Throwable t) { log(Log.ERROR, tag, message, t); }
    public static void logThrowable(String tag, String message, Throwable t) { log(Log.ERROR, tag, message, t); }
    public static void report(String tag, String message) { log(Log.ERROR, tag, message, null); }
    public static void severe(String tag, String message) { log(Log.ERROR, tag, message, null); }
    public static void fatal(String tag, String message) { log(Log.ERROR, tag, message, null); }
}

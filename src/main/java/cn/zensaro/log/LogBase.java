/*
 * Sink that Logger forwards to: priority, an option flag, tag, message and optional throwable.
 */
package cn.zensaro.log;

public abstract class LogBase {

    protected abstract void log(int priority, boolean option, String tag, String message, Throwable throwable);
}

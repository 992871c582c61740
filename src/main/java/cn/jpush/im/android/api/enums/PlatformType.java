/*
 * getTypeFromValue maps 1 to android, 2 to ios and 3 to web, while 0 and out-of-range values give
 * unknown.
 */
package cn.jpush.im.android.api.enums;

public enum PlatformType {
    unknown, android, ios, web;

    public static PlatformType getTypeFromValue(int value) {
        return value > 0 && value < values().length ? values()[value] : unknown;
    }
}

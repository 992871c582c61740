/*
 * Message direction, with the two values send and receive.
 */
package cn.jpush.im.android.api.enums;

public enum MessageDirect {
    send, receive
}

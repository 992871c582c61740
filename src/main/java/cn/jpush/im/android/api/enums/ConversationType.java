/*
 * Conversation kinds, as stored in Conversation.type: single, group and chatroom.
 */
package cn.jpush.im.android.api.enums;

public enum ConversationType {
    single, group, chatroom
}

/*
 * Carries a command message with its group id, target id and a Type of single or group.
 */
package cn.jpush.im.android.api.event;

public class CommandNotificationEvent {
    public enum Type {
        single, group;

        public static Type get(int value) {
            // 0 gives single and 1 gives group, while anything else gives null rather than a
            // default.
            return value >= 0 && value < values().length ? values()[value] : null;
        }
    }

    private final long groupId;
    private final long targetId;
    private final Type type;
    private final String msg;

    public CommandNotificationEvent(long groupId, long targetId, Type type, String msg) {
        this.groupId = groupId;
        this.targetId = targetId;
        this.type = type;
        this.msg = msg;
    }
}

/*
 * Abstract group member with a join time and a display name, whose Type pairs member, owner and
 * keeper with the fixed values 0, 1 and 2 returned by getValue.
 */
package cn.jpush.im.android.api.model;

public abstract class GroupMemberInfo {
    public enum Type {
        group_member(0), group_owner(1), group_keeper(2);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    protected long joinGroupTime;

    public long getJoinGroupTime() {
        return joinGroupTime;
    }

    public abstract String getDisplayName();
}

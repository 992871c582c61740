/*
 * Read-only group id, name and description, whose Type enum is what GroupInfo.changeGroupType
 * takes.
 */
package cn.jpush.im.android.api.model;

public class GroupBasicInfo {
    public enum Type {
        private_group, public_group
    }

    private long groupID;
    private String name;
    private String desc;

    public long getGroupID() {
        return groupID;
    }

    public String getGroupName() {
        return name;
    }

    public String getGroupDescription() {
        return desc;
    }
}

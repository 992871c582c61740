package cn.zensaro.biz.conversation;

// A group reference row kept beside the group's announcements.
public class GroupRef {
    /**
     * Fixed at construction; this class holds nothing but the id.
     */
    private final long groupID;

    public GroupRef(long groupID) {
        this.groupID = groupID;
    }

    public long getGroupID() {
        return groupID;
    }
}

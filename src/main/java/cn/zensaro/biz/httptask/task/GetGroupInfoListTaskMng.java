package cn.zensaro.biz.httptask.task;

import cn.zensaro.biz.conversation.GroupInfo2;

public final class GetGroupInfoListTaskMng {

    public static final class GroupEntity {
        public final long groupId;
        public final GroupInfo2 info;

        public GroupEntity(long groupId, GroupInfo2 info) {
            this.groupId = groupId;
            this.info = info;
        }
    }
}

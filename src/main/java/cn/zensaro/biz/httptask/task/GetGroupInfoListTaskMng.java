/*
 * Holds GroupEntity, the pairing of a group id with its parsed info that GetGroupInfoListTask
 * writes into its result map.
 */
package cn.zensaro.biz.httptask.task;

import cn.zensaro.biz.conversation.InternalGroupInfo;

public final class GetGroupInfoListTaskMng {

    public static final class GroupEntity {
        public final long groupId;
        public final InternalGroupInfo info;

        public GroupEntity(long groupId, InternalGroupInfo info) {
            this.groupId = groupId;
            this.info = info;
        }
    }
}

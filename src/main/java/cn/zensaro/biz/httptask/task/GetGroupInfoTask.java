/*
 * Fetches one group and stores it through GroupInfoManager, optionally replacing its member list.
 * The same JSON is parsed twice: once straight into InternalGroupInfo, and once into the private
 * Group shape. The Group fields are copied into the info through setters, along with the members
 * built by toMembers. GetGroupInfoListTask shares toGroup, and GetGroupMembersTask shares
 * toMembers and Member.
 */
package cn.zensaro.biz.httptask.task;

import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.conversation.InternalGroupInfo;
import cn.zensaro.biz.conversation.GroupMember;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// GET /groups/{gid} → {groupID, noDisturb, isGroupBlocked, name, desc, avatar, type, maxMemberCount, members: [member]}
public class GetGroupInfoTask extends AbstractTask {
    private final long gid;
    private final boolean withMembers;
    private final boolean withNoDisturb;
    private final boolean withBlocked;

    public GetGroupInfoTask(long gid, GetGroupInfoCallback callback, boolean withMembers, boolean withNoDisturb,
                            boolean withBlocked, boolean sync) {
        super(callback, sync);
        this.gid = gid;
        this.withMembers = withMembers;
        this.withNoDisturb = withNoDisturb;
        this.withBlocked = withBlocked;
    }

    /**
     * The shorter constructors leave withNoDisturb and withBlocked false, and the shortest also
     * leaves withMembers false.
     */
    public GetGroupInfoTask(long gid, GetGroupInfoCallback callback, boolean withMembers, boolean sync) {
        this(gid, callback, withMembers, false, false, sync);
    }

    public GetGroupInfoTask(long gid, GetGroupInfoCallback callback, boolean sync) {
        this(gid, callback, false, false, false, sync);
    }

    @Override
    String path() {
        return "/groups/" + gid;
    }

    @Override
    Object[] apply(String body) {
        Map<Long, GroupMember> members = new LinkedHashMap<Long, GroupMember>();
        InternalGroupInfo info = toGroup(gson.fromJson(body, JsonElement.class), members);
        GroupInfoManager.getInstance().updateGroupInfo(info, withNoDisturb, withBlocked);
        // Without withMembers the parsed members still ride on the returned info, but the stored
        // member list is left alone.
        if (withMembers) {
            GroupInfoManager.getInstance().replaceMembers(gid, members);
        }
        return new Object[]{info};
    }

    /**
     * Fills the caller's members map and sets that same map on the info, so the caller sees
     * exactly the members attached to it.
     */
    static InternalGroupInfo toGroup(JsonElement json, Map<Long, GroupMember> members) {
        InternalGroupInfo info = gson.fromJson(json, InternalGroupInfo.class);
        Group group = gson.fromJson(json, Group.class);
        info.setName(group.name);
        info.setDescription(group.desc);
        info.setAvatar(group.avatar);
        info.setType(group.type);
        info.setMaxMemberCount(group.maxMemberCount);
        // Member group ids come from the parsed info's groupID, not from the request.
        members.putAll(toMembers(info.getGroupID(), group.members));
        info.setMembers(members);
        return info;
    }

    /**
     * list must not be null; an empty list gives an empty map. Entries keep server order, and a
     * uid seen twice keeps its last entry.
     */
    static Map<Long, GroupMember> toMembers(long gid, List<Member> list) {
        Map<Long, GroupMember> members = new LinkedHashMap<Long, GroupMember>();
        for (Member m : list) {
            GroupMember member = new GroupMember(m.uid, m.joinTime);
            // Member items carry no group id of their own, so gid is set on each.
            member.setGroupId(gid);
            member.setTypeValue(m.type);
            member.setNickName(m.nickname);
            member.setKeepSilence(m.silence);
            members.put(m.uid, member);
        }
        return members;
    }

    /**
     * Only these fields are read into this shape; the rest of the group comes from
     * InternalGroupInfo's own mapping of the same JSON.
     */
    private static final class Group {
        String name;
        String desc;
        String avatar;
        int type;
        int maxMemberCount;
        List<Member> members;
    }

    // type: 0 member, 1 owner, 2 keeper (GroupMemberInfo.Type values)
    static final class Member {
        long uid;
        int type;
        String nickname;
        boolean silence;
        long joinTime;
    }
}

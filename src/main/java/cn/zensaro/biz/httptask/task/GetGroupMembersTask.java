/*
 * Fetches a group's members and replaces the stored list. The request is skipped when the group
 * was already fetched since the last clearGidCache, unless force is set.
 */
package cn.zensaro.biz.httptask.task;

import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.conversation.GroupMember;

import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// GET /groups/{gid}/members → [member]
public class GetGroupMembersTask extends AbstractTask {
    // groups whose members were fetched in this session
    private static final Set<Long> gidCache = Collections.synchronizedSet(new HashSet<Long>());
    private final long gid;
    private final boolean force;

    public GetGroupMembersTask(long gid, boolean force, boolean sync) {
        super(null, sync);
        this.gid = gid;
        this.force = force;
    }

    public static void clearGidCache() {
        gidCache.clear();
    }

    @Override
    public void execute() {
        // force bypasses the cache; e.g. gid 5, already cached, is fetched again only with force
        // true.
        if (force || !gidCache.contains(gid)) {
            super.execute();
        }
    }

    @Override
    String path() {
        return "/groups/" + gid + "/members";
    }

    @Override
    Object[] apply(String body) {
        List<GetGroupInfoTask.Member> list = gson.fromJson(body, new TypeToken<List<GetGroupInfoTask.Member>>() {
        }.getType());
        Map<Long, GroupMember> members = GetGroupInfoTask.toMembers(gid, list);
        GroupInfoManager.getInstance().replaceMembers(gid, members);
        // The gid is cached only after the members are stored, so a failed parse or store leaves
        // it to be fetched again.
        gidCache.add(gid);
        return new Object[0];
    }
}

/*
 * Fetches several groups in one request and parses each with GetGroupInfoTask.toGroup. Each
 * group's info is stored through GroupInfoManager with both extra flags false, and a GroupEntity
 * for it is written into the caller's map. That same map, changed in place, is the result;
 * GetGroupInfoInBatchCallback narrows BasicCallback's untyped forms to a typed map.
 */
package cn.zensaro.biz.httptask.task;

import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.conversation.InternalGroupInfo;
import cn.zensaro.biz.conversation.GroupMember;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

// GET /groups?ids=1,2&appkey= → [group as GetGroupInfoTask]; the entities of the groups found get their info
public class GetGroupInfoListTask extends AbstractTask {
    private final String appKey;
    private final Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups;

    public GetGroupInfoListTask(String appKey, Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups,
                                GetGroupInfoInBatchCallback callback, boolean sync) {
        super(callback, sync);
        this.appKey = appKey;
        this.groups = groups;
    }

    @Override
    String path() {
        // The requested ids are the map's keys at the time the path is built.
        return "/groups?ids=" + join(groups.keySet()) + "&appkey=" + URLEncoder.encode(String.valueOf(appKey), StandardCharsets.UTF_8);
    }

    @Override
    Object[] apply(String body) {
        for (JsonElement element : gson.fromJson(body, JsonArray.class)) {
            // A fresh member map per group; toGroup fills it and sets it on the info, but members
            // are not replaced in storage here.
            Map<Long, GroupMember> members = new LinkedHashMap<Long, GroupMember>();
            InternalGroupInfo info = GetGroupInfoTask.toGroup(element, members);
            GroupInfoManager.getInstance().updateGroupInfo(info, false, false);
            // Requested ids missing from the reply keep whatever entity the caller put; an id the
            // server adds gets a new entry.
            groups.put(info.getGroupID(), new GetGroupInfoListTaskMng.GroupEntity(info.getGroupID(), info));
        }
        return new Object[]{groups};
    }

    public abstract static class GetGroupInfoInBatchCallback extends BasicCallback {
        public abstract void gotResult(int code, String message, Map<Long, GetGroupInfoListTaskMng.GroupEntity> result);

        @Override
        public void gotResult(int code, String message) {
            // The cast selects the typed overload rather than the varargs one.
            gotResult(code, message, (Map<Long, GetGroupInfoListTaskMng.GroupEntity>) null);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void gotResult(int code, String message, Object... extra) {
            gotResult(code, message, (Map<Long, GetGroupInfoListTaskMng.GroupEntity>) first(extra));
        }
    }
}

/*
 * Fetches the ids of the blocked groups, sets their blocked column to 1 through
 * GroupInfoTable.updateFlags, and returns the ids as a list in the order the server sent them.
 */
package cn.zensaro.biz.httptask.task;

import android.content.ContentValues;

import cn.zensaro.biz.db.GroupInfoTable;
import cn.jpush.im.android.api.callback.GetGroupIDListCallback;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

// GET /blockedgroups → [gid]
public class GetBlockedGroupsTask extends AbstractTask {

    public GetBlockedGroupsTask(GetGroupIDListCallback callback, boolean sync) {
        super(callback, sync);
    }

    @Override
    String path() {
        return "/blockedgroups";
    }

    @Override
    Object[] apply(String body) {
        List<Long> groupIds = gson.fromJson(body, new TypeToken<List<Long>>() {
        }.getType());
        ContentValues values = new ContentValues();
        values.put("blocked", 1);
        // The LinkedHashSet drops repeated ids for the update only; the returned list still holds
        // them.
        GroupInfoTable.updateFlags(new LinkedHashSet<Long>(groupIds), values);
        return new Object[]{new ArrayList<Long>(groupIds)};
    }
}

/*
 * Fetches the no-disturb users and groups and writes the users through UserInfoManager. It then
 * sets no_disturb to 1 on each listed group via GroupInfoTable.updateFlags and returns both lists.
 */
package cn.zensaro.biz.httptask.task;

import android.content.ContentValues;

import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.conversation.UserInfoEntry;
import cn.zensaro.biz.db.GroupInfoTable;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// GET /nodisturb → {users: [user], groups: [gid]}; the callback gets (users, group ids)
public class GetNoDisturbListTask extends AbstractTask {

    public GetNoDisturbListTask(BasicCallback callback, boolean sync) {
        super(callback, sync);
    }

    /**
     * For use without a callback; the task then runs with a null callback.
     */
    public GetNoDisturbListTask(boolean sync) {
        this(null, sync);
    }

    @Override
    String path() {
        return "/nodisturb";
    }

    @Override
    Object[] apply(String body) {
        // Both the users and groups arrays must be present in the reply; empty arrays simply yield
        // empty lists.
        JsonObject json = gson.fromJson(body, JsonObject.class);
        List<UserInfoEntry> users = new ArrayList<UserInfoEntry>();
        for (JsonElement element : json.getAsJsonArray("users")) {
            users.add(GetUserInfoTask.toUser(element));
        }
        // A LinkedHashSet drops repeated group ids while keeping the server's order, so the
        // returned group list has no duplicates.
        Set<Long> groupIds = new LinkedHashSet<Long>();
        for (JsonElement element : json.getAsJsonArray("groups")) {
            groupIds.add(element.getAsLong());
        }
        UserInfoManager.getInstance().updateUsers(users, true, false, true, false);
        ContentValues values = new ContentValues();
        values.put("no_disturb", 1);
        GroupInfoTable.updateFlags(groupIds, values);
        return new Object[]{new ArrayList<UserInfo>(users), new ArrayList<Long>(groupIds)};
    }
}

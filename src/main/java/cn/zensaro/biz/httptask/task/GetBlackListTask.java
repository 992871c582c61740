/*
 * Fetches the blacklist, sorts it with BlacklistEntityComparator, and makes the local cache match
 * it: every blocked mark is cleared, the returned users are stored, and exactly those ids are
 * marked blocked. The callback gets the sorted users as one List<UserInfo>.
 */
package cn.zensaro.biz.httptask.task;

import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.conversation.UserInfoEntry;
import cn.jpush.im.android.api.callback.GetBlacklistCallback;
import cn.jpush.im.android.api.model.UserInfo;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// GET /blacklist → [{ctime, userInfo: user}]
public class GetBlackListTask extends AbstractTask {

    public GetBlackListTask(GetBlacklistCallback callback, boolean sync) {
        super(callback, sync);
    }

    @Override
    String path() {
        return "/blacklist";
    }

    @Override
    Object[] apply(String body) {
        List<JsonModels.BlacklistEntity> entities = gson.fromJson(body, new TypeToken<List<JsonModels.BlacklistEntity>>() {
        }.getType());
        Collections.sort(entities, new CallbackDispatcher.BlacklistEntityComparator());
        List<UserInfoEntry> users = new ArrayList<UserInfoEntry>();
        List<Long> ids = new ArrayList<Long>();
        for (JsonModels.BlacklistEntity entity : entities) {
            // Copies the gender enum's name into the text field before caching; a null gender
            // throws here and fails the task with 871201.
            entity.userInfo.setGenderText(entity.userInfo.getGender().name());
            users.add(entity.userInfo);
            ids.add(entity.userInfo.getUserID());
        }
        UserInfoManager manager = UserInfoManager.getInstance();
        // Clearing before marking unblocks users who are no longer listed, so the order reset,
        // update, mark must stay as it is.
        manager.resetBlocked();
        manager.updateUsers(users, true, false, false, false);
        manager.setBlockedForAll(ids, true);
        return new Object[]{new ArrayList<UserInfo>(users)};
    }
}

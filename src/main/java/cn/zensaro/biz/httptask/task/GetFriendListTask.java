/*
 * Fetches the friend list and turns each entry into a user carrying its memo name and memo text.
 * It then clears the stored notes, writes the users and their contact info through
 * UserInfoManager, and returns the users.
 */
package cn.zensaro.biz.httptask.task;

import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.conversation.UserInfoEntry;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.UserInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// GET /friends → [user + memo_name, memo_others]
public class GetFriendListTask extends AbstractTask {

    public GetFriendListTask(GetUserInfoListCallback callback, boolean sync) {
        super(callback, sync);
    }

    @Override
    String path() {
        return "/friends";
    }

    @Override
    Object[] apply(String body) {
        List<UserInfoEntry> users = new ArrayList<UserInfoEntry>();
        Map<Long, JsonModels.ContactInfoEntity> contacts = new LinkedHashMap<Long, JsonModels.ContactInfoEntity>();
        // Each element is parsed twice: as a user through GetUserInfoTask.toUser and as
        // ContactInfoEntity for the two memo fields.
        for (JsonElement element : gson.fromJson(body, JsonArray.class)) {
            UserInfoEntry user = GetUserInfoTask.toUser(element);
            users.add(user);
            JsonModels.ContactInfoEntity contact = gson.fromJson(element, JsonModels.ContactInfoEntity.class);
            user.setNotename(contact.memo_name);
            user.setNoteText(contact.memo_others);
            // Keyed by user id in server order; a repeated id keeps only its last entry here,
            // though the users list keeps both.
            contacts.put(user.getUserID(), contact);
        }
        UserInfoManager manager = UserInfoManager.getInstance();
        // clearAllNotes runs before updateUsers, which receives users whose notes are already set
        // from this reply.
        manager.clearAllNotes();
        manager.updateUsers(users, true, false, false, false);
        manager.updateContactInfos(contacts);
        return new Object[]{new ArrayList<UserInfo>(users)};
    }
}

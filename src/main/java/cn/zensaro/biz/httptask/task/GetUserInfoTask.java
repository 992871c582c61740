/*
 * Fetches one user, by id or by username and app key, and stores it through UserInfoManager with
 * the caller's notify and withNoDisturb flags. The task then returns the user; its path is fixed
 * when the task is built.
 */
package cn.zensaro.biz.httptask.task;

import android.text.TextUtils;

import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.conversation.UserInfoEntry;
import cn.zensaro.core.config.AppConfig;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;

import com.google.gson.JsonElement;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

// GET /users/{uid} or /users?username=&appkey= → one user
public class GetUserInfoTask extends AbstractTask {
    private final String path;
    private final boolean notify;
    private final boolean withNoDisturb;

    public GetUserInfoTask(long uid, GetUserInfoCallback callback, boolean notify, boolean withNoDisturb, boolean sync) {
        super(callback, sync);
        this.path = "/users/" + uid;
        this.notify = notify;
        this.withNoDisturb = withNoDisturb;
    }

    public GetUserInfoTask(String username, String appKey, GetUserInfoCallback callback, boolean notify,
                           boolean withNoDisturb, boolean sync) {
        super(callback, sync);
        // A null or empty appKey falls back to the configured one from AppConfig; both query
        // values are URL-encoded as UTF-8, so e.g. a username with a space goes out with a plus
        // sign.
        this.path = "/users?username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
                + "&appkey=" + URLEncoder.encode(TextUtils.isEmpty(appKey) ? AppConfig.getAppKey() : appKey, StandardCharsets.UTF_8);
        this.notify = notify;
        this.withNoDisturb = withNoDisturb;
    }

    @Override
    String path() {
        return path;
    }

    @Override
    Object[] apply(String body) {
        UserInfoEntry user = toUser(gson.fromJson(body, JsonElement.class));
        UserInfoManager.getInstance().updateUsers(Collections.singletonList(user), notify, false, withNoDisturb, false);
        return new Object[]{user};
    }

    /**
     * Shared with the friend and no-disturb tasks; genderText is set to the name of the parsed
     * gender enum constant.
     */
    static UserInfoEntry toUser(JsonElement json) {
        UserInfoEntry user = gson.fromJson(json, UserInfoEntry.class);
        user.setGenderText(user.getGender().name());
        return user;
    }
}

/*
 * Fetches the session token and stores it in UserSession; later executes skip the request until
 * resetFlag clears the flag.
 */
package cn.zensaro.biz.httptask.task;

import cn.zensaro.biz.UserSession;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

// GET /token → {token}; fetched once per login
public class GetTokenTask extends AbstractTask {
    private static volatile boolean fetched;

    public GetTokenTask(BasicCallback callback, boolean sync) {
        super(callback, sync);
    }

    public static void resetFlag() {
        fetched = false;
    }

    @Override
    public void execute() {
        // With a token already fetched, done reports code 0 and an empty result without any
        // request.
        if (fetched) {
            done(0, "", new Object[0]);
        } else {
            super.execute();
        }
    }

    @Override
    String path() {
        return "/token";
    }

    @Override
    Object[] apply(String body) {
        UserSession.setToken(gson.fromJson(body, JsonObject.class).get("token").getAsString());
        // Set only after the token is stored, so a failed parse leaves the next execute to fetch
        // again.
        fetched = true;
        return new Object[0];
    }
}

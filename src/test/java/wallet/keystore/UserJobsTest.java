package wallet.keystore;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The account, my-info and friend jobs as a page calls them through the module, with nobody logged in.
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest extends OnHost {
    private int code(String method, String... args) throws Exception {
        // Every reply here is a JSONObject that carries errorCode.
        return ((JSONObject) host.call(method, args)).getIntValue("errorCode");
    }

    @Test
    public void versionIsTheSdks() throws Exception {
        // The string is compared literally, so a new SDK version changes this test.
        assertEquals("1.0.54", host.call("getVersion"));
    }

    @Test
    public void myInfoSaysNobodyIsLoggedIn() throws Exception {
        JSONObject reply = (JSONObject) host.call("getMyInfo");
        assertEquals(1, reply.getIntValue("errorCode"));
        assertEquals("未登陆IM用户", reply.getString("errorMsg"));
    }

    @Test
    public void missingParametersAreRefused() throws Exception {
        // The missing avatar path is refused by the module itself, with 1.
        assertEquals(1, code("updateMyAvatar", "{}"));
        // An empty appKey passes the module and is refused with 871301.
        assertEquals(871301, code("getUserInfo", "{\"appKey\": \"\"}"));
    }

    // the dispatcher's own check, and the HTTP tasks' one
    @Test
    public void serverJobsNeedALoggedInUser() throws Exception {
        // Both need a logged-in user and get 871300 with nobody logged in.
        assertEquals(871300, code("userRegister", "{\"username\": \"dave\", \"password\": \"pw\"}"));
        assertEquals(871300, code("getFriends"));
    }
}

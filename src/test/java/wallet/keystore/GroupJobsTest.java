package wallet.keystore;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The group jobs as a page calls them, from the start.
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends OnHost {
    private void assertRefused(String message, Object reply) {
        // The module's own refusals all carry errorCode 1, with its message word for word.
        assertEquals(1, ((JSONObject) reply).getIntValue("errorCode"));
        assertEquals(message, ((JSONObject) reply).getString("errorMsg"));
    }

    // The module's own checks answer before the SDK is called.
    @Test
    public void groupParametersAreChecked() throws Exception {
        // Each of these three is refused with a message of its own, before any SDK call.
        assertRefused("Parameters error", host.call("blockGroupMessage", "{\"id\": \"1\", \"isBlock\": \"maybe\"}"));
        assertRefused("Parameters error : secret", host.call("createGroup", "{\"name\": \"n\", \"desc\": \"d\", \"groupType\": \"secret\"}"));
        assertRefused("Parameters error: can't get events.", host.call("processApplyJoinGroup",
                "{\"reason\": \"r\", \"isAgree\": true, \"isRespondInviter\": false, \"events\": [\"1\"]}"));
    }

    // A failed group lookup answers its error, for each update that starts with one.
    @Test
    public void groupUpdatesAnswerAFailedLookup() throws Exception {
        // Nobody is logged in (OnHost), so the group lookup fails.
        Object avatar = host.call("updateGroupAvatar", "{\"id\": \"5\", \"imgPath\": \"a.png\"}");
        Object info = host.call("updateGroupInfo", "{\"id\": \"5\", \"newName\": \"n\"}");
        // 871300 is the same code that UserJobsTest gets from server jobs with nobody logged in.
        assertEquals(871300, ((JSONObject) avatar).getIntValue("errorCode"));
        assertEquals(871300, ((JSONObject) info).getIntValue("errorCode"));
    }
}

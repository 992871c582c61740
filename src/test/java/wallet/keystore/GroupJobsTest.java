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
        assertEquals(1, ((JSONObject) reply).getIntValue("errorCode"));
        assertEquals(message, ((JSONObject) reply).getString("errorMsg"));
    }

    // The module's own checks answer before the SDK is called.
    @Test
    public void groupParametersAreChecked() throws Exception {
        assertRefused("Parameters error", host.call("blockGroupMessage", "{\"id\": \"1\", \"isBlock\": \"maybe\"}"));
        assertRefused("Parameters error : secret", host.call("createGroup", "{\"name\": \"n\", \"desc\": \"d\", \"groupType\": \"secret\"}"));
        assertRefused("Parameters error: can't get events.", host.call("processApplyJoinGroup",
                "{\"reason\": \"r\", \"isAgree\": true, \"isRespondInviter\": false, \"events\": [\"1\"]}"));
    }
}

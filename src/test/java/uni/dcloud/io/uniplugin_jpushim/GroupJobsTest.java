package uni.dcloud.io.uniplugin_jpushim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wallet.keystore.Host;

// The group jobs as a page calls them, from the start.
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private void assertRefused(String message, Object reply) {
        assertEquals(JPushIMWXModule.ERR_CODE_PARAMETER, ((JSONObject) reply).getIntValue("errorCode"));
        assertEquals(message, ((JSONObject) reply).getString("errorMsg"));
    }

    // The module's own checks answer before the SDK is called; a non-numeric group id is not caught.
    @Test
    public void groupParametersAreChecked() throws Exception {
        assertRefused("Parameters error", host.call("blockGroupMessage", "{\"id\": \"1\", \"isBlock\": \"maybe\"}"));
        assertRefused("Parameters error : secret", host.call("createGroup", "{\"name\": \"n\", \"desc\": \"d\", \"groupType\": \"secret\"}"));
        assertRefused("Parameters error: can't get events.", host.call("processApplyJoinGroup",
                "{\"reason\": \"r\", \"isAgree\": true, \"isRespondInviter\": false, \"events\": [\"1\"]}"));
        assertTrue(host.call("getGroupInfo", "{\"id\": \"abc\"}") instanceof NumberFormatException);
    }
}

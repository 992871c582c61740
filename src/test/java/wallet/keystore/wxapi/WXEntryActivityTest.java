/*
 * Both callback activities are started through Robolectric with the _wxapi_command_type extra set
 * to 1. The test checks that each one is already finishing once setup has run.
 */
package wallet.keystore.wxapi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void weChatCallbackScreensStartTakeTheirResultAndClose() {
        for (Class<? extends Activity> screen : java.util.List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen, new Intent().putExtra("_wxapi_command_type", 1)).setup().get();
            assertTrue(screen.getSimpleName() + " closes once it has its result", activity.isFinishing());
        }
    }
}

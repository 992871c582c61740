/*
 * Declares no members, so all its behavior comes from the inherited AbsWXCallbackActivity.
 */
package wallet.keystore.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}

/*
 * Adds nothing to AbsWXPayCallbackActivity, so it behaves exactly like its parent class.
 */
package wallet.keystore.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}

// Stand-in for the uni-app host's module base class: the host creates the module and sets its instance.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}

/*
 * RequestCallback whose result is one GroupInfo, and its optional flag goes unchanged to
 * RequestCallback.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;

public abstract class GetGroupInfoCallback extends RequestCallback<GroupInfo> {
    public GetGroupInfoCallback() {
    }

    public GetGroupInfoCallback(boolean runInUIThread) {
        super(runInUIThread);
    }
}

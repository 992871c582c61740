/*
 * RequestCallback whose result is a single UserInfo object.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;

public abstract class GetUserInfoCallback extends RequestCallback<UserInfo> {
}

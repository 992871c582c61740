/*
 * RequestCallback whose result is a list of UserInfo objects.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;

import java.util.List;

public abstract class GetUserInfoListCallback extends RequestCallback<List<UserInfo>> {
}

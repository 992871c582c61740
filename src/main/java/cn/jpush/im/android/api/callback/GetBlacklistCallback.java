/*
 * RequestCallback specialization whose result is a list of blacklisted UserInfo.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;

import java.util.List;

public abstract class GetBlacklistCallback extends RequestCallback<List<UserInfo>> {
}

/*
 * RequestCallback whose result is a list of GroupInfo objects.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;

import java.util.List;

public abstract class GetGroupInfoListCallback extends RequestCallback<List<GroupInfo>> {
}

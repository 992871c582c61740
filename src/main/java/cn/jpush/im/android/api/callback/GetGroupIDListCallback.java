/*
 * RequestCallback whose result is a list of Long group ids.
 */
package cn.jpush.im.android.api.callback;


import java.util.List;

public abstract class GetGroupIDListCallback extends RequestCallback<List<Long>> {
}

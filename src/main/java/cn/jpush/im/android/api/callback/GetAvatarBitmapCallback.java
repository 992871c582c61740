/*
 * RequestCallback specialization whose result is a Bitmap avatar image.
 */
package cn.jpush.im.android.api.callback;

import android.graphics.Bitmap;

public abstract class GetAvatarBitmapCallback extends RequestCallback<Bitmap> {
}

/*
 * Reports whether the bitmap for a key loaded, with the bitmap on success.
 */
package com.galvanix.livekit.listener;

import android.graphics.Bitmap;

public interface CloudImageLoadListener {

    void onImageLoadFailure(Object key);

    void onImageLoadSucceed(Object key, Bitmap bitmap);
}

/*
 * Reports whether the image for a model was set on the view, with the drawable on success.
 */
package com.galvanix.livekit.listener;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface CloudImageApplyListener {

    void onImageApplyFailure(Object model, ImageView view);

    void onImageApplySucceed(Object model, ImageView view, Drawable drawable);
}

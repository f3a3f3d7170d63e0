/*
 * Provides a shape-capable image view that delegates remote image loading, optionally in
 * grayscale, to the shared loader from CloudImageLoaderFactory, passing a resource id for the
 * loader to use.
 */
package com.galvanix.livekit.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.galvanix.livekit.tools.CloudImageLoaderFactory;
import com.google.android.material.imageview.ShapeableImageView;

public class WebImageView extends ShapeableImageView {
    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * Passes 0 as the resource id, unlike the two-argument form.
     */
    public void load(String url) {
        CloudImageLoaderFactory.get().loadAndApply(this, url, 0);
    }

    public void load(String url, int resId) {
        CloudImageLoaderFactory.get().loadAndApply(this, url, resId);
    }

    public void loadGrayscale(String url, int resId){
        CloudImageLoaderFactory.get().loadGrayscale(this, url, resId);
    }

}

/*
 * Declares how pictures are fetched by URL: downloaded as bitmaps and reported to a listener,
 * optionally blurred, fetched while the caller waits, or loaded straight into an ImageView with a
 * fallback image, a listener or a grey rendering.
 */
package com.galvanix.livekit.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galvanix.livekit.listener.CloudImageApplyListener;
import com.galvanix.livekit.listener.CloudImageLoadListener;

/**
 * Loads pictures from URLs into views or as bitmaps.
 */
public interface CloudImageLoader {

    /**
     * The two downloadBlur overloads differ only in whether the caller supplies the sampling
     * value.
     */
    void downloadBlur(Context context, String url, int sampling, CloudImageLoadListener listener);

    void downloadBlur(Context context, String url, CloudImageLoadListener listener);

    void downloadOnly(Context context, String url, CloudImageLoadListener listener);

    /**
     * Blocking: call it off the main thread.
     */
    Bitmap get(Context context, String url);

    void loadAndApply(ImageView view, String url, int defaultImage);

    void loadAndApply(ImageView view, String url, int resId, CloudImageApplyListener listener);

    void loadAndApply(ImageView view, String url, CloudImageApplyListener listener);

    void loadGrayscale(ImageView view, String url, int defaultImage);
}

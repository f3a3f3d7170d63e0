/*
 * Loads remote images through Glide in three ways: into an ImageView (optionally grayscale, with a
 * default image and callbacks), as a full-size Bitmap handed to a load listener (optionally
 * blurred), or synchronously as a Bitmap. Every request caches both source data and transformed
 * results on disk. The public loadAndApply overloads all lead to the private Drawable-based one,
 * which turns a resource id into a Drawable, where 0 means no default image.
 */
package com.galvanix.livekit.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.galvanix.livekit.listener.CloudImageApplyListener;
import com.galvanix.livekit.listener.CloudImageLoadListener;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.GrayscaleTransformation;

public class GlideImageLoader implements CloudImageLoader {

    /**
     * Shared path for the loadAndApply overloads; listener may be null, in which case Glide just
     * sets the bitmap or error image on the view.
     */
    private void loadAndApply(ImageView view, String url, Drawable picture, final CloudImageApplyListener listener) {
        // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, and dontAnimate swaps
        // placeholder for result without a crossfade.
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                .format(DecodeFormat.PREFER_RGB_565)
                .dontAnimate();

        // One drawable serves both as the placeholder while loading and as the image shown on
        // failure; a null picture leaves both unset.
        if (picture != null) {
            options.error(picture);
            options.placeholder(picture);
        }
        // Loading asBitmap into an ImageView makes Glide build a BitmapImageViewTarget, which is
        // why both callbacks can cast the target to read back the view.
        Glide.with(view.getContext()).asBitmap().load(url).apply(options).addListener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                if (listener==null){
                    return false;
                }
                
                ImageView iv = ((BitmapImageViewTarget)target).getView();
                listener.onImageApplyFailure(model,iv);
                // Returning false in both callbacks lets Glide still apply the error drawable or
                // bitmap itself, so the listener is only notified and does not take over display.
                return false;
            }
         
            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                if (listener==null){
                    return false;
                }
                ImageView iv = ((BitmapImageViewTarget)target).getView();
                // The bitmap is wrapped with system Resources, so the drawable's density comes
                // from system display metrics rather than the app's.
                listener.onImageApplySucceed(model,iv,new BitmapDrawable(Resources.getSystem(), resource));
                return false;
            }
        }).into(view);
    }


    /**
     * The blur radius is fixed at 25. The bitmap is downscaled by sampling before blurring, so 4
     * blurs a quarter-width copy.
     */
    @Override
    public void downloadBlur(Context context, String url,int sampling, final CloudImageLoadListener listener) {
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);

        // SIZE_ORIGINAL decodes at the source's full dimensions because there is no view to size
        // against; the result reaches only the listener, together with the url it asked for.
        Glide.with(context).asBitmap().transform(new BlurTransformation(25, sampling)).load(url).apply(options).into(new CustomTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                listener.onImageLoadSucceed(url, bitmap);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                listener.onImageLoadFailure(url);
            }
        });
    }

    @Override
    public void downloadBlur(Context context, String url, CloudImageLoadListener listener) {
        // Sampling 1 blurs the full-size bitmap with no downscaling.
        downloadBlur(context,url,1,listener);
    }

    @Override
    public void downloadOnly(Context context, String url, final CloudImageLoadListener listener) {
        // A null url fails at once only when there is a listener to tell; with no listener the
        // request still goes to Glide.
        if (url==null && listener!=null){
            listener.onImageLoadFailure(null);
            return;
        }

        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);

        Glide.with(context).asBitmap().load(url).apply(options).into(new CustomTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                if (listener!= null){
                    listener.onImageLoadSucceed(url, bitmap);
                }

            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                if (listener!= null){
                    listener.onImageLoadFailure(url);
                }

            }
        });
    }

    @Override
    public Bitmap get(Context context, String url) {
        if (TextUtils.isEmpty(url)){
            return null;
        }
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
        RequestBuilder<Bitmap> builder = Glide.with(context).asBitmap().load(url).apply(options);
        // Blocks the calling thread until Glide finishes; any exception, such as a load error or
        // interruption, yields null, as does a null or empty url above.
        try {
            return builder.submit().get();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void loadAndApply(ImageView view, String url, int defaultImage) {
        loadAndApply(view,url,defaultImage,null);
    }

    @Override
    public void loadAndApply(ImageView view, String url, int resId, final CloudImageApplyListener listener) {
        // Resource id 0 stands for no default image, so ContextCompat is never asked to resolve
        // it.
        Drawable picture = resId==0?null:ContextCompat.getDrawable(view.getContext(),resId);
        loadAndApply(view,url,picture,listener);
    }

    @Override
    public void loadAndApply(ImageView view, String url, final CloudImageApplyListener listener) {
        loadAndApply(view,url,0,listener);
    }

    @Override
    public void loadGrayscale(ImageView view,String url,int defaultImage) {
        // Here defaultImage goes to Glide as a resource id directly, without the 0 check that
        // loadAndApply applies.
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                .format(DecodeFormat.PREFER_RGB_565)
                .error(defaultImage)
                .placeholder(defaultImage)
                .dontAnimate();

        // Under DiskCacheStrategy.ALL the grayscale result is cached on disk alongside the source.
        Glide.with(view.getContext()).asBitmap().transform(new GrayscaleTransformation()).load(url).apply(options).into(view);
    }
}

package com.galvanix.livekit.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Root of the floating-window layouts. show() puts it over other apps at the top end corner
 * (the callers check the overlay permission first), hide() takes it away.
 */
public class FloatWindowView extends FrameLayout {

    private final WindowManager windowManager;

    public FloatWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        windowManager = context.getSystemService(WindowManager.class);
    }

    public void show() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        // Kept below the status bar and the toolbar of the app underneath.
        params.y = getResources().getDisplayMetrics().heightPixels / 8;
        windowManager.addView(this, params);
    }

    /**
     * The window manager sets the parent as soon as addView returns, before the view is attached.
     */
    public void hide() {
        if (getParent() != null) {
            windowManager.removeView(this);
        }
    }
}

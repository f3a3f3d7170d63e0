/*
 * Static helpers with no state of their own: toasts, vibration, one-shot sounds, waking the
 * screen, dp and duration conversion, keyword highlighting, small array and JSON helpers, bitmaps
 * for logos and backgrounds, touch hit-testing, screen-capture requests and UI updates that
 * tolerate null or wrongly typed views. play, screenLightOn and highlight take their context from
 * AppConfig.APPLICATION rather than from a parameter, so that field must be set before they run.
 */
package com.galvanix.livekit.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.projection.MediaProjectionManager;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.meeting.plugin.R;

import java.util.Collection;
import java.util.Locale;

public class AppTools {

    public static void showToastView(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToastView(Context context, int message) {
        // Resolves the string resource first and then delegates to the String overload.
        showToastView(context, context.getString(message));
    }

    public static void vibrate(Context context, long ms) {
        Vibrator vibrator = ContextCompat.getSystemService(context, Vibrator.class);
        // DEFAULT_AMPLITUDE leaves the strength to the device; only the duration is chosen here.
        vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /**
     * Plays a raw sound once.
     */
    public static void play(int rawRes) {
        MediaPlayer player = MediaPlayer.create(AppConfig.APPLICATION, rawRes);
        // MediaPlayer.create returns null when the resource cannot be prepared, and the sound is
        // then skipped silently.
        if (player == null) {
            return;
        }
        // The player is held in no field, so this listener is what releases it once the sound
        // ends.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }

    /**
     * Wakes the screen for a few seconds, e.g. for an incoming call.
     */
    @SuppressWarnings("deprecation")
    public static void screenLightOn() {
        PowerManager powerManager = ContextCompat.getSystemService(AppConfig.APPLICATION, PowerManager.class);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "livekit:screen_light_on");
        // The timeout releases the lock by itself after 5000 ms; no release call is made anywhere
        // here.
        wakeLock.acquire(5000L);
    }

    public static int dip2px(float dp) {
        // Uses the system display metrics, so no context is needed; adding 0.5 before truncating
        // rounds to the nearest pixel, e.g. 3 dp at density 1.5 is 4.5 + 0.5 = 5 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatToDurationTime(long ms) {
        // Partial seconds are dropped: 3,725,900 ms is 3725 s, which is 1 h, 2 min and 5 s, giving
        // "1:02:05"; 65,000 ms gives "01:05". Locale.ROOT keeps the digits ASCII whatever the
        // user's locale.
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The text with every occurrence of the keyword coloured.
     */
    public static CharSequence highlight(String text, String keyword) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword)) {
            // Empty or null input is returned unchanged, without spans.
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        int color = ContextCompat.getColor(AppConfig.APPLICATION, R.color.livekit_primary);
        // The search resumes after the end of each match, so matches never overlap: "aaaa" with
        // "aa" colours two separate runs. Each match gets a new span object, because reusing one
        // span instance would only move it.
        for (int start = text.indexOf(keyword); start >= 0; start = text.indexOf(keyword, start + keyword.length())) {
            spannable.setSpan(new ForegroundColorSpan(color), start, start + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * False for a null array.
     */
    public static boolean contains(long[] array, long value) {
        if (array == null) {
            return false;
        }
        for (long item : array) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }

    public static long[] getLongArray(Collection<Long> collection) {
        // A null element fails when it is unboxed, and a null collection fails too.
        return collection.stream().mapToLong(Long::longValue).toArray();
    }

    public static <T> T parseData(String json, Class<T> cls) {
        // fastjson builds an instance of cls from the JSON text.
        return JSON.parseObject(json, cls);
    }

    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static String getString(Context context, int res) {
        return context.getString(res);
    }

    /**
     * The app's icon, or a plain square in the primary colour when the app has none.
     */
    public static Bitmap getAppLogo(Context context) {
        int size = dip2px(48);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // An icon resource id of 0 means the manifest gives the app no icon.
        if (context.getApplicationInfo().icon == 0) {
            canvas.drawColor(ContextCompat.getColor(context, R.color.livekit_primary));
            return bitmap;
        }
        Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        // The icon drawable is scaled into the size-by-size square before it is drawn.
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);
        return bitmap;
    }

    public static Drawable getMeetingBackground(Context context) {
        return new ColorDrawable(ContextCompat.getColor(context, R.color.livekit_call_background));
    }

    /**
     * A darkened copy at a quarter of the size, for a call screen's background.
     */
    public static Bitmap createScreenBackground(Bitmap source) {
        // Math.max keeps each side at least 1 px, because createBitmap rejects a zero size; a 3x2
        // source becomes 1x1.
        int width = Math.max(1, source.getWidth() / 4);
        int height = Math.max(1, source.getHeight() / 4);
        Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);
        // A null source rect draws the whole source scaled into the smaller target, and bitmap
        // filtering smooths the downscale.
        canvas.drawBitmap(source, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        // Alpha 0x99 is about 60% black, blended over the scaled picture.
        canvas.drawColor(0x99000000);
        return background;
    }

    /**
     * Whether the touch lies outside the activity's window, as a dialog checks it.
     */
    public static boolean isOutOfBounds(Activity activity, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // The slop lets a touch slightly past the edge still count as inside: with width 1080 and
        // slop 16, x = 1096 is inside and x = 1097 is outside.
        int slop = ViewConfiguration.get(activity).getScaledWindowTouchSlop();
        View decorView = activity.getWindow().getDecorView();
        return x < -slop || y < -slop || x > decorView.getWidth() + slop || y > decorView.getHeight() + slop;
    }

    public static void openScreenCapture(Activity activity, int requestCode) {
        MediaProjectionManager manager = ContextCompat.getSystemService(activity, MediaProjectionManager.class);
        // The user's answer comes back to the activity's onActivityResult under requestCode.
        activity.startActivityForResult(manager.createScreenCaptureIntent(), requestCode);
    }

    public static void setCheckBoxState(View checkBox, boolean checked) {
        // instanceof also skips a null view.
        if (checkBox instanceof CheckBox) {
            ((CheckBox) checkBox).setChecked(checked);
        }
    }

    public static void dismiss(Dialog dialog) {
        // Null dialogs and dialogs that are not showing are skipped, so this can be called at any
        // time.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

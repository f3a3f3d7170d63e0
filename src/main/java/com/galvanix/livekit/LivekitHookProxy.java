/*
 * Hooks into application start through the uni-app hook proxy, then follows activity lifecycle
 * callbacks. onCreate stores the Application, resets both call states to 0 and creates three
 * notification channels. It then registers this object for lifecycle events and publishes it as
 * the instance returned by getInstance. Activities are tracked in a stack ordered so the most
 * recently resumed sits last. A count of started activities drives isAppInBackground and the
 * background notice sent to BaseActivity screens.
 */
package com.galvanix.livekit;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.app.Global;
import com.galvanix.livekit.ui.BaseActivity;
import com.galvanix.meeting.plugin.R;

import io.dcloud.feature.uniapp.UniAppHookProxy;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

public class LivekitHookProxy implements UniAppHookProxy , Application.ActivityLifecycleCallbacks {

    /**
     * Assigned only in onCreate, so getInstance returns null before that runs and in a subprocess,
     * where onSubProcessCreate does not assign it.
     */
    private static LivekitHookProxy hookProxy;

    /**
     * Holds every activity created and not yet destroyed after registration; onActivityResumed
     * moves an activity to the end.
     */
    private final Stack<Activity> activityList = new Stack<>();

    /**
     * Counts activities between onActivityStarted and onActivityStopped; zero means none is
     * visible.
     */
    private final AtomicInteger activeCounter = new AtomicInteger();

    private void createNotificationChannel(Context context){
        NotificationManager notificationManager = ContextCompat.getSystemService(context, NotificationManager.class);
        // Notification channels exist only from API 26 (O), so earlier versions skip all of this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            //通话中通知渠道
            if (notificationManager.getNotificationChannel("REALTIME_CALL_NOTIFICATION") == null) {
                NotificationChannel channel = new NotificationChannel("REALTIME_CALL_NOTIFICATION", context.getString(R.string.title_message_channel_calling), NotificationManager.IMPORTANCE_HIGH);
                // A null sound makes the channel silent.
                channel.setSound(null, null);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }

            //来电通知渠道
            if (notificationManager.getNotificationChannel("REALTIME_CALL_INCOMING_NOTIFICATION") == null) {
                NotificationChannel channel = new NotificationChannel("REALTIME_CALL_INCOMING_NOTIFICATION", context.getString(R.string.title_message_channel_call_coming), NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(null, null);
                // The pattern is wait 100 ms, vibrate 200 ms, wait 300 ms.
                channel.setVibrationPattern(new long[]{100L, 200L, 300L});
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setShowBadge(true);
                channel.enableLights(true);
                notificationManager.createNotificationChannel(channel);
            }

            //录屏通知渠道
            if (notificationManager.getNotificationChannel("SCREEN_CAPTURE_NOTIFICATION") == null) {
                NotificationChannel channel = new NotificationChannel("SCREEN_CAPTURE_NOTIFICATION", context.getString(R.string.title_message_channel_screen_capture), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setSound(null, null);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static LivekitHookProxy getInstance(){
        return hookProxy;
    }

    /**
     * Finishes every tracked activity whose class is exactly cls; the == check does not match
     * subclasses.
     */
    public void finish(Class<? extends Activity> cls) {
        for (Activity activity : activityList) {
            if (activity.getClass() == cls) {
                activity.finish();
            }
        }
    }

    public void initApplicationFeatures(Context context){
        // Both call states are set to 0 at process start.
        Global.setPhoneCallState(context,0);
        Global.setIncomingCallState(context,0);
        createNotificationChannel(context);
    }

    /**
     * Uses the same exact-class match as finish; true means an instance is created and not yet
     * destroyed.
     */
    public boolean isActivityStarted(Class<? extends Activity> cls){
        for (Activity activity : activityList) {
            if (activity.getClass() == cls) {
                return true;
            }
        }
        return false;
    }

    public boolean isAppInBackground(){
        return activeCounter.get() == 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
       activityList.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityList.remove(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Removing then re-adding moves the activity to the end of the stack. It also adds an
        // activity that was created before registration.
        activityList.remove(activity);
        activityList.add(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        activeCounter.getAndIncrement();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activeCounter.decrementAndGet();
        // The notice goes out only when the last started activity stops. Moving from A to B runs A
        // paused, B started (count 2), B resumed, then A stopped (count 1), so moving between
        // screens inside the app never reaches 0.
        if (activeCounter.get() == 0) {
            for (Activity tmp : activityList) {
                if(tmp instanceof BaseActivity){
                    ((BaseActivity)tmp).onAppInBackground();
                }
            }
        }
    }

    @Override
    public void onCreate(Application application) {
        AppConfig.APPLICATION = application;
        initApplicationFeatures(application.getApplicationContext());
        // Callbacks are registered only after the channels exist, and the instance is published
        // last.
        application.registerActivityLifecycleCallbacks(this);
        hookProxy = this;
    }

    @Override
    public void onSubProcessCreate(Application application) {
        // A subprocess only records the Application; it gets no channels, lifecycle tracking or
        // instance.
        AppConfig.APPLICATION = application;
    }
}

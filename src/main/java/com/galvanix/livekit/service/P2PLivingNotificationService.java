/*
 * Keeps an ongoing call visible while its screen is closed, using a foreground notification and,
 * when overlay permission allows, a floating window that shows the elapsed time. Each start reads
 * the caller, call type, target activity class, duration and state from the intent. It builds an
 * intent for that activity, which both the notification and the window use to reopen it. The
 * duration ticker runs on timeHandler and starts either from the passed duration when the state is
 * 0, or from 0 when action 902 arrives from the caller. onDestroy hides the window, removes the
 * notification and stops the ticker.
 */
package com.galvanix.livekit.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.galvanix.livekit.app.App;
import com.galvanix.livekit.cim.CIMEventObserver;
import com.galvanix.livekit.cim.CIMObserverManager;
import com.galvanix.livekit.constant.P2PCallType;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.listener.CloudImageLoadListener;
import com.galvanix.livekit.tools.AppTools;
import com.galvanix.livekit.tools.CloudImageLoaderFactory;
import com.galvanix.livekit.widget.FloatWindowView;
import com.galvanix.livekit.widget.WebImageView;
import com.galvanix.meeting.plugin.R;

/**
 * 音视频通话中服务
 */
public class P2PLivingNotificationService extends Service implements CIMEventObserver {


    private P2PCallType callType;
    private Bitmap notifySmallIcon;
    private Friend friend;
    private TextView subtitleView;
    private FloatWindowView floatWindowView;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notifySmallIcon = AppTools.getAppLogo(this);
        // Registered once per instance here and unregistered in onDestroy, so repeated starts do
        // not register it again.
        CIMObserverManager.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (floatWindowView != null) {
            floatWindowView.hide();
        }
        // true removes the notification together with the foreground state.
        stopForeground(true);
        timeHandler.removeCallbacksAndMessages(null);
        CIMObserverManager.unregister(this);
    }


    @Override
    public void onMessageReceived(Bundle payload, com.galvanix.livekit.entity.Message message) {
        // Restarts the ticker from 0 only for action 902 from the current caller; friend must
        // already be set by onStartCommand.
        if ("902".equals(message.action) && message.sender == friend.id) {
            startCallTimer(0);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        friend = (Friend) intent.getSerializableExtra(Friend.class.getName());
        callType = P2PCallType.of(intent.getStringExtra("ATTR_TYPE"));
        // The activity to reopen comes in as a Serializable Class extra, so any activity class can
        // be chosen by the caller.
        Class activityClass = (Class) intent.getSerializableExtra("ATTR_TARGET_CLASS");
        int duration = intent.getIntExtra("ATTR_DURATION", 0);

        Intent targetIntent = new Intent(this, activityClass);
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        targetIntent.putExtra("ATTR_DURATION", duration);
        // Forwards the state with -1 when it is missing; buildFloatWindow treats only 0 as a
        // connected call.
        targetIntent.putExtra("ATTR_STATE", intent.getByteExtra("ATTR_STATE", (byte) -1));

        buildNotification(friend, targetIntent);
        buildFloatWindow(friend, targetIntent);

        return START_NOT_STICKY;
    }

    protected void buildNotification(Friend friend, Intent intent) {

        // The content intent uses friend.id as request code, and FLAG_UPDATE_CURRENT puts the
        // newest extras on it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) friend.id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "REALTIME_CALL_NOTIFICATION");
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(IconCompat.createWithBitmap(notifySmallIcon));
        // Low priority when the floating window can be shown, and high priority otherwise, since
        // the notification is then the only visible sign of the call.
        builder.setPriority(Settings.canDrawOverlays(this) ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_HIGH);
        builder.setContentText(getNotificationMessage());
        builder.setTicker(getNotificationMessage());
        builder.setContentTitle(friend.name);
        builder.setContentIntent(pendingIntent);

        CloudImageLoadListener loadListener = new CloudImageLoadListener() {

            @Override
            public void onImageLoadFailure(Object key) {
                onImageLoadSucceed(key, notifySmallIcon);
            }

            @Override
            public void onImageLoadSucceed(Object key, Bitmap image) {
                builder.setLargeIcon(image);
                // A fixed id, so each start or avatar result replaces the same notification. If
                // the platform refuses foreground start with a SecurityException, a toast is shown
                // instead of crashing.
                try {
                    startForeground(46434342, builder.build());
                } catch (SecurityException e) {
                    Toast.makeText(getApplicationContext(), R.string.tips_click_minimize_use_background_audio, Toast.LENGTH_LONG).show();
                }
            }
        };
        // Foreground at once with the app logo; the avatar replaces it when its load ends.
        loadListener.onImageLoadFailure(null);
        CloudImageLoaderFactory.get().downloadOnly(this, App.getLogo(friend.id), loadListener);
    }

    /**
     * msg.what carries the elapsed value. Each tick shows it and schedules the next tick one
     * second later with 1000 added, so the value counts milliseconds. Example:
     * startCallTimer(5000) shows 5000 now, 6000 a second later, then 7000.
     */
    Handler timeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // 无悬浮窗权限时没有可更新的视图
            if (subtitleView == null) {
                return;
            }
            int duration = msg.what;
            subtitleView.setText(AppTools.formatToDurationTime(duration));
            timeHandler.sendEmptyMessageDelayed(duration + 1000, 1000);
        }
    };

    protected void buildFloatWindow(Friend friend, Intent intent) {

        // A new start replaces the window of the one before.
        if (floatWindowView != null) {
            floatWindowView.hide();
        }
        if (!Settings.canDrawOverlays(this)) {
            return;
        }

        floatWindowView = (FloatWindowView) LayoutInflater.from(this).inflate(R.layout.layout_calling_float_view, null, false);
        floatWindowView.show();

        WebImageView logo = floatWindowView.findViewById(R.id.logo);
        TextView title = floatWindowView.findViewById(R.id.title);
        subtitleView = floatWindowView.findViewById(R.id.subtitle);
        logo.load(App.getLogo(friend.id));
        title.setText(getFloatMessage());

        int duration;
        //已接通
        if (intent.getByteExtra("ATTR_STATE", (byte) -1) == 0) {
            duration = intent.getIntExtra("ATTR_DURATION", 0);
            startCallTimer(duration);
        } else {
            subtitleView.setText(R.string.label_call_pending);
        }

        floatWindowView.setOnClickListener(v -> {
            // Reopens the call screen with the same intent as the notification, then stopSelf ends
            // the service, which hides the window and removes the notification.
            startActivity(intent);
            stopSelf();
        });
    }

    /**
     * Clears any pending tick before posting, so only one chain of ticks runs; without this a
     * restart would add a second chain and the text would update twice a second.
     */
    public void startCallTimer(int duration) {
        timeHandler.removeCallbacksAndMessages(null);
        timeHandler.sendEmptyMessage(duration);
    }


    /**
     * Any type other than VOICE, including null, gets the video text.
     */
    public String getFloatMessage() {
        if (P2PCallType.VOICE == callType) {
            return getString(R.string.common_voice_call);
        }
        return getString(R.string.common_video_call);
    }

    public String getNotificationMessage() {
        if (P2PCallType.VOICE == callType) {
            return getString(R.string.hint_notify_audio_chatting);
        }
        return getString(R.string.hint_notify_video_chatting);
    }
}

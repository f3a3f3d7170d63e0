/*
 * Shows an incoming voice or video call as a ringing foreground notification and, when overlay
 * permission is granted, a top-of-screen floating window. onStartCommand reads the call from the
 * intent extras and then takes one of two paths: a busy path that answers busy at once and posts a
 * missed-call notification, or a ringing path that rings, arms a 60000 ms timeout and shows the
 * window. Notification actions come back as package-local broadcasts to CallBroadcastReceiver, and
 * peer messages arrive through the CIM observer. Every ending path reports the call via
 * addMissedMessage and then calls releaseResource or stopSelf. Global's incoming-call state is 1
 * while ringing and 0 after release, and late avatar loads check it.
 */
package com.galvanix.livekit.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.galvanix.livekit.api.LivekitP2PServiceManager;
import com.galvanix.livekit.app.App;
import com.galvanix.livekit.app.Global;
import com.galvanix.livekit.cim.CIMEventObserver;
import com.galvanix.livekit.cim.CIMObserverManager;
import com.galvanix.livekit.constant.P2PCallType;
import com.galvanix.livekit.entity.ChatCall;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.listener.CloudImageLoadListener;
import com.galvanix.livekit.tools.AppTools;
import com.galvanix.livekit.tools.CallingRingManager;
import com.galvanix.livekit.tools.CloudImageLoaderFactory;
import com.galvanix.livekit.ui.VideoIncomingCallActivity;
import com.galvanix.livekit.ui.VoiceIncomingCallActivity;
import com.galvanix.livekit.widget.WebImageView;
import com.galvanix.meeting.plugin.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.Map;

/**
 * 音视频来电通知服务
 */
public class P2PIncomingNotificationService extends Service implements CIMEventObserver {

    /**
     * Created in onCreate with role 1; onStartCommand fills in type and state, and each ending
     * path overwrites state before sending the event.
     */
    private ChatCall chatCall;
    /**
     * App logo, used as the small icon and as the large icon when an avatar download fails.
     */
    private Bitmap notifySmallIcon;
    private P2PCallType callType;
    private Friend friend;
    /**
     * Defaults to the current time when the start intent carries no ATTR_MESSAGE_ID.
     */
    private Long messageId;
    private WindowManager windowManager;
    private CallingRingManager ringManager;
    private String roomTag;
    private CallBroadcastReceiver callBroadcastReceiver;

    /**
     * 默认60秒内无接听，则按未接听处理
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Timeout path: reports state 4, swaps the ringing notification for the missed one,
            // then releases the ring, observer and window. It does not stop the service, so the
            // missed notification stays in the foreground.
            addMissedMessage((byte) 4);
            buildMissedNotification();
            releaseResource();
        }
    };

    /**
     * Sets the call state, then sends ACTION_CALL_FINISHED with type, duration, role, state and
     * the caller's uid. Both friend and chatCall.type must already be set, so this only works
     * after onStartCommand. Callers pass 1 (cancel), 2 (reject), 3 (busy), 4 (timeout) or 5
     * (ignore).
     */
    private void addMissedMessage(byte state) {
        chatCall.state = state;

        Map<String, Object> props = new HashMap<>();
        props.put("type", chatCall.type);
        props.put("duration", chatCall.duration);
        props.put("role", chatCall.role);
        props.put("state", chatCall.state);
        props.put("uid", friend.id);
        App.sendGlobalEvent("ACTION_CALL_FINISHED", props);
    }

    private View floatWindowView;

    private void buildFloatWindow() {

        // Without overlay permission no window is shown, and floatWindowView stays null, which
        // releaseResource handles.
        if (!Settings.canDrawOverlays(this)) {
            return;
        }
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wlp.format = PixelFormat.RGBA_8888;
        wlp.gravity = Gravity.TOP;
        // The window never takes focus and lets touches outside it pass to the app below, so the
        // user can keep using the screen while it rings.
        wlp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The view is kept in a field so releaseResource can remove it from the window manager
        // later.
        floatWindowView = LayoutInflater.from(this).inflate(R.layout.layout_incoming_call_float_view, null, false);
        windowManager.addView(floatWindowView, wlp);

        FloatingActionButton reject = floatWindowView.findViewById(R.id.button_off);
        FloatingActionButton agree = floatWindowView.findViewById(R.id.button_on);

        reject.setOnClickListener(v -> onCallingRejected());
        agree.setOnClickListener(v -> onAgreeClicked());

        WebImageView logo = floatWindowView.findViewById(R.id.logo);
        TextView name = floatWindowView.findViewById(R.id.name);
        TextView message = floatWindowView.findViewById(R.id.description);

        logo.load(App.getLogo(friend.id));
        name.setText(friend.name);

        // Icon and text are set only for VOICE and VIDEO; any other type keeps the layout
        // defaults.
        if (callType == P2PCallType.VOICE) {
            agree.setImageResource(R.drawable.icon_calling_confirm);
            message.setText(getString(R.string.hint_notify_incoming_voice_chatting));
        }
        if (callType == P2PCallType.VIDEO) {
            agree.setImageResource(R.drawable.icon_calling_video_on);
            message.setText(getString(R.string.hint_notify_incoming_video_chatting));
        }

    }


    /**
     * Posts under the same id (friend.id) as the ringing notification, so it replaces that
     * notification in place. It is posted first with only the app logo. When the avatar download
     * ends it is posted again, with the avatar or, on failure, the app logo as large icon.
     */
    private void buildMissedNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "REALTIME_CALL_INCOMING_NOTIFICATION");
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(IconCompat.createWithBitmap(notifySmallIcon));
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (P2PCallType.VOICE == callType) {
            builder.setTicker(getString(R.string.hint_notify_incoming_voice_call_timeout));
            builder.setContentText(getString(R.string.hint_notify_incoming_voice_call_timeout));
        }

        if (P2PCallType.VIDEO == callType) {
            builder.setContentText(getString(R.string.hint_notify_incoming_video_call_timeout));
            builder.setTicker(getString(R.string.hint_notify_incoming_video_call_timeout));
        }
        builder.setContentTitle(friend.name);
        // Tapping the missed notification goes back to this service's own receiver, restricted to
        // this package by setPackage.
        Intent intent = new Intent("com.galvanix.meeting.plugin.ACTION_INCOMING_MISS_CLICKED");
        intent.setPackage(getPackageName());
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(contentIntent);

        // A long id is cast to int here, so two callers whose ids share the same low 32 bits would
        // share one notification.
        startForeground((int) friend.id, builder.build());

        CloudImageLoadListener loadListener = new CloudImageLoadListener() {

            @Override
            public void onImageLoadFailure(Object key) {
                // Failure is routed to the success branch with the app logo, so the notification
                // is always reposted.
                onImageLoadSucceed(key, notifySmallIcon);
            }

            @Override
            public void onImageLoadSucceed(Object key, Bitmap image) {
                builder.setLargeIcon(image);
                startForeground((int) friend.id, builder.build());
            }
        };
        CloudImageLoaderFactory.get().downloadOnly(this, App.getLogo(friend.id), loadListener);
    }

    /**
     * Builds the ringing notification with three actions. Ignore and hang-up are broadcasts
     * (request codes 0 and 1) that CallBroadcastReceiver handles. Accept opens the call activity
     * with ATTR_CALLING_ON true, while tapping the body opens it with false.
     */
    private void buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "REALTIME_CALL_INCOMING_NOTIFICATION");
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(IconCompat.createWithBitmap(notifySmallIcon));
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        // Declaring a notification action with icon 0 means no icon is shown for it.
        builder.addAction(0, AppTools.getString(this, R.string.action_call_ignore), PendingIntent.getBroadcast(this, 0, new Intent("com.galvanix.meeting.plugin.ACTION_INCOMING_CALL_IGNORE").setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.addAction(0, AppTools.getString(this, R.string.action_call_hang_up), PendingIntent.getBroadcast(this, 1, new Intent("com.galvanix.meeting.plugin.ACTION_INCOMING_CALL_HANG_UP").setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // 与内容点击使用不同的请求码，避免两者共用同一个PendingIntent
        builder.addAction(0, AppTools.getString(this, R.string.action_call_agree), PendingIntent.getActivity(this, (int) friend.id + 1, getActivityIntent(true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (callType == P2PCallType.VOICE) {
            builder.setTicker(getString(R.string.hint_notify_incoming_voice_chatting));
            builder.setContentText(getString(R.string.hint_notify_incoming_voice_chatting));
        }
        if (callType == P2PCallType.VIDEO) {
            builder.setContentText(getString(R.string.hint_notify_incoming_video_chatting));
            builder.setTicker(getString(R.string.hint_notify_incoming_video_chatting));
        }
        builder.setContentIntent(PendingIntent.getActivity(this, (int) friend.id, getActivityIntent(false), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setContentTitle(friend.name);
        Notification notification = builder.build();
        // Only this first post starts the ring. The repost after the avatar loads passes false, so
        // ringing is not restarted, and it is skipped once ringing has ended.
        showNotification(notification, true);

        CloudImageLoadListener loadListener = new CloudImageLoadListener() {

            @Override
            public void onImageLoadFailure(Object key) {
                onImageLoadSucceed(key, notifySmallIcon);
            }

            @Override
            public void onImageLoadSucceed(Object key, Bitmap image) {
                // Once ringing has ended (cancel, timeout, reject, accept) a late avatar must not
                // bring the ringing notification back.
                if (Global.getIncomingCallState(P2PIncomingNotificationService.this) == 0) {
                    return;
                }
                builder.setLargeIcon(image);
                showNotification(builder.build(), false);
            }
        };
        CloudImageLoaderFactory.get().downloadOnly(this, App.getLogo(friend.id), loadListener);
    }


    /**
     * Builds the start intent for the call screen. It needs FLAG_ACTIVITY_NEW_TASK because a
     * Service context has no task of its own. The class is chosen by call type, and the caller is
     * passed as a Serializable under Friend's class name, the same key onStartCommand reads.
     */
    private Intent getActivityIntent(boolean isCallingOn) {

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ATTR_ROOM_TAG", roomTag);
        intent.putExtra("ATTR_CALLING_ON", isCallingOn);
        intent.putExtra("ATTR_MESSAGE_ID", messageId);
        if (callType == P2PCallType.VOICE) {
            intent.setClass(this, VoiceIncomingCallActivity.class);
        }
        if (callType == P2PCallType.VIDEO) {
            intent.setClass(this, VideoIncomingCallActivity.class);
        }
        intent.putExtra(Friend.class.getName(), friend);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppTools.screenLightOn();
        CIMObserverManager.register(this);
        // Registered as not exported, so only this app's own broadcasts (the notification
        // PendingIntents) reach it. onDestroy unregisters it, which assumes this start ran.
        ContextCompat.registerReceiver(this, callBroadcastReceiver, callBroadcastReceiver.getIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        callType = P2PCallType.of(intent.getStringExtra("ATTR_TYPE"));
        roomTag = intent.getStringExtra("ATTR_ROOM_TAG");
        messageId = intent.getLongExtra("ATTR_MESSAGE_ID", System.currentTimeMillis());
        friend = (Friend) intent.getSerializableExtra(Friend.class.getName());
        // Throws if P2PCallType.of returned null for an unknown ATTR_TYPE, so the intent must
        // carry a valid type.
        chatCall.type = callType.getValue();
        chatCall.state = 1;
        // Busy path: tells the server the line is busy and shows the missed notification, with no
        // ring, timeout, window or incoming-call state. The observer and receiver stay registered
        // until the service is destroyed.
        if (isBusyAction(intent.getAction())) {
            LivekitP2PServiceManager.busy(friend.id, messageId);
            buildMissedNotification();
            addMissedMessage((byte) 3);
        } else {
            // Set before buildNotification, so the avatar callback inside it sees a live call and
            // is allowed to repost.
            Global.setIncomingCallState(this, 1);
            buildNotification();
            // Message 0 after 60000 ms fires timeoutHandler unless accept or releaseResource
            // removes it first.
            timeoutHandler.sendEmptyMessageDelayed(0, 60000L);
            buildFloatWindow();
        }
        return START_NOT_STICKY;
    }


    private boolean isBusyAction(String action) {
        // Busy either when the start action says so or when App reports the phone as busy on
        // another call.
        return "com.galvanix.meeting.plugin.ACTION_CALL_INCOMING_BUSY".equals(action) || App.isPhoneCallBusy(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ringManager = new CallingRingManager();
        chatCall = new ChatCall();
        chatCall.role = 1;
        callBroadcastReceiver = new CallBroadcastReceiver();
        notifySmallIcon = AppTools.getAppLogo(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseResource may already have run on the timeout or cancel path; running it twice is
        // harmless because each step checks or tolerates the state.
        releaseResource();
        // false leaves the current notification posted after the service ends, so a missed-call
        // notice is not lost.
        stopForeground(false);
        unregisterReceiver(callBroadcastReceiver);
    }


    @Override
    public void onMessageReceived(Bundle payload, com.galvanix.livekit.entity.Message message) {

        // Only messages from the current caller count. Action 906 runs the cancel path, and 928
        // and 929 show a toast and stop the service.
        if (message.sender == friend.id && "906".equals(message.action)) {
            onCallingCanceled();
        }

        if (message.sender == friend.id && "928".equals(message.action)) {
            AppTools.showToastView(getApplicationContext(), R.string.tips_call_accept_other_device);
            stopSelf();
        }

        if (message.sender == friend.id && "929".equals(message.action)) {
            AppTools.showToastView(getApplicationContext(), R.string.tips_call_reject_other_device);
            stopSelf();
        }
    }

    private void onAgreeClicked() {
        // Removes the pending timeout first so it cannot report a missed call after accepting.
        // stopSelf then leads to onDestroy, which stops the ring and removes the window.
        timeoutHandler.removeCallbacksAndMessages(null);
        startActivity(getActivityIntent(true));
        stopSelf();
    }

    private void onCallingCanceled() {
        addMissedMessage((byte) 1);
        buildMissedNotification();
        releaseResource();
    }

    /**
     * Reports state 5 only. Unlike reject, it sends nothing to the server.
     */
    private void onCallingIgnored() {
        addMissedMessage((byte) 5);
        stopSelf();
    }


    private void onCallingRejected() {
        // Tells the server first, then reports state 2 locally, then stops the service.
        LivekitP2PServiceManager.reject(friend.id, messageId);
        addMissedMessage((byte) 2);
        stopSelf();
    }

    private void releaseResource() {
        // Clearing the state to 0 stops any avatar callback still pending from reposting the
        // ringing notification.
        Global.setIncomingCallState(this, 0);
        timeoutHandler.removeCallbacksAndMessages(null);
        CIMObserverManager.unregister(this);
        ringManager.stop();
        //remove window view from system
        if (floatWindowView != null && floatWindowView.isAttachedToWindow()) {
            windowManager.removeView(floatWindowView);
        }
    }

    private void showNotification(Notification notification, boolean isFirst) {
        startForeground((int) friend.id, notification);
        if (!isFirst) {
            return;
        }
        ringManager.playRingtone();
    }

    /**
     * Inner class, so its callbacks act on the enclosing service's fields and methods directly.
     */
    public class CallBroadcastReceiver extends BroadcastReceiver {

        IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galvanix.meeting.plugin.ACTION_INCOMING_CALL_HANG_UP");
            filter.addAction("com.galvanix.meeting.plugin.ACTION_INCOMING_CALL_IGNORE");
            filter.addAction("com.galvanix.meeting.plugin.ACTION_INCOMING_MISS_CLICKED");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galvanix.meeting.plugin.ACTION_INCOMING_CALL_HANG_UP".equals(intent.getAction())) {
                onCallingRejected();
            }
            if ("com.galvanix.meeting.plugin.ACTION_INCOMING_CALL_IGNORE".equals(intent.getAction())) {
                onCallingIgnored();
            }
            if ("com.galvanix.meeting.plugin.ACTION_INCOMING_MISS_CLICKED".equals(intent.getAction())) {
                // Opens the app's launcher activity, then removes the missed notification. The
                // service itself keeps running until it is stopped elsewhere.
                Intent i = getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                stopForeground(true);
            }

        }
    }


}

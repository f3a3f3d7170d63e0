/*
 * Base for one-to-one audio and video call screens. It reads the friend and message id from the
 * intent, loads the friend's avatar and a blurred background, and asks for microphone permission,
 * plus camera permission in video mode. It then joins a LiveKit room through LivekitRoomCompat,
 * listening to room and participant events, while chat messages from the same friend drive the
 * call through hooks that subclasses override. Two Handlers keep time: one writes the elapsed time
 * into the title every second after connection, and the other fires a 60-second outgoing timeout.
 * On destroy the room, timers, ring and notifications are released and the call result is sent as
 * a global event.
 */
package com.galvanix.livekit.ui;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.galvanix.livekit.api.LivekitP2PServiceManager;
import com.galvanix.livekit.app.App;
import com.galvanix.livekit.app.PermissionX;
import com.galvanix.livekit.entity.ChatCall;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.listener.CloudImageLoadListener;
import com.galvanix.livekit.listener.OnCallControllerListener;
import com.galvanix.livekit.listener.OnLivekitRoomEventListener;
import com.galvanix.livekit.listener.OnRoomParticipantEventListener;
import com.galvanix.livekit.room.LivekitRoomCompat;
import com.galvanix.livekit.service.P2PIncomingNotificationService;
import com.galvanix.livekit.service.P2PLivingNotificationService;
import com.galvanix.livekit.tools.AppTools;
import com.galvanix.livekit.tools.CallingRingManager;
import com.galvanix.livekit.tools.CloudImageLoaderFactory;
import com.galvanix.livekit.tools.ThreadHandler;
import com.galvanix.livekit.widget.ConnectionQualityView;
import com.galvanix.livekit.widget.LivekitCallControllerView;
import com.galvanix.livekit.widget.WebImageView;
import com.galvanix.meeting.plugin.R;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.participant.Participant;
import io.livekit.android.room.track.CameraPosition;
import io.livekit.android.room.track.Track;
import io.livekit.android.room.track.TrackPublication;
import io.livekit.android.room.track.VideoTrack;

import java.util.HashMap;
import java.util.Map;

/**
 * 音视频画面展示基类
 */
public abstract class P2PRealtimeCallActivity extends CIMMonitorActivity implements CloudImageLoadListener, OnLivekitRoomEventListener, OnRoomParticipantEventListener, OnCallControllerListener {

    protected String roomTag;
    protected String roomToken;
    /**
     * Set from ATTR_MESSAGE_ID, falling back to the current time when the intent lacks it; it is
     * passed along on hang-up.
     */
    protected Long messageId;

    private TextView hintView;
    private TextView nameView;
    /**
     * Zero means not yet connected; getCallDuration returns 0 until startConnectedTimer sets it,
     * and it is never reset afterwards.
     */
    private long startTime;
    protected Friend friend;
    protected LivekitRoomCompat room;
    /**
     * True while the call is minimised into the living notification; onEnterBackground sets it and
     * onResume clears it, so repeated minimise calls start the service only once.
     */
    private boolean isFloatingWindow;
    /**
     * state is set to -1 in onCreate and 0 on connection; the fields are copied into the
     * living-notification intent and the finished-call event.
     */
    protected ChatCall chatCall = new ChatCall();
    protected LivekitCallControllerView controllerView;
    private ConnectionQualityView connectionQualityIcon;
    protected final CallingRingManager ringManager = new CallingRingManager();

    /**
     * Each message writes the elapsed time into the title and reposts itself after 1000 ms. One
     * message thus keeps a tick chain running until removeCallbacksAndMessages or
     * removeMessages(0) cancels it.
     */
    Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long duration = getCallDuration();
            setTitle(AppTools.formatToDurationTime(duration));
            recordHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };

    /**
     * A single delayed message calls onOutGoingTimeout; it is removed when the call connects, when
     * stopCallingTimeoutTimer runs, or on destroy.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onOutGoingTimeout();
        }
    };


    /**
     * Only video publications that already carry a track reach onVideoChanged; audio changes and
     * publications without a track are ignored.
     */
    private void checkVideoStateChanged(boolean isEnable, TrackPublication trackPublication) {
        if (trackPublication == null || trackPublication.getKind() != Track.Kind.VIDEO) return;
        VideoTrack track = (VideoTrack) trackPublication.getTrack();
        if (track != null) {
            onVideoChanged(isEnable, track);
        }
    }

    /**
     * Lazily creates the room so prepareConnection and connect share the same instance, whichever
     * runs first.
     */
    private void createLivekitRoom() {
        if (room == null) {
            room = new LivekitRoomCompat();
        }
    }

    private void dismissKeyguard() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | // 显示时点亮屏幕
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | // 保持屏幕常亮
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | // 在锁屏时显示Activity（仅作用于Activity）
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); // 解除非安全锁屏（仅作用于Activity）
    }


    /**
     * Video mode is decided by the concrete subclass, so only these two classes ever request the
     * camera.
     */
    private boolean isVideoMode() {
        return this instanceof VideoCallingActivity || this instanceof VideoIncomingCallActivity;
    }

    /**
     * A closed camera is switched back on first, so choosing a side always leaves the camera
     * enabled.
     */
    private void onSwitchCameraShot(boolean isFront) {
        if (LivekitRoomCompat.isCameraClosed(room)) {
            LivekitRoomCompat.setCameraEnabled(room, true);
        }
        LivekitRoomCompat.switchCamera(room, isFront ? CameraPosition.FRONT : CameraPosition.BACK);
    }

    public void checkAudioCameraPermission() {
        if (!PermissionX.hasAnyPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            // Request codes 4581 and 2768 are matched again in onRequestPermissionsResult, so they
            // must change together. Audio is always checked; camera is checked only in video mode,
            // after the audio request has been answered, as one request at a time is served.
            PermissionX.requestPermissions(this, 4581, Manifest.permission.RECORD_AUDIO);
        } else if (isVideoMode() && !PermissionX.hasAnyPermissions(this, Manifest.permission.CAMERA)) {
            PermissionX.requestPermissions(this, 2768, Manifest.permission.CAMERA);
        }
    }

    /**
     * Cancels the notification with this fixed id and stops the incoming-call service; it runs at
     * start, on each new intent and on destroy.
     */
    protected void clearNotification() {
        NotificationManager notificationManager = ContextCompat.getSystemService(this, NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.cancel(46434342);
        }
        stopService(new Intent(this, P2PIncomingNotificationService.class));
    }

    /**
     * Expects roomToken to be set already, either by connect(String, String) or by
     * prepareConnection. Both listeners are registered before connecting.
     */
    protected void connect() {
        createLivekitRoom();
        room.addRoomEventListener(this);
        room.addParticipantEventListener(this);
        room.connect(System.currentTimeMillis(), roomToken);
    }

    protected void connect(String roomTag, String roomToken) {
        this.roomTag = roomTag;
        this.roomToken = roomToken;
        connect();
    }

    protected void enableEdgeToEdgeMode() {
        // Tapping the root view toggles between showing and hiding every control.
        findViewById(R.id.rootView).setOnClickListener(v -> {
            if (controllerView.isShowing()) {
                onHideAllController();
            } else {
                onShowAllController();
            }
        });
    }

    @Override
    public void finish() {
        // Every finish also removes the task, so the call screen leaves recents as well.
        super.finishAndRemoveTask();
    }

    /**
     * Example: started at 10000 ms and read at 75000 ms gives 65000 ms.
     */
    public long getCallDuration() {
        if (startTime == 0) {
            return 0;
        }
        return System.currentTimeMillis() - startTime;
    }

    protected void hideBottomDecideButton() {
        findViewById(R.id.decide_button_group).setVisibility(View.GONE);
    }

    @Override
    public void initComponents() {
        try {
            setStatusBarColor(Color.TRANSPARENT);
            clearNotification();
            // A missing Friend extra makes friend.name throw; the catch below then shows the error
            // and ends the task one second later.
            friend = (Friend) getIntent().getSerializableExtra(Friend.class.getName());
            messageId = getIntent().getLongExtra("ATTR_MESSAGE_ID", System.currentTimeMillis());

            hintView = findViewById(R.id.hint);
            nameView = findViewById(R.id.name);
            nameView.setText(friend.name);
            controllerView = findViewById(R.id.controller);
            controllerView.setOnCallControllerListener(this);

            connectionQualityIcon = findViewById(R.id.icon_connection_quality);
            ((WebImageView) findViewById(R.id.logo)).load(App.getLogo(friend.id), R.drawable.icon_def_head);

            // The blurred avatar comes back through onImageLoadSucceed or onImageLoadFailure,
            // which set the window background.
            CloudImageLoaderFactory.get().downloadBlur(this, App.getLogo(friend.id), this);

            dismissKeyguard();
            checkAudioCameraPermission();

        } catch (Exception e) {
            Log.e("LIVEKIT", "初始化失败ssss", e);
            showToastView("报错了sss:" + e.getMessage());
            ThreadHandler.post(P2PRealtimeCallActivity.this::finishAndRemoveTask, 1000L);
        }
    }

    @Override
    protected boolean isWindowFullscreen() {
        return true;
    }

    protected void notifyChatWindow() {
        // Duration is recomputed at send time so the event covers the whole connected span, or 0
        // if the call never connected.
        chatCall.duration = getCallDuration();
        Map<String, Object> map = new HashMap<>();
        map.put("type", chatCall.type);
        map.put("duration", chatCall.duration);
        map.put("role", chatCall.role);
        map.put("state", chatCall.state);
        map.put("uid", friend.id);
        App.sendGlobalEvent("ACTION_CALL_FINISHED", map);
    }

    public void onAcceptCallClicked(View v) {

    }

    @Override
    public void onAppInBackground() {
        onEnterBackground(false);
    }

    @Override
    public void onBackPressed() {
    }

    public void onCallCancelClicked(View v) {

    }

    /**
     * Empty hooks for subclasses; onMessageReceived and the timeout handler call them.
     */
    public void onCallGoingAccepted() {

    }

    public void onCallGoingCanceled() {

    }

    public void onCallGoingRejected() {

    }

    @Override
    public void onCameraSwitchBack() {
        onSwitchCameraShot(false);
    }

    @Override
    public void onCameraSwitchFront() {
        onSwitchCameraShot(true);
    }

    @Override
    public void onCameraSwitchOff() {
        LivekitRoomCompat.setCameraEnabled(room, false);
    }

    @Override
    public void onConnectionQualityChanged(RoomEvent.ConnectionQualityChanged event) {
        connectionQualityIcon.onConnectionQualityChange(event.getQuality());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatCall.state = -1;
        setDisplayHomeAsUpEnabled(false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LivekitRoomCompat.release(room);
        recordHandler.removeCallbacksAndMessages(null);
        timeoutHandler.removeCallbacksAndMessages(null);
        ringManager.stop();
        clearNotification();
        NotificationManager notificationManager = ContextCompat.getSystemService(this, NotificationManager.class);
        notificationManager.cancel(46434342);
        notifyChatWindow();
        super.stopService(P2PLivingNotificationService.class);
    }

    public void onEnterBackground(boolean isShowMoveWindow) {
        // Skipped when already minimised or finishing, so one minimise starts the notification
        // service only once.
        if (isFloatingWindow || isFinishing()) {
            return;
        }
        if (isShowMoveWindow) {
            // Only the minimise button moves the task to the back; the app-in-background path
            // passes false.
            moveTaskToBack(true);
        }
        Intent intent = new Intent(this, P2PLivingNotificationService.class);
        intent.putExtra(Friend.class.getName(), friend);
        intent.putExtra("ATTR_TYPE", chatCall.type);
        intent.putExtra("ATTR_TARGET_CLASS", getClass());
        // Duration goes to the service as int milliseconds.
        intent.putExtra("ATTR_DURATION", (int) getCallDuration());
        intent.putExtra("ATTR_STATE", chatCall.state);
        startService(intent);

        showToastView(R.string.tips_call_minimize_top_notification);
        isFloatingWindow = true;
    }

    protected void onHideAllController() {
        controllerView.hide();
        findViewById(R.id.appbar).setVisibility(View.GONE);
        // Hiding the controls and app bar switches to edge-to-edge; onShowAllController reverses
        // both.
        enableEdgeToEdge();
    }

    @Override
    public void onHangUp() {
        try {
            showToastView(R.string.tips_calling_hangup);
            // Reports the end to LivekitP2PServiceManager with friend, room tag and message id,
            // then ends the task one second later.
            LivekitP2PServiceManager.finish(friend.id, roomTag, messageId);
            ThreadHandler.post(P2PRealtimeCallActivity.this::finishAndRemoveTask, 1000L);
        } catch (Exception e) {
            Log.e("LIVEKIT", "挂断失败", e);
            showToastView("报错了:" + e.getMessage());
        }
    }

    @Override
    public void onImageLoadFailure(Object tag) {
        getWindow().setBackgroundDrawableResource(android.R.color.black);
    }

    @Override
    public void onImageLoadSucceed(Object tag, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A zero-sized bitmap is handled like a failed load, leaving a black background.
        if (height == 0 || width == 0) {
            onImageLoadFailure(tag);
            return;
        }
        Bitmap background = AppTools.createScreenBackground(bitmap);
        getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), background));

        Palette.from(bitmap).generate(palette -> {
            if (palette == null) return;
            // Swatches are tried in order: dark vibrant, dark muted, then light vibrant. If none
            // exists, the text colours stay unchanged.
            Palette.Swatch swatch = palette.getDarkVibrantSwatch();
            if (swatch == null) swatch = palette.getDarkMutedSwatch();
            if (swatch == null) swatch = palette.getLightVibrantSwatch();
            if (swatch != null) {
                nameView.setTextColor(swatch.getBodyTextColor());
                hintView.setTextColor(swatch.getTitleTextColor());
            }
        });
    }


    @Override
    public void onLocalTrackStateChangeEvent(Participant participant, TrackPublication trackPublication, boolean enabled) {
        checkVideoStateChanged(enabled, trackPublication);
    }

    @Override
    public void onMessageReceived(Bundle bundle, com.galvanix.livekit.entity.Message message) {
        // Only messages from the current friend are handled. Each listed action leads to one hook,
        // a toast with finish, or a hint, and unlisted actions are ignored.
        if (friend.id != message.sender) return;
        if ("902".equals(message.action)) {
            onCallGoingAccepted();
        } else if ("903".equals(message.action)) {
            onCallGoingRejected();
        } else if ("904".equals(message.action)) {
            onRealtimeCallBusy();
        } else if ("905".equals(message.action)) {
            onRealtimeCallHangup();
        } else if ("906".equals(message.action)) {
            onCallGoingCanceled();
        } else if ("928".equals(message.action)) {
            showToastView(R.string.tips_call_accept_other_device);
            finish();
        } else if ("929".equals(message.action)) {
            showToastView(R.string.tips_call_reject_other_device);
            finish();
        } else if ("932".equals(message.action)) {
            setHintText(R.string.tips_calling_ring_wait_accept);
        }
    }

    @Override
    public void onMicrophoneSwitchChange(boolean enabled) {
        LivekitRoomCompat.setMicrophoneEnabled(room, enabled);
    }

    public void onMinimizeClicked(View v) {
        // Minimising from the button also moves the task to the back before starting the
        // notification.
        onEnterBackground(true);
    }

    @Override
    public void onNameAndLogoVisibleChange(boolean visible) {
        findViewById(R.id.name).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.logo).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        clearNotification();
    }

    public void onOutGoingTimeout() {

    }

    @Override
    public void onParticipantConnectedEvent(RoomEvent.ParticipantConnected event) {
        // A remote participant joining vibrates for 100 ms and starts the call clock.
        AppTools.vibrate(this, 100);
        startConnectedTimer();
    }

    public void onRealtimeCallBusy() {

    }

    protected void onRealtimeCallHangup() {
        showToastView(R.string.tips_calling_remote_hangup);
        AppTools.play(R.raw.callend);
        ThreadHandler.post(P2PRealtimeCallActivity.this::finishAndRemoveTask, 1000L);
    }

    @Override
    public void onRemoteTrackStateChangeEvent(Participant participant, TrackPublication trackPublication, boolean enabled) {
        checkVideoStateChanged(enabled, trackPublication);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull  String[] permissions, @NonNull  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (4581 == requestCode && !PermissionX.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
            showToastView(R.string.tips_permission_call_audio_disable);
        }
        // The camera request follows an answered audio request in video mode, whatever the audio
        // answer was.
        if (4581 == requestCode && isVideoMode() && !PermissionX.hasAnyPermissions(this, Manifest.permission.CAMERA)) {
            PermissionX.requestPermissions(this, 2768, Manifest.permission.CAMERA);
        }
        if (2768 == requestCode && !PermissionX.hasPermission(this, Manifest.permission.CAMERA)) {
            showToastView(R.string.tips_permission_call_camera_disable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the screen ends the minimised notification and allows minimising again.
        super.stopService(P2PLivingNotificationService.class);
        isFloatingWindow = false;
    }

    @Override
    public void onRoomConnectFailedEvent(RoomEvent.FailedToConnect event) {
        AppTools.showToastView(this, event.getError().getMessage());
    }

    @Override
    public void onRoomConnectedEvent(RoomEvent.Connected event) {
        // When the other side is already in the room on connect, the clock starts here instead of
        // waiting for ParticipantConnected.
        if (!event.getRoom().getRemoteParticipants().isEmpty()) {
            startConnectedTimer();
        }
    }

    protected void onShowAllController() {
        controllerView.show();
        findViewById(R.id.appbar).setVisibility(View.VISIBLE);
        exitEdgeToEdge();
    }

    protected void onVideoChanged(boolean isEnable, VideoTrack vt) {

    }

    /**
     * Stores the tag and token and prepares the room without joining; a later connect() reuses the
     * same room and token.
     */
    protected void prepareConnection(String roomTag, String roomToken) {
        this.roomTag = roomTag;
        this.roomToken = roomToken;
        createLivekitRoom();
        room.prepareConnection(this.roomToken);
    }

    protected void setHintText(int res) {
        hintView.setText(res);
    }

    protected void showControllerView() {
        controllerView.show();
    }

    public void startCallingTimeoutTimer() {
        // Fires after 60 × 1000 = 60000 ms unless the call connects or stopCallingTimeoutTimer
        // runs first.
        timeoutHandler.sendEmptyMessageDelayed(0, 60 * 1000);
    }

    public void startConnectedTimer() {
        // Marks the call as connected with state 0, hides the hint and cancels any pending
        // outgoing timeout.
        chatCall.state = 0;
        hintView.setVisibility(View.GONE);
        timeoutHandler.removeMessages(0);
        // A participant who reconnects keeps the first start time and one tick chain.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        // Pending ticks are removed before one is sent, so repeated connect events keep a single
        // chain updating once a second.
        recordHandler.removeMessages(0);
        recordHandler.sendEmptyMessage(0);
    }

    public void stopCallingTimeoutTimer() {
        timeoutHandler.removeMessages(0);
    }
}

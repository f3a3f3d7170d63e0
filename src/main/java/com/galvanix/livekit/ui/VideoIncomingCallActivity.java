/*
 * Answers an incoming video call. initComponents clears the notification, reads the room tag from
 * the intent, marks chatCall as video with role 1, binds both renderers to a VideoTrackCompat
 * helper, then rings and starts the timer. Accepting sends the accept request, and the String in a
 * successful reply is passed as the second argument of connect with that room tag. When the room
 * connects, the microphone and camera are turned on, the phone vibrates for 100 ms and the speaker
 * is turned on. Controller visibility and lifecycle are handled the same way as on the calling
 * side.
 */
package com.galvanix.livekit.ui;

import android.util.Log;
import android.view.View;

import com.galvanix.livekit.api.LivekitP2PServiceManager;
import com.galvanix.livekit.api.response.ApiResponse;
import com.galvanix.livekit.constant.P2PCallType;
import com.galvanix.livekit.entity.VideoTrackCompat;
import com.galvanix.livekit.listener.CloudImageLoadListener;
import com.galvanix.livekit.listener.HttpResponseListener;
import com.galvanix.livekit.tools.AppTools;
import com.galvanix.livekit.tools.ThreadHandler;
import com.galvanix.meeting.plugin.R;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.renderer.TextureViewRenderer;
import io.livekit.android.room.track.VideoTrack;

/**
 * 视频聊天 被叫Activity
 */
public class VideoIncomingCallActivity extends P2PRealtimeCallActivity
    implements CloudImageLoadListener, HttpResponseListener<String> {

    /**
     * This helper owns both video sinks and the edge-to-edge switch. It is released in onDestroy.
     */
    private final VideoTrackCompat videoTrackCompat = new VideoTrackCompat(this);

    @Override
    public int getContentLayout() {
        return R.layout.activity_video_incoming;
    }

    @Override
    public void initComponents() {
        try {
            super.initComponents();

            clearNotification();
            // The tag is kept for both the accept request and the connect that follows it.
            roomTag = getIntent().getStringExtra("ATTR_ROOM_TAG");
            chatCall.type = P2PCallType.VIDEO.getValue();
            chatCall.role = 1;

            TextureViewRenderer localSurfaceRenderer = findViewById(R.id.local_surface_renderer);
            TextureViewRenderer remoteSurfaceRenderer = findViewById(R.id.remote_surface_renderer);

            videoTrackCompat.setLocalSink(localSurfaceRenderer);
            videoTrackCompat.setRemoteSink(remoteSurfaceRenderer);

            ringManager.playRingtone();
            startCallingTimeoutTimer();

            // When the intent has ATTR_CALLING_ON set, the call is accepted at once with a null
            // view, skipping the decide buttons. The ringtone that just started is stopped inside
            // onAcceptCallClicked.
            if (getIntent().getBooleanExtra("ATTR_CALLING_ON", false)) {
                onAcceptCallClicked(null);
            }
        } catch (Exception e) {
            // Setup failures are logged and toasted, and the task is removed 1000 ms later.
            Log.e("LIVEKIT", "初始化失败3333", e);
            showToastView("报错了333:" + e.getMessage());
            ThreadHandler.post(() -> finishAndRemoveTask(), 1000);
        }
    }

    @Override
    protected void onVideoChanged(boolean isEnable, VideoTrack videoTrack) {
        videoTrackCompat.onVideoChanged(isEnable, videoTrack);
        // The controllers are brought back when the main track turns on, which also leaves
        // edge-to-edge.
        if (videoTrackCompat.isMainVideoTrack(videoTrack) && isEnable) {
            onShowAllController();
        }
    }

    @Override
    protected void onHideAllController() {
        // Hiding is skipped while the main video is hidden, so the screen stays out of
        // edge-to-edge.
        if (videoTrackCompat.isMainVideoHidden()) {
            return;
        }
        super.onHideAllController();
        videoTrackCompat.enableEdgeToEdge();
    }

    @Override
    protected void onShowAllController() {
        super.onShowAllController();
        videoTrackCompat.exitEdgeToEdge();
    }

    @Override
    public void onAcceptCallClicked(View view) {
        setHintText(R.string.tips_calling_connecting);
        // The ring stops and the controller appears before the request is sent, so the screen
        // shows the connecting state while the reply is pending.
        ringManager.stop();
        hideBottomDecideButton();
        showControllerView();

        // messageId is passed along with the room tag. The reply arrives in onHttpResponse, or in
        // onHttpException on failure.
        LivekitP2PServiceManager.accept(friend.id, roomTag, messageId, this);
    }

    @Override
    public void onCallGoingCanceled() {
        showToastView(R.string.hint_calling_from_cancel);
        chatCall.state = 1;
        finish();
    }

    @Override
    public void onCameraSwitchOff() {
        super.onCameraSwitchOff();
        videoTrackCompat.onCameraSwitchOff();
    }

    public void onDestroy() {
        super.onDestroy();
        videoTrackCompat.release();
        // Stopping the ring here also covers a screen that is closed without accepting.
        ringManager.stop();
    }

    @Override
    public void onHttpResponse(ApiResponse<String> response) {
        showControllerView();
        enableEdgeToEdgeMode();
        // response.data is passed as the second argument of connect, together with the tag read in
        // initComponents.
        super.connect(roomTag, response.data);
    }

    public void onHttpException(Exception e) {
        // Without the token there is no room to join: say why and close, as the ring has stopped.
        Log.e("LIVEKIT", "accept failed", e);
        showToastView(e.getMessage());
        ThreadHandler.post(() -> finishAndRemoveTask(), 1000);
    }

    @Override
    public void onRealtimeCallHangup() {
        // The ring is stopped before the base class handles the hangup.
        ringManager.stop();
        super.onRealtimeCallHangup();
    }

    public void onRejectButtonClicked(View view) {
        chatCall.state = 2;
        showToastView(R.string.tips_calling_from_reject);
        // The service is told of the rejection, using the stored messageId, before the screen
        // closes.
        LivekitP2PServiceManager.reject(friend.id, messageId);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        videoTrackCompat.onActivityResume();
    }

    @Override
    public void onRoomConnectedEvent(RoomEvent.Connected connected) {
        super.onRoomConnectedEvent(connected);
        room.setMicrophoneEnabled(true);
        room.setCameraEnabled(true);
        // A 100 ms vibration marks the moment the room is joined.
        AppTools.vibrate(this, 100);
        controllerView.switchSpeakerChanged(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        videoTrackCompat.onActivityStop();
    }
}

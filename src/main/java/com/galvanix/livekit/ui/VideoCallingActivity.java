/*
 * Places an outgoing video call and runs its screen until the call ends. initComponents marks
 * chatCall as video, hands both renderers to a VideoTrackCompat helper and starts the call with
 * this activity as the HTTP listener. A 200 reply prepares the room connection and plays ringback,
 * and the real connect waits for onCallGoingAccepted. Showing and hiding the controllers moves the
 * screen in and out of edge-to-edge through the helper, and the lifecycle callbacks are forwarded
 * to it. Cancel, reject, timeout, busy and remote hangup each close the activity.
 */
package com.galvanix.livekit.ui;

import android.util.Log;
import android.view.View;

import com.galvanix.livekit.api.LivekitP2PServiceManager;
import com.galvanix.livekit.api.response.ApiResponse;
import com.galvanix.livekit.api.response.P2PCallResponse;
import com.galvanix.livekit.app.App;
import com.galvanix.livekit.constant.P2PCallType;
import com.galvanix.livekit.entity.VideoTrackCompat;
import com.galvanix.livekit.listener.HttpResponseListener;
import com.galvanix.livekit.tools.ThreadHandler;
import com.galvanix.meeting.plugin.R;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.renderer.TextureViewRenderer;
import io.livekit.android.room.track.VideoTrack;

/**
 * 视频聊天 主叫Activity
 */
public class VideoCallingActivity extends P2PRealtimeCallActivity implements HttpResponseListener<P2PCallResponse> {

    /**
     * One helper per activity holds both video sinks and the edge-to-edge switch. onResume, onStop
     * and onCameraSwitchOff forward to it, and onDestroy releases it.
     */
    private final VideoTrackCompat videoTrackCompat = new VideoTrackCompat(this);

    @Override
    public int getContentLayout() {
        return R.layout.activity_video_calling;
    }

    @Override
    public void initComponents() {

        try {
            // The base setup runs before chatCall is written and before the call request that
            // reads friend.id.
            super.initComponents();

            chatCall.type = P2PCallType.VIDEO.getValue();

            TextureViewRenderer localSurfaceRenderer = findViewById(R.id.local_surface_renderer);
            TextureViewRenderer remoteSurfaceRenderer = findViewById(R.id.remote_surface_renderer);

            // The sinks are bound before outGoingCalling, so they are already in place when track
            // changes reach the helper through onVideoChanged.
            videoTrackCompat.setLocalSink(localSurfaceRenderer);
            videoTrackCompat.setRemoteSink(remoteSurfaceRenderer);

            outGoingCalling();
        } catch (Exception e) {
            // A failure anywhere in setup, including the base class or the call request, is logged
            // and shown. The task is then removed after a 1000 ms delay, which leaves the toast on
            // screen first.
            Log.e("LIVEKIT", "初始化失败", e);
            showToastView("报错了:" + e.getMessage());
            ThreadHandler.post(() -> finishAndRemoveTask(), 1000);
        }
    }

    public void outGoingCalling() {
        App.sendGlobalEvent("ACTION_START_CALLING");
        // The timer starts before the request. In this class only onCallGoingAccepted stops it, so
        // a failed or non-200 request leaves it running.
        startCallingTimeoutTimer();
        LivekitP2PServiceManager.call(friend.id, P2PCallType.VIDEO, this);
    }

    @Override
    protected void onVideoChanged(boolean isEnable, VideoTrack videoTrack) {
        // Every change goes to the helper first. When the main track turns on, the controllers are
        // shown, and onShowAllController also leaves edge-to-edge.
        videoTrackCompat.onVideoChanged(isEnable, videoTrack);
        if (videoTrackCompat.isMainVideoTrack(videoTrack) && isEnable) {
            onShowAllController();
        }
    }

    @Override
    protected void onHideAllController() {
        // While the main video is hidden, the controllers stay up and edge-to-edge is not entered.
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
    public void onCallCancelClicked(View view) {
        chatCall.state = 1;
        showToastView(R.string.tips_calling_cancel);
        finish();
        // Here finish runs before the service is told of the cancel.
        LivekitP2PServiceManager.cancel(friend.id);
    }

    @Override
    public void onCallGoingAccepted() {
        // Joins the room set up by prepareConnection in the 200 reply. It then stops ringback and
        // the timer and swaps the decide buttons for the controller in edge-to-edge mode.
        connect();
        ringManager.stop();

        stopCallingTimeoutTimer();
        showControllerView();
        enableEdgeToEdgeMode();
        hideBottomDecideButton();
    }

    @Override
    public void onCallGoingRejected() {
        setHintText(R.string.tips_calling_other_reject);
        showToastView(R.string.tips_calling_other_reject);
        chatCall.state = 2;
        finish();
    }

    @Override
    public void onCameraSwitchOff() {
        super.onCameraSwitchOff();
        // The base handling runs before the helper updates its own view of the local camera.
        videoTrackCompat.onCameraSwitchOff();
    }

    public void onDestroy() {
        super.onDestroy();
        // The helper is released after the base teardown.
        videoTrackCompat.release();
    }

    @Override
    public void onHttpResponse(ApiResponse<P2PCallResponse> response) {
        // A 403 is handled as a rejection and any other code but 200 only shows the server
        // message. A 200 carries response.data.
        if (response.code == 403) {
            onCallGoingRejected();
        } else if (response.code != 200) {
            showToastView(response.message);
        } else {
            // messageId is kept from the reply. Tag and token only prepare the connection here;
            // connect runs later, in onCallGoingAccepted.
            messageId = response.data.getMessageId();
            prepareConnection(response.data.getTag(), response.data.getToken());
            ringManager.playRingback();
        }
    }

    @Override
    public void onHttpException(Exception e) {
        Log.e("LIVEKIT", "call request failed", e);
        // The screen stays open after a failed request, and the timer started in outGoingCalling
        // keeps running.
        showToastView(e.getMessage());
    }

    @Override
    public void onOutGoingTimeout() {
        chatCall.state = 4;
        setHintText(R.string.hint_calling_no_response);
        // The service is told of the cancel before the activity closes.
        LivekitP2PServiceManager.cancel(friend.id);
        finish();
    }

    @Override
    public void onParticipantConnectedEvent(RoomEvent.ParticipantConnected participantConnected) {
        super.onParticipantConnectedEvent(participantConnected);

        // When the callee joins, the camera is enabled again and the speaker is switched on.
        room.setCameraEnabled(true);
        controllerView.switchSpeakerChanged(true);
    }

    @Override
    public void onRealtimeCallBusy() {
        chatCall.state = 3;
        setHintText(R.string.tips_calling_other_busy);
        finish();
    }

    @Override
    public void onRealtimeCallHangup() {
        showToastView(R.string.tips_calling_remote_hangup);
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
        // Both microphone and camera are turned on once the room reports it is connected.
        room.setMicrophoneEnabled(true);
        room.setCameraEnabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        videoTrackCompat.onActivityStop();
    }
}

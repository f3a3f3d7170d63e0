/*
 * Places an outgoing voice call. initComponents marks chatCall as voice and starts the call at
 * once. A 200 reply to the call request keeps messageId, prepares the connection and plays
 * ringback, while a 403 is handled like a rejection. Once the callee accepts, the activity
 * connects, stops the ring and the timer and shows the controller. When the room connects, only
 * the microphone is turned on and the speaker is switched off. Cancel, reject, timeout, busy and
 * remote hangup each close the activity.
 */
package com.galvanix.livekit.ui;

import android.util.Log;
import android.view.View;

import com.galvanix.livekit.api.LivekitP2PServiceManager;
import com.galvanix.livekit.api.response.ApiResponse;
import com.galvanix.livekit.api.response.P2PCallResponse;
import com.galvanix.livekit.app.App;
import com.galvanix.livekit.constant.P2PCallType;
import com.galvanix.livekit.listener.HttpResponseListener;
import com.galvanix.meeting.plugin.R;

import io.livekit.android.events.RoomEvent;

/**
 * 语音聊天 主叫Activity
 */
public class VoiceCallingActivity extends P2PRealtimeCallActivity implements HttpResponseListener<P2PCallResponse> {

    @Override
    public int getContentLayout() {
        return R.layout.activity_voice_calling;
    }

    @Override
    public void initComponents() {
        // The base setup runs before chatCall and friend.id are used.
        super.initComponents();
        chatCall.type = P2PCallType.VOICE.getValue();
        outGoingCalling();
    }

    public void outGoingCalling() {
        // The timer starts first. Only onCallGoingAccepted stops it in this class, so it keeps
        // running after a failed request.
        startCallingTimeoutTimer();
        App.sendGlobalEvent("ACTION_START_CALLING");
        LivekitP2PServiceManager.call(friend.id, P2PCallType.VOICE, this);
    }

    @Override
    public void onCallCancelClicked(View view) {
        chatCall.state = 1;
        showToastView(R.string.tips_calling_cancel);
        // Here the service is told of the cancel before the screen closes.
        LivekitP2PServiceManager.cancel(friend.id);
        finish();
    }

    @Override
    public void onCallGoingAccepted() {
        // connect uses what prepareConnection stored from the 200 reply. The rest swaps the
        // ringing view for the in-call controls.
        connect();
        setHintText(R.string.tips_calling_other_agree);
        ringManager.stop();
        stopCallingTimeoutTimer();
        showControllerView();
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
    public void onHttpResponse(ApiResponse<P2PCallResponse> response) {
        // 403 means rejected and any other code but 200 shows the server message. A 200 carries
        // response.data.
        if (response.code == 403) {
            onCallGoingRejected();
        } else if (response.code != 200) {
            showToastView(response.message);
        } else {
            messageId = response.data.getMessageId();
            // connect is deferred until onCallGoingAccepted; here the connection is only prepared.
            prepareConnection(response.data.getTag(), response.data.getToken());
            ringManager.playRingback();
        }
    }

    @Override
    public void onHttpException(Exception e) {
        Log.e("LIVEKIT", "call request failed", e);
        // Only logs and shows the error; the screen stays open and the timer keeps running.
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
    public void onRoomConnectedEvent(RoomEvent.Connected event) {
        super.onRoomConnectedEvent(event);
        room.setMicrophoneEnabled(true);
        // A voice call turns on only the microphone and leaves the speaker off.
        controllerView.switchSpeakerChanged(false);
    }
}

/*
 * Answers an incoming voice call. initComponents clears the notification, reads the room tag from
 * the intent, marks chatCall as voice with role 1, then starts the timer and the ringtone. If
 * ATTR_CALLING_ON is set, the call is accepted at once. Accepting sends the accept request, and
 * the String in the reply is passed as the second argument of connect with the stored room tag. On
 * connection the phone vibrates for 100 ms, the microphone is enabled and the speaker is off.
 */
package com.galvanix.livekit.ui;

import android.util.Log;
import android.view.View;

import com.galvanix.livekit.api.LivekitP2PServiceManager;
import com.galvanix.livekit.api.response.ApiResponse;
import com.galvanix.livekit.constant.P2PCallType;
import com.galvanix.livekit.listener.CloudImageLoadListener;
import com.galvanix.livekit.listener.HttpResponseListener;
import com.galvanix.livekit.tools.AppTools;
import com.galvanix.livekit.tools.ThreadHandler;
import com.galvanix.meeting.plugin.R;

import io.livekit.android.events.RoomEvent;

/**
 * 语音聊天 被叫Activity
 */
public class VoiceIncomingCallActivity extends P2PRealtimeCallActivity
    implements CloudImageLoadListener, HttpResponseListener<String> {

    @Override
    public int getContentLayout() {
        return R.layout.activity_voice_incoming;
    }

    @Override
    public void initComponents() {

        super.initComponents();

        clearNotification();
        // The tag read here is used both by the accept request and by the later connect.
        roomTag = getIntent().getStringExtra("ATTR_ROOM_TAG");
        chatCall.type = P2PCallType.VOICE.getValue();
        chatCall.role = 1;

        startCallingTimeoutTimer();

        ringManager.playRingtone();

        // With ATTR_CALLING_ON true, the call is accepted with a null view, and the ringtone that
        // just started is stopped again.
        if (getIntent().getBooleanExtra("ATTR_CALLING_ON", false)) {
            onAcceptCallClicked(null);
        }
    }

    @Override
    public void onAcceptCallClicked(View view) {
        setHintText(R.string.tips_calling_connecting);
        ringManager.stop();

        hideBottomDecideButton();

        showControllerView();
        // Sends the stored friend id, room tag and messageId; the reply comes back to
        // onHttpResponse or onHttpException.
        LivekitP2PServiceManager.accept(friend.id, roomTag, messageId, this);
    }

    @Override
    public void onCallGoingCanceled() {
        showToastView(R.string.hint_calling_from_cancel);
        finish();
        chatCall.state = 1;
    }

    public void onDestroy() {
        super.onDestroy();
        // Stopping the ring here also covers a screen that is closed without accepting.
        ringManager.stop();
    }

    @Override
    public void onHttpResponse(ApiResponse<String> response) {
        showControllerView();
        // response.data is passed as the second argument of connect, with the tag from the intent.
        super.connect(roomTag, response.data);
    }

    public void onHttpException(Exception e) {
        // Without the token there is no room to join: say why and close, as the ring has stopped.
        Log.e("LIVEKIT", "accept failed", e);
        showToastView(e.getMessage());
        ThreadHandler.post(this::finishAndRemoveTask, 1000L);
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
        // The service is told of the rejection before the screen closes.
        LivekitP2PServiceManager.reject(friend.id, messageId);
        finish();
    }

    @Override
    public void onRoomConnectedEvent(RoomEvent.Connected connected) {
        super.onRoomConnectedEvent(connected);
        AppTools.vibrate(this, 100);
        room.setMicrophoneEnabled(true);
        controllerView.switchSpeakerChanged(false);
    }
}

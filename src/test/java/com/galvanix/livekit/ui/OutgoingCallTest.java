/*
 * Starts one-to-one calls to Alice through the module's JavaScript entry points and follows each
 * to its end: cancelled by the user, rejected or accepted by WebRTC signals, failed by the server,
 * or timed out by advancing the main looper's clock. open() checks the screen, the /p2p/call
 * request and the start event, and records the call type that assertFinished later compares with
 * the finish event. assertFinished destroys the screen before reading that event.
 */
package com.galvanix.livekit.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.testing.PluginTestBase;
import com.galvanix.meeting.plugin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class OutgoingCallTest extends PluginTestBase {

    /**
     * Set by open and read by assertFinished, so open must run first in each test.
     */
    private String type;

    private ActivityController<? extends P2PRealtimeCallActivity> open(boolean video) {
        JSONObject alice = json("{'id':1001,'name':'Alice'}");
        if (video) module.callSingleVideo(alice); else module.callSingleVoice(alice);
        type = video ? "video" : "voice";
        Class<? extends P2PRealtimeCallActivity> cls = video ? VideoCallingActivity.class : VoiceCallingActivity.class;
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        var c = Robolectric.buildActivity(cls, started).setup();
        // roomTag appears once the /p2p/call answer, which carries the tag, has been handled.
        waitFor("call answer", () -> c.get().roomTag != null);
        JSONObject body = json(server.last("/p2p/call").body());
        assertEquals(ALICE_ID, body.getLongValue("uid"));
        assertEquals(type, body.getString("type"));
        assertEquals("Alice", ((TextView) c.get().findViewById(R.id.name)).getText().toString());
        assertNotNull(lastEvent("ACTION_START_CALLING"));
        return c;
    }

    /**
     * The finish event is read after destroy; state is compared as an int, so its boxed type does
     * not matter. The states these tests expect are cancelled 1, rejected 2 and timed out 4.
     */
    private void assertFinished(ActivityController<?> c, int state) {
        assertTrue(c.get().isFinishing());
        c.destroy();
        Event e = lastEvent("ACTION_CALL_FINISHED");
        assertEquals(state, ((Number) e.params().get("state")).intValue());
        assertEquals(ALICE_ID, e.params().get("uid"));
        assertEquals(type, e.params().get("type"));
    }

    private void signal(String action) {
        // A signal from Alice (sender 1001); 903 rejects the call and 902 accepts it.
        module.onWebrtcEventMessage(json("{'id':5,'action':'" + action + "','sender':1001,'timestamp':1}"));
        waitFor(action, () -> true);
    }

    private void timeout() {
        // Advances the main looper 61 s, running any delayed task posted for up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void voiceCallCancelled() {
        var c = open(false);
        c.get().onCallCancelClicked(null);
        waitFor("cancel", () -> server.last("/p2p/cancel") != null);
        assertEquals(ALICE_ID, json(server.last("/p2p/cancel").body()).getLongValue("uid"));
        assertFinished(c, 1);
    }

    @Test
    public void voiceCallRejected() {
        var c = open(false);
        signal("903");
        assertFinished(c, 2);
    }

    @Test
    public void videoCallAcceptedStopsTimeout() {
        var c = open(true);
        signal("902");
        // Acceptance hides the answer buttons, shows the call controls and stops the ring timeout,
        // so no cancel request is sent.
        assertEquals(View.GONE, c.get().findViewById(R.id.decide_button_group).getVisibility());
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.controller).getVisibility());
        timeout();
        assertFalse(c.get().isFinishing());
        assertNull(server.last("/p2p/cancel"));
    }

    @Test
    public void videoCallAsksForTheMicrophoneThenTheCamera() {
        var c = open(true);
        // The microphone is asked for first, with code 4581; denying it (-1) leads to the camera
        // request, with code 2768.
        assertEquals(List.of(4581, Manifest.permission.RECORD_AUDIO), request(c));
        c.get().onRequestPermissionsResult(4581, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals(List.of(2768, Manifest.permission.CAMERA), request(c));
    }

    /**
     * Reduces the last permission request to its code and its first permission.
     */
    private static List<Object> request(ActivityController<?> c) {
        var last = shadowOf(c.get()).getLastRequestedPermission();
        return List.of(last.requestCode, last.requestedPermissions[0]);
    }

    @Test
    public void videoCallErrorAnswerShowsItsMessageAndTheScreenStays() {
        // With the API pointed at a "gone/" prefix, the server answers "no such endpoint:
        // /gone/p2p/call", which the screen shows as a toast while staying open.
        AppConfig.API_SERVER_URL = server.baseUrl() + "gone/";
        module.callSingleVideo(json("{'id':1001,'name':'Alice'}"));
        var c = Robolectric.buildActivity(VideoCallingActivity.class, shadowOf(application).getNextStartedActivity()).setup();
        waitFor("toast", () -> "no such endpoint: /gone/p2p/call".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void videoCallTimeoutCancels() {
        var c = open(true);
        // With no answer signal, the timeout sends /p2p/cancel and the call ends with state 4.
        timeout();
        waitFor("cancel", () -> server.last("/p2p/cancel") != null);
        assertFinished(c, 4);
    }
}

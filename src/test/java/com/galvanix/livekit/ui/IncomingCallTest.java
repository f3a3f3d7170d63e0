/*
 * Robolectric tests of the callee side of a one-to-one call. ring posts a call as Alice to the
 * stub server and passes the returned messageId and tag to onSingleIncomingCall as a '901'
 * message. It then runs the incoming-notification service and opens the call screen from the
 * notification's third action or from its content intent. The tests check that the action path
 * accepts on its own and that opening from the notification keeps the decide buttons until a
 * reject. They also check that rejecting posts to /p2p/reject and fires ACTION_CALL_FINISHED, and
 * that accepting while the server is unreachable shows a toast and closes the screen.
 */
package com.galvanix.livekit.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.service.P2PIncomingNotificationService;
import com.galvanix.livekit.testing.PluginTestBase;
import com.galvanix.meeting.plugin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public class IncomingCallTest extends PluginTestBase {

    private JSONObject call;

    private <T extends P2PRealtimeCallActivity> ActivityController<T> ring(boolean acceptAction, Class<T> screen) throws Exception {
        // Any screen other than VideoIncomingCallActivity rings as a voice call.
        String type = screen == VideoIncomingCallActivity.class ? "video" : "voice";
        // The x-uid header of 1001 makes Alice the caller, and the body names uid 1, the test's
        // own user, as callee.
        HttpRequest post = HttpRequest.newBuilder(URI.create(server.baseUrl() + "p2p/call")).header("x-uid", "1001")
                .POST(HttpRequest.BodyPublishers.ofString("{\"uid\":1,\"type\":\"" + type + "\"}")).build();
        // The response's data object is kept so the accept and reject bodies can be checked
        // against its messageId and tag.
        call = json(HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).body()).getJSONObject("data");
        module.onSingleIncomingCall(json("{'id':" + call.getLong("messageId") + ",'action':'901','content':'" + type + "','extra':'"
                + call.getString("tag") + "','sender':1001,'timestamp':1}"));
        Notification n = shadowOf(Robolectric.buildService(P2PIncomingNotificationService.class,
                shadowOf(application).getNextStartedService()).create().startCommand(0, 1).get()).getLastForegroundNotification();
        // With acceptAction the notification's third action is used, otherwise the intent of
        // tapping the notification.
        PendingIntent pi = acceptAction ? n.actions[2].actionIntent : n.contentIntent;
        // The intent saved in the PendingIntent starts the screen as a tap on the notification
        // would.
        return Robolectric.buildActivity(screen, shadowOf(pi).getSavedIntent()).setup();
    }

    private int decideVisibility(ActivityController<?> c) {
        // With an always-true condition, waitFor drains the main looper exactly once.
        waitFor("idle", () -> true);
        return c.get().findViewById(R.id.decide_button_group).getVisibility();
    }

    @Test
    public void acceptActionAcceptsByItself() throws Exception {
        var c = ring(true, VoiceIncomingCallActivity.class);
        // roomToken is set only after the accept answer arrives on OkHttp's threads and is posted
        // to the main thread.
        waitFor("token", () -> c.get().roomToken != null);
        JSONObject body = json(server.last("/p2p/accept").body());
        assertEquals(ALICE_ID, body.getLongValue("uid"));
        assertEquals(call.getString("tag"), body.getString("tag"));
        assertEquals(call.getLong("messageId"), body.getLong("messageId"));
        assertEquals(View.GONE, decideVisibility(c));
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.controller).getVisibility());
    }

    @Test
    public void openedFromNotificationThenRejected() throws Exception {
        var c = ring(false, VoiceIncomingCallActivity.class);
        assertEquals(View.VISIBLE, decideVisibility(c));
        // Opening from the notification alone posts no accept.
        assertNull(server.last("/p2p/accept"));
        c.get().onRejectButtonClicked(null);
        waitFor("reject", () -> server.last("/p2p/reject") != null);
        JSONObject body = json(server.last("/p2p/reject").body());
        assertEquals(ALICE_ID, body.getLongValue("uid"));
        assertEquals(call.getLong("messageId"), body.getLong("messageId"));
        assertTrue(c.get().isFinishing());
        c.destroy();
        Event e = lastEvent("ACTION_CALL_FINISHED");
        // After the screen is destroyed, the finished event must report state 2 and role 1.
        assertEquals(2, ((Number) e.params().get("state")).intValue());
        assertEquals(1, ((Number) e.params().get("role")).intValue());
    }

    /** The server can't be reached when the callee accepts: the screen says so and closes. */
    private void acceptFailsWithoutTheServer(Class<? extends P2PRealtimeCallActivity> screen) throws Exception {
        var c = ring(false, screen);
        // The API is pointed at loopback port 1, where the test expects no listener, after the
        // call has already rung.
        AppConfig.API_SERVER_URL = "http://127.0.0.1:1/";
        c.get().onAcceptCallClicked(null);
        // The toast carries the connection error's message text.
        waitFor("toast", () -> ShadowToast.showedToast("Failed to connect to /127.0.0.1:1"));
        // One second of main-looper time is run before the close is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("close", c.get()::isFinishing);
    }

    @Test
    public void voiceAcceptFailsWithoutTheServer() throws Exception {
        acceptFailsWithoutTheServer(VoiceIncomingCallActivity.class);
    }

    @Test
    public void videoAcceptFailsWithoutTheServer() throws Exception {
        acceptFailsWithoutTheServer(VideoIncomingCallActivity.class);
    }
}

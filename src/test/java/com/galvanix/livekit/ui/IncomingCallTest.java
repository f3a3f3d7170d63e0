package com.galvanix.livekit.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.galvanix.livekit.service.P2PIncomingNotificationService;
import com.galvanix.livekit.testing.PluginTestBase;
import com.galvanix.meeting.plugin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class IncomingCallTest extends PluginTestBase {

    private JSONObject call;

    private ActivityController<VoiceIncomingCallActivity> ring(boolean acceptAction) throws Exception {
        HttpRequest post = HttpRequest.newBuilder(URI.create(server.baseUrl() + "p2p/call")).header("x-uid", "1001")
                .POST(HttpRequest.BodyPublishers.ofString("{\"uid\":1,\"type\":\"voice\"}")).build();
        call = json(HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).body()).getJSONObject("data");
        module.onSingleIncomingCall(json("{'id':" + call.getLong("messageId") + ",'action':'901','content':'voice','extra':'"
                + call.getString("tag") + "','sender':1001,'timestamp':1}"));
        Notification n = shadowOf(Robolectric.buildService(P2PIncomingNotificationService.class,
                shadowOf(application).getNextStartedService()).create().startCommand(0, 1).get()).getLastForegroundNotification();
        PendingIntent pi = acceptAction ? n.actions[2].actionIntent : n.contentIntent;
        return Robolectric.buildActivity(VoiceIncomingCallActivity.class, shadowOf(pi).getSavedIntent()).setup();
    }

    private int decideVisibility(ActivityController<?> c) {
        waitFor("idle", () -> true);
        return c.get().findViewById(R.id.decide_button_group).getVisibility();
    }

    @Test
    public void acceptActionAcceptsByItself() throws Exception {
        var c = ring(true);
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
        var c = ring(false);
        assertEquals(View.VISIBLE, decideVisibility(c));
        assertNull(server.last("/p2p/accept"));
        c.get().onRejectButtonClicked(null);
        waitFor("reject", () -> server.last("/p2p/reject") != null);
        JSONObject body = json(server.last("/p2p/reject").body());
        assertEquals(ALICE_ID, body.getLongValue("uid"));
        assertEquals(call.getLong("messageId"), body.getLong("messageId"));
        assertTrue(c.get().isFinishing());
        c.destroy();
        Event e = lastEvent("ACTION_CALL_FINISHED");
        assertEquals(2, ((Number) e.params().get("state")).intValue());
        assertEquals(1, ((Number) e.params().get("role")).intValue());
    }
}

/*
 * Robolectric tests of how the plugin module turns received messages into started services,
 * foreground notifications, API calls to the stub server and ACTION_CALL_FINISHED events. msg
 * builds a message JSON with a fixed timestamp. started takes the next started service intent and
 * checks its class. startService creates and starts a P2PIncomingNotificationService and drains
 * the main looper. shown reads a service's last foreground notification, and finished reads the
 * last call-finished event's params, or null when there is none.
 */
package com.galvanix.livekit.message.receive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.galvanix.livekit.app.App;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.app.Global;
import com.galvanix.livekit.cim.CIMEventObserver;
import com.galvanix.livekit.cim.CIMObserverManager;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.entity.LivekitRoom;
import com.galvanix.livekit.listener.CloudImageLoadListener;
import com.galvanix.livekit.service.P2PIncomingNotificationService;
import com.galvanix.livekit.service.RoomIncomingNotificationService;
import com.galvanix.livekit.testing.PluginTestBase;
import com.galvanix.livekit.tools.CloudImageLoaderFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MessagePipelineHandlerTest extends PluginTestBase {

    private static JSONObject msg(String action, long sender, String content, String extra, long id) {
        return new JSONObject().fluentPut("id", id).fluentPut("action", action).fluentPut("sender", sender)
                .fluentPut("content", content).fluentPut("extra", extra).fluentPut("timestamp", 1L);
    }

    private Intent started(Class<?> cls) {
        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Service startService(Intent intent) {
        // Always builds P2PIncomingNotificationService whatever the intent names; the meeting test
        // builds its own service directly.
        Service service = Robolectric.buildService(P2PIncomingNotificationService.class, intent).create().startCommand(0, 1).get();
        // Drains posted work so whatever the start posted runs before the assertions.
        ShadowLooper.idleMainLooper();
        return service;
    }

    private static Notification shown(Service service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    private Map<String, Object> finished() {
        Event event = lastEvent("ACTION_CALL_FINISHED");
        return event == null ? null : event.params();
    }

    @Test
    public void incomingVoiceCallRingsAndTurnsMissedWhenTheCallerCancels() throws Exception {
        // Kept open until the end of the test and then closed, after which the pending avatar load
        // can answer.
        ServerSocket avatars = slowAvatars();
        module.onSingleIncomingCall(msg("901", ALICE_ID, "voice", "room-1", 77));
        Intent intent = started(P2PIncomingNotificationService.class);
        // A normal incoming call starts the service with no action; the busy case sets one.
        assertNull(intent.getAction());
        assertEquals("voice", intent.getStringExtra("ATTR_TYPE"));
        assertEquals("room-1", intent.getStringExtra("ATTR_ROOM_TAG"));
        assertEquals(77L, intent.getLongExtra("ATTR_MESSAGE_ID", 0));
        Friend friend = (Friend) intent.getSerializableExtra(Friend.class.getName());
        assertEquals(ALICE_ID, friend.id);
        assertEquals("Alice", friend.name);

        Service service = startService(intent);
        Notification ringing = shown(service);
        assertEquals("Alice", ringing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Invites you to a voice call", ringing.extras.getString(Notification.EXTRA_TEXT));
        // The ringing notification is also posted under the caller's uid as its id.
        assertSame(ringing, shadowOf(application.getSystemService(android.app.NotificationManager.class)).getNotification((int) ALICE_ID));
        // Ringing sets the incoming-call state to 1; the cancel later resets it to 0.
        assertEquals(1, Global.getIncomingCallState(application));

        // The same message from BOB_ID, who is not the ringing caller, changes nothing: no
        // finished event, and the text still invites.
        module.onWebrtcEventMessage(msg("906", BOB_ID, "", null, 78));
        ShadowLooper.idleMainLooper();
        assertNull(finished());
        assertEquals("Invites you to a voice call", shown(service).extras.getString(Notification.EXTRA_TEXT));

        // The caller cancels while the ringing avatar still loads: its late answer (seen after a
        // second load of the same address) must not bring the ringing notification back.
        List<Object> lateAvatar = new ArrayList<>();
        // A second load of the same address; its callback marks the point by which the first load
        // has also answered.
        CloudImageLoaderFactory.get().downloadOnly(application, App.getLogo(ALICE_ID), new CloudImageLoadListener() {
            public void onImageLoadFailure(Object key) {
                lateAvatar.add(key);
            }

            public void onImageLoadSucceed(Object key, Bitmap image) {
                lateAvatar.add(key);
            }
        });
        // Changes the logo pattern while the earlier loads are still pending.
        AppConfig.USER_LOGO_URI = "http://127.0.0.1:9/logo/{uid}.png";
        // The same message from ALICE_ID, the ringing caller, turns the notification into a missed
        // call.
        module.onWebrtcEventMessage(msg("906", ALICE_ID, "", null, 79));
        ShadowLooper.idleMainLooper();
        assertEquals("Missed voice call", shown(service).extras.getString(Notification.EXTRA_TEXT));
        avatars.close();
        waitFor("the ringing avatar's late answer", () -> !lateAvatar.isEmpty());
        assertEquals("Missed voice call", shown(service).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, Global.getIncomingCallState(application));
        // The finished event for this cancelled call has duration 0, with role and state 1.
        assertEquals(Map.of("type", "voice", "duration", 0L, "role", (byte) 1, "state", (byte) 1, "uid", ALICE_ID), finished());
    }

    @Test
    public void incomingCallDuringACallIsAnsweredBusy() throws Exception {
        // Places a real call from uid 1001 to uid 1 through the stub server, so a live tag and
        // messageId exist for the busy answer.
        Request place = new Request.Builder().url(server.baseUrl() + "p2p/call").header("x-uid", "1001")
                .post(RequestBody.create("{\"uid\":1,\"type\":\"voice\"}", MediaType.get("application/json"))).build();
        JSONObject call;
        try (Response response = new OkHttpClient().newCall(place).execute()) {
            call = JSONObject.parseObject(response.body().string()).getJSONObject("data");
        }
        // Marks an incoming call as already in progress, so the next call is routed as busy.
        Global.setIncomingCallState(application, 1);

        module.onSingleIncomingCall(msg("901", ALICE_ID, "voice", call.getString("tag"), call.getLongValue("messageId")));
        Intent intent = started(P2PIncomingNotificationService.class);
        assertEquals("com.galvanix.meeting.plugin.ACTION_CALL_INCOMING_BUSY", intent.getAction());
        Service service = startService(intent);

        waitFor("busy", () -> server.last("/p2p/busy") != null);
        JSONObject busy = JSONObject.parseObject(server.last("/p2p/busy").body());
        assertEquals(ALICE_ID, busy.getLongValue("uid"));
        assertEquals(call.getLongValue("messageId"), busy.getLongValue("messageId"));
        // The busy answer is sent as the current user, uid 1.
        assertEquals("1", server.last("/p2p/busy").headers().get("x-uid"));
        // The busy case ends with state 3 in the finished event, and the notification shows a
        // missed call.
        assertEquals((byte) 3, finished().get("state"));
        assertEquals("Missed voice call", shown(service).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void meetingInvitationStartsTheMeetingRing() {
        // Written with single quotes, which are replaced by double quotes before sending.
        String room = "{'tag':'m-1','uid':1001,'name':'Alice','title':'Weekly','member':{'1':'Me','1001':'Alice'}}";
        module.onReceiveMeetingRing(msg("601", ALICE_ID, room.replace('\'', '"'), null, 80));
        Intent intent = started(RoomIncomingNotificationService.class);
        assertEquals("Alice", ((Friend) intent.getSerializableExtra(Friend.class.getName())).name);
        LivekitRoom parsed = (LivekitRoom) intent.getSerializableExtra(LivekitRoom.class.getName());
        assertEquals("m-1", parsed.getTag());
        assertEquals("Weekly", parsed.getTitle());
        // Member keys come back as Long uids.
        assertEquals(Map.of(1L, "Me", 1001L, "Alice"), parsed.getMember());

        Service service = Robolectric.buildService(RoomIncomingNotificationService.class, intent).create().startCommand(0, 1).get();
        assertEquals("Alice", shown(service).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Invites you to a meeting", shown(service).extras.getString(Notification.EXTRA_TEXT));

        // A group member who is not a contact rings under the member's name.
        module.setupGroupMemberList(JSONObject.parseObject("{'members':[{'id':5102,'name':'Hana'}]}"));
        module.onReceiveMeetingRing(msg("601", 5102, room.replace('\'', '"'), null, 81));
        // started takes the intent this second ring produced.
        service = Robolectric.buildService(RoomIncomingNotificationService.class, started(RoomIncomingNotificationService.class)).create().startCommand(0, 1).get();
        assertEquals("Hana", shown(service).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void observersGetEachMessageOnceEvenWhenOneUnregisters() {
        List<String> got = new ArrayList<>();
        CIMEventObserver leaving = new CIMEventObserver() {
            public void onMessageReceived(android.os.Bundle b, com.galvanix.livekit.entity.Message m) {
                got.add("leaving");
                CIMObserverManager.unregister(this);
            }
        };
        // twice is registered twice, yet each action appears once, so a duplicate registration
        // does not double delivery; leaving unregisters itself during its first delivery and gets
        // nothing more.
        CIMEventObserver twice = (b, m) -> got.add(m.action);
        CIMObserverManager.register(leaving);
        CIMObserverManager.register(twice);
        CIMObserverManager.register(twice);
        // The main looper is drained after each message so its delivery has run before the next
        // one.
        module.onWebrtcEventMessage(msg("932", ALICE_ID, "", null, 81));
        ShadowLooper.idleMainLooper();
        module.onWebrtcEventMessage(msg("905", ALICE_ID, "", null, 82));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("leaving", "932", "905"), got);
    }
}

/*
 * Drives the meeting screens end to end: JavaScript entry points on the module start activities
 * and services, Robolectric builds them from the intents they started, and the requests they send
 * to the test server are read back and checked. host() is the shared setup: it creates a meeting
 * with Alice picked, opens the host screen and connects it. body() waits for every API call to be
 * answered before reading a recorded request. The helpers that take the next started activity
 * consume it, so they must be called in the order the screens start.
 */
package com.galvanix.livekit.ui;

import static com.galvanix.livekit.testing.RoomEvents.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.entity.LivekitRoom;
import com.galvanix.livekit.service.RoomIncomingNotificationService;
import com.galvanix.livekit.service.RoomLivingNotificationService;
import com.galvanix.livekit.testing.PluginTestBase;
import com.galvanix.livekit.tools.VideoLivingManager;
import com.galvanix.livekit.widget.FloatWindowView;
import com.galvanix.livekit.widget.RoomMemberGridView;
import com.galvanix.meeting.plugin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.Room;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class MeetingScreensTest extends PluginTestBase {

    /**
     * Fails at once if the intent targets another activity, then creates, starts and resumes cls
     * with it.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Takes the application's next started activity, which removes it from the queue, so a second
     * call sees the one after it.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        return open(cls, shadowOf(application).getNextStartedActivity());
    }

    /**
     * Only rows currently attached to the RecyclerView are searched; each matching check box is
     * clicked once, which toggles it, so ticking the same id twice leaves it unticked.
     */
    private static void tick(FriendSelectorActivity picker, long id) {
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.checkBox);
            if (box != null && ((Friend) box.getTag()).id == id) {
                box.performClick();
            }
        }
    }

    /**
     * Sets the local identity to uid 1, name "Me", before firing Connected, so handlers that read
     * the local participant see it.
     */
    private static void connect(LivekitMeetingCallerActivity screen) {
        setLocalIdentity(screen.room.getRoom(), "1", "Me");
        screen.room.onRoomEvent(new RoomEvent.Connected(screen.room.getRoom()));
    }

    /**
     * A joining participant is named Bob and a leaving one has an empty name; idling afterwards
     * applies the posted UI changes before the caller asserts.
     */
    private static void event(LivekitMeetingCallerActivity screen, boolean joined, String uid) {
        Room room = screen.room.getRoom();
        screen.room.onRoomEvent(joined ? new RoomEvent.ParticipantConnected(room, remoteParticipant(room, uid, "Bob"))
                : new RoomEvent.ParticipantDisconnected(room, remoteParticipant(room, uid, "")));
        ShadowLooper.idleMainLooper();
    }

    /** The body of the last request on path, once every request sent has been answered. */
    private JSONObject body(String path) {
        // The plug-in's HTTP client is a static field read by reflection; once its dispatcher has
        // no running calls, every request has been answered, and the server records a request
        // before it answers.
        OkHttpClient client = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                getClass().getClassLoader(), "com.galvanix.livekit.api.ApiClient"), "CLIENT");
        waitFor("answers", () -> client.dispatcher().runningCallsCount() == 0);
        // Parses the body of the most recent request recorded on path; a missing request fails
        // with an exception, since last returns null.
        return JSON.parseObject(server.last(path).body());
    }

    /** JavaScript creates a meeting with Alice picked; the host's screen is connected. */
    private ActivityController<LivekitMeetingCallerActivity> host() {
        // Alice is preselected, so the create button is clicked without ticking anyone.
        module.onCreateMeeting(json("{'selectedIds':[" + ALICE_ID + "]}"));
        open(CreateFastMeetingActivity.class).get().button.performClick();
        ActivityController<LivekitMeetingCallerActivity> controller = open(LivekitMeetingCallerActivity.class);
        // The tag appears once the /meeting/create answer has been handled.
        waitFor("tag", () -> controller.get().localRoom.getTag() != null);
        connect(controller.get());
        return controller;
    }

    /**
     * Counts grid entries through the adapter, including rows not laid out.
     */
    private static int tiles(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.gridView)).getAdapter().getItemCount();
    }

    @Test
    public void createMeetingCreatesTheRoomAndRingsTheInviteesOnce() {
        module.onCreateMeeting(new JSONObject());
        CreateFastMeetingActivity picker = open(CreateFastMeetingActivity.class).get();
        // Ticking Alice twice leaves nobody picked; the button is disabled, yet a forced click
        // still shows the minimum-members toast and keeps the picker open.
        tick(picker, ALICE_ID);
        tick(picker, ALICE_ID);
        assertFalse(picker.button.isEnabled());
        picker.button.performClick();
        assertEquals(picker.getString(R.string.tips_call_room_member_min, 1), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // With Alice and Bob ticked, the picker finishes and the host screen starts.
        tick(picker, ALICE_ID);
        tick(picker, BOB_ID);
        picker.button.performClick();
        assertTrue(picker.isFinishing());
        LivekitMeetingCallerActivity screen = open(LivekitMeetingCallerActivity.class).get();
        waitFor("tag", () -> screen.localRoom.getTag() != null);
        assertEquals("Me", body("/meeting/create").getString("name"));
        // The create request alone sends no ring; ringing waits for the room to connect.
        assertNull(server.last("/meeting/ring"));
        // Connected twice, yet exactly one ring request is sent, counted over every recorded
        // request below.
        connect(screen);
        connect(screen);
        // The ring lists both invitees by id with their names, under the tag from the create
        // answer.
        JSONObject ring = body("/meeting/ring");
        assertEquals(screen.localRoom.getTag(), ring.getString("roomTag"));
        assertEquals("Alice", ring.getJSONObject("member").getString("1001"));
        assertEquals("Bob", ring.getJSONObject("member").getString("1002"));
        assertEquals(1, server.requests().stream().filter(r -> r.path().equals("/meeting/ring")).count());
    }

    @Test
    public void joiningByTagAsksForATokenAndDoesNotRing() throws Exception {
        // Alice (x-uid 1001) creates the meeting directly on the server, so the local user, uid 1,
        // joins a meeting hosted by someone else.
        String created = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "meeting/create")
                .header("x-uid", "1001").post(RequestBody.create("{\"name\":\"Alice\"}",
                        MediaType.get("application/json"))).build()).execute().body().string();
        String tag = json(created).getString("data");
        module.onJoinMeeting(json("{'tag':'" + tag + "','uid':1001,'name':'Alice','member':{'1001':'Alice'}}"));
        LivekitMeetingCalleeActivity screen = open(LivekitMeetingCalleeActivity.class).get();
        // The callee screen asks for a token by tag, sent as uid 1.
        assertEquals(tag, body("/meeting/token").getString("tag"));
        assertEquals("1", server.last("/meeting/token").headers().get("x-uid"));
        // The progress view is hidden once the token answer has been handled.
        waitFor("token", () -> screen.findViewById(R.id.connect_progress).getVisibility() == View.GONE);
        connect(screen);
        // Waits for any further token request to be answered before checking that joining never
        // rings.
        body("/meeting/token");
        assertNull(server.last("/meeting/ring"));

        // A member who is not the host gets no dialog on tapping another tile, and the back dialog
        // hides the finish-meeting option.
        screen.findViewById(R.id.gridView).findViewWithTag("1001").performClick();
        assertNull(ShadowDialog.getLatestDialog());
        screen.onBackPressed();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.finish_meeting).getVisibility());
    }

    @Test
    public void anInvitationOpensTheInvitationScreenToJoinOrReject() {
        // Action 601 carries the meeting, as a JSON string in content, and starts the
        // incoming-call notification service.
        module.onReceiveMeetingRing(json("{'id':1,'action':'601','sender':1001,'timestamp':0}").fluentPut("content",
                json("{'tag':'T1','uid':1001,'name':'Alice','member':{'1001':'Alice','1':'Me'}}").toJSONString()));
        RoomIncomingNotificationService service = Robolectric.buildService(RoomIncomingNotificationService.class,
                shadowOf(application).getNextStartedService()).create().startCommand(0, 1).get();
        // The foreground notification's content intent is reused below to open the invitation
        // screen twice.
        Intent content = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();

        MeetingIncomingActivity invitation = open(MeetingIncomingActivity.class, content).get();
        invitation.findViewById(R.id.join_button).performClick();
        assertTrue(invitation.isFinishing());
        // Joining finishes the invitation and starts the callee screen with the LivekitRoom for
        // tag T1 as an extra.
        Intent join = shadowOf(application).getNextStartedActivity();
        assertEquals(LivekitMeetingCalleeActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("T1", ((LivekitRoom) join.getSerializableExtra(LivekitRoom.class.getName())).getTag());

        // A second invitation screen is rejected instead, and the reject request carries tag T1.
        invitation = open(MeetingIncomingActivity.class, content).get();
        invitation.findViewById(R.id.reject_button).performClick();
        assertTrue(invitation.isFinishing());
        assertEquals("T1", body("/meeting/reject").getString("tag"));
    }

    @Test
    public void hostInvitesRemovesAndFinishes() {
        ActivityController<LivekitMeetingCallerActivity> controller = host();
        LivekitMeetingCallerActivity screen = controller.get();
        String tag = screen.localRoom.getTag();
        // Two tiles: the host and the preselected Alice.
        assertEquals(2, tiles(screen));

        screen.findViewById(R.id.menu_invite).performClick();
        // The invite picker is started for a result, so its intent is peeked rather than taken.
        MeetingInviteMemberActivity picker = open(MeetingInviteMemberActivity.class,
                shadowOf(screen).peekNextStartedActivityForResult().intent).get();
        tick(picker, BOB_ID);
        picker.button.performClick();
        // Robolectric does not deliver activity results on its own, so the picker's result code
        // and intent are handed back to the host screen here.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Only the newly picked Bob is in the invite, and his tile is added at once.
        JSONObject invite = body("/meeting/invite");
        assertEquals(tag, invite.getString("roomTag"));
        assertEquals(Map.of("1002", "Bob"), invite.getJSONObject("member").getInnerMap());
        assertEquals(3, tiles(screen));

        View grid = screen.findViewById(R.id.gridView);
        // Tapping one's own tile shows no dialog; tapping Alice's asks for confirmation, and the
        // positive button sends her removal.
        grid.findViewWithTag("1").performClick();
        assertNull(ShadowDialog.getLatestDialog());
        grid.findViewWithTag("1001").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject remove = body("/meeting/remove");
        assertEquals(tag, remove.getString("tag"));
        assertEquals(ALICE_ID, remove.getLongValue("uid"));
        // Removing Alice drops her tile without waiting for a room event.
        assertEquals(2, tiles(screen));

        // Bob joins, so he is among the members reported when the meeting ends.
        event(screen, true, "1002");
        screen.onBackPressed();
        // The host's back dialog offers finish-meeting; clicking it closes the screen and sends
        // /meeting/finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.finish_meeting).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(tag, body("/meeting/finish").getString("tag"));
        // ACTION_MEETING_FINISHED is read after destroy; its members hold only Bob, since Alice
        // was removed.
        controller.destroy();
        Map<String, Object> params = lastEvent("ACTION_MEETING_FINISHED").params();
        assertEquals(tag, params.get("tag"));
        assertEquals(SELF_ID, params.get("uid"));
        assertEquals("Me", params.get("name"));
        assertTrue((Long) params.get("duration") >= 0);
        assertEquals(Map.of(BOB_ID, "Bob"), params.get("members"));
    }

    @Test
    public void minimisingShowsTheMeetingOutsideTheScreen() throws Exception {
        ActivityController<LivekitMeetingCallerActivity> controller = host();
        // slowAvatars delays avatar loading; the loop drains the stopped-service records, so the
        // check at the end sees only the stop that the resume causes.
        slowAvatars();
        while (shadowOf(application).getNextStoppedService() != null) ;
        // Navigating up minimises the meeting and starts the living service, whose intent names
        // the screen to return to.
        assertTrue(controller.get().onSupportNavigateUp());
        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(LivekitMeetingCallerActivity.class, intent.getSerializableExtra("ATTR_TARGET_CLASS"));
        // With overlays allowed, the service shows its floating window, which shows the member
        // count 2.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<RoomLivingNotificationService> living = Robolectric.buildService(
                RoomLivingNotificationService.class, intent).create().startCommand(0, 1);
        RoomLivingNotificationService service = living.get();
        View window = ReflectionHelpers.getField(service, "floatWindowView");
        assertEquals(application.getString(R.string.label_meeting_member_count, 2),
                ((TextView) window.findViewById(R.id.count)).getText().toString());
        // In the foreground at once, while the host's avatar still loads.
        assertEquals(LivekitMeetingCallerActivity.class.getName(), shadowOf(shadowOf(service)
                .getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        // A second start command still leaves exactly one floating window in the window manager.
        living.startCommand(0, 2);
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(application.getSystemService(WindowManager.class)))
                .getViews().stream().filter(v -> v instanceof FloatWindowView).count());

        // Bringing the screen back to the foreground stops the living service.
        controller.pause().resume();
        assertEquals(RoomLivingNotificationService.class.getName(),
                shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void fullScreenVideoClosesWhenItsMemberQuits() {
        LivekitMeetingCallerActivity screen = host().get();
        // Opening full-screen video for Alice from the activity starts the video screen; Alice
        // leaving closes it, Bob leaving does not.
        VideoLivingManager.open(screen, "1001", videoTrack("cam"), screen.findViewById(R.id.gridView));
        MeetingVideoLivingActivity video = open(MeetingVideoLivingActivity.class).get();
        event(screen, false, "1002");
        assertFalse(video.isFinishing());
        event(screen, false, "1001");
        assertTrue(video.isFinishing());

        // From the application context the start carries FLAG_ACTIVITY_NEW_TASK, which Android
        // requires for starts made outside an activity.
        VideoLivingManager.open(application, "1001", videoTrack("cam"), null);
        assertNotEquals(0, shadowOf(application).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void grantingTheFirstRequestTurnsOnTheMicrophoneTheMeetingAsksFor() {
        LivekitMeetingCallerActivity screen = host().get();
        // The meeting asks for camera and microphone under request code 7586; granting both turns
        // only the microphone on, as read by reflection from the room wrapper.
        assertEquals(7586, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(7586, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, new int[]{0, 0});
        assertTrue(ReflectionHelpers.<Boolean>getField(screen.room, "microphoneEnabled"));
        assertFalse(ReflectionHelpers.<Boolean>getField(screen.room, "cameraEnabled"));
    }

    @Test
    public void gridKeepsRoomForTheHeaderWhenScrolledToTheEnd() {
        RoomMemberGridView grid = host().get().findViewById(R.id.gridView);
        Map<Long, String> members = new HashMap<>();
        // Twelve extra members, ids 2000 to 2011, make the grid long enough to scroll.
        for (long id = 2000; id < 2012; id++) {
            members.put(id, "M" + id);
        }
        grid.addMember(members);
        ShadowLooper.idleMainLooper();
        // Top padding stays non-zero both before and after scrolling to the last item.
        assertNotEquals(0, grid.getPaddingTop());
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper();
        assertNotEquals(0, grid.getPaddingTop());
    }
}

/*
 * Drives a joined meeting screen by feeding LiveKit room events straight into the activity's room
 * wrapper, then checks the member grid, toolbar subtitle, chat list and closing behaviour. join()
 * creates a real meeting on the test server as Alice (uid 1001), hands its tag to the JavaScript
 * join entry point and builds the callee screen that entry point starts. The tests then set
 * identities and participants by hand before each event.
 */
package com.galvanix.livekit.ui;

import static com.galvanix.livekit.testing.RoomEvents.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.testing.PluginTestBase;
import com.galvanix.meeting.plugin.R;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.Room;
import io.livekit.android.room.participant.RemoteParticipant;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class LivekitMeetingRoomTest extends PluginTestBase {

    /** Alice creates the meeting on the server, inviting Bob; JavaScript then joins it. */
    private LivekitMeetingCallerActivity join() throws Exception {
        // The create request carries x-uid 1001, so the server makes Alice the meeting's host and
        // returns the new tag in data.
        String answer = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "meeting/create")
                .header("x-uid", "1001").post(RequestBody.create("{\"name\":\"Alice\",\"title\":\"Standup\"}",
                        MediaType.get("application/json"))).build()).execute().body().string();
        // The member map lists only Bob (1002); his tile still appears on Connected although he
        // never joins the room.
        module.onJoinMeeting(json("{'tag':'" + json(answer).getString("data")
                + "','uid':1001,'name':'Alice','title':'Standup','member':{'1002':'Bob'}}"));
        // The callee activity is returned under the caller type, so the tests reach room, toolbar
        // and views through the members the two share.
        return Robolectric.buildActivity(LivekitMeetingCalleeActivity.class, shadowOf(application).getNextStartedActivity()).setup().get();
    }

    /**
     * Idles the main looper first so posted grid updates are applied, then finds a tile by its uid
     * tag; null means there is no tile.
     */
    private static View tile(LivekitMeetingCallerActivity a, String uid) {
        ShadowLooper.idleMainLooper();
        return a.findViewById(R.id.gridView).findViewWithTag(uid);
    }

    @Test
    public void roomEventsFillGridSubtitleAndChat() throws Exception {
        LivekitMeetingCallerActivity a = join();
        waitFor("connect failure toast", () -> ShadowToast.showedToast("Failed to connect to /127.0.0.1:9"));
        Room room = a.room.getRoom();
        setLocalIdentity(room, "1", "Me");
        RemoteParticipant alice = remoteParticipant(room, "1001", "Alice");
        setRemoteParticipants(room, alice);
        // Before Connected the grid has no tile for Alice, even though she is already listed as a
        // remote participant.
        assertNull(tile(a, "1001"));
        a.room.onRoomEvent(new RoomEvent.Connected(room));
        assertNotNull(tile(a, "1"));
        assertNotNull(tile(a, "1001"));
        assertNotNull(tile(a, "1002"));
        // Three tiles, but the subtitle counts 2: Bob, only invited, is not counted, and once
        // Alice leaves it reads 1.
        assertEquals("2 members", a.toolbar.getSubtitle().toString());

        // A message whose fromUid is the local uid 1 is not listed, so the chat ends up with one
        // entry, Alice's "hi".
        a.room.onRoomEvent(data(room, "{'action':'MESSAGE','content':'mine','format':'text','fromUid':1}", alice));
        a.room.onRoomEvent(data(room, "{'action':'MESSAGE','content':'hi','format':'text','fromUid':1001}", alice));
        a.findViewById(R.id.menu_chat).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = a.findViewById(R.id.message_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("hi", ((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().toString());
        assertEquals("Alice", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        ((TextView) a.findViewById(R.id.message_input)).setText("hello");
        // Sending adds the entry at once (count 2 before idling), but its row shows the name only
        // after the looper runs.
        a.findViewById(R.id.message_send).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        ShadowLooper.idleMainLooper();
        assertEquals("Me", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());

        // The participant list is emptied first, so the room no longer lists Alice when the
        // disconnect event is handled.
        setRemoteParticipants(room);
        a.room.onRoomEvent(new RoomEvent.ParticipantDisconnected(room, alice));
        assertNull(tile(a, "1001"));
        assertEquals("1 members", a.toolbar.getSubtitle().toString());
    }

    @Test
    public void removeAndFinishCloseTheScreen() throws Exception {
        // Each action gets a fresh meeting and screen; both toasts are checked after the loop,
        // since ShadowToast keeps every toast shown.
        for (String action : new String[]{"REMOVE", "FINISH"}) {
            LivekitMeetingCallerActivity a = join();
            Room room = a.room.getRoom();
            a.room.onRoomEvent(data(room, "{'action':'" + action + "','fromUid':1001}", remoteParticipant(room, "1001", "Alice")));
            assertTrue(action, a.isFinishing());
        }
        assertTrue(ShadowToast.showedToast(application.getString(R.string.tips_meeting_kick_out)));
        assertTrue(ShadowToast.showedToast(application.getString(R.string.tips_meeting_finished)));
    }
}

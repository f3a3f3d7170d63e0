/*
 * Checks where the local and remote camera tracks are drawn in an accepted video call: room events
 * are fed to the activity's room wrapper, and the renderers attached to each track are read from
 * the underlying WebRTC track. The local track fills the main view alone; the remote one takes the
 * main view when subscribed and pushes the local one into the small view; unsubscribing reverses
 * this.
 */
package com.galvanix.livekit.ui;

import static com.galvanix.livekit.testing.RoomEvents.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.galvanix.livekit.entity.VideoTrackCompat;
import com.galvanix.livekit.testing.PluginTestBase;
import com.galvanix.meeting.plugin.R;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.Room;
import io.livekit.android.room.participant.RemoteParticipant;
import io.livekit.android.room.track.LocalVideoTrack;
import io.livekit.android.room.track.TrackPublication;
import io.livekit.android.room.track.VideoTrack;

import java.util.Map;
import java.util.Set;

import livekit.LivekitModels.TrackSource;
import livekit.LivekitModels.TrackType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class VideoCallRoomTest extends PluginTestBase {

    /**
     * Reads the WebRTC track's private sinks map by reflection; its keys are the views the track
     * currently draws into.
     */
    private static Set<?> renderers(VideoTrack track) {
        return ((Map<?, ?>) ReflectionHelpers.getField(track.getRtcTrack(), "sinks")).keySet();
    }

    @Test
    public void remoteVideoTakesTheMainViewAndLocalMovesToSmall() {
        module.callSingleVideo(json("{'id':1001,'name':'Alice'}"));
        VideoCallingActivity a = Robolectric.buildActivity(VideoCallingActivity.class, shadowOf(application).getNextStartedActivity()).setup().get();
        waitFor("the call's room", () -> a.room != null);
        // Action 902 accepts the call; the test waits until the answer buttons are hidden.
        module.onWebrtcEventMessage(json("{'id':7,'action':'902','content':'','sender':1001,'timestamp':1}"));
        waitFor("accepted", () -> a.findViewById(R.id.decide_button_group).getVisibility() == View.GONE);
        Room room = a.room.getRoom();
        VideoTrackCompat video = ReflectionHelpers.getField(a, "videoTrackCompat");
        View main = a.findViewById(R.id.remote_surface_renderer), small = a.findViewById(R.id.local_surface_renderer);

        LocalVideoTrack local = localVideoTrack(room);
        a.room.onRoomEvent(new RoomEvent.TrackPublished(room,
                publication(room.getLocalParticipant(), local, TrackType.VIDEO, TrackSource.CAMERA), room.getLocalParticipant()));
        // With no remote video, the local camera is the main track, drawn only in the main view,
        // and the small view is hidden.
        assertTrue(video.isMainVideoTrack(local));
        assertEquals(Set.of(main), renderers(local));
        assertEquals(View.GONE, small.getVisibility());

        // The controls are hidden first, so the test can see the remote video's arrival bring them
        // back.
        a.onHideAllController();
        assertFalse(a.controllerView.isShowing());
        RemoteParticipant alice = remoteParticipant(room, "1001", "Alice");
        VideoTrack remote = videoTrack("video");
        TrackPublication publication = publication(alice, remote, TrackType.VIDEO, TrackSource.CAMERA);
        // Subscribing Alice's camera makes it the main track and moves the local track into the
        // small view, which becomes visible.
        a.room.onRoomEvent(new RoomEvent.TrackSubscribed(room, remote, publication, alice));
        assertTrue(video.isMainVideoTrack(remote));
        assertFalse(video.isMainVideoTrack(local));
        assertEquals(Set.of(main), renderers(remote));
        assertEquals(Set.of(small), renderers(local));
        assertEquals(View.VISIBLE, small.getVisibility());
        assertTrue("the main video's arrival brings the controls back", a.controllerView.isShowing());

        // Unsubscribing moves the local track back to the main view and detaches the remote track
        // from every view.
        a.room.onRoomEvent(new RoomEvent.TrackUnsubscribed(room, remote, publication, alice));
        assertTrue(video.isMainVideoTrack(local));
        assertEquals(Set.of(main), renderers(local));
        assertEquals(Set.of(), renderers(remote));
        assertEquals(View.GONE, small.getVisibility());
    }
}

/*
 * Builds LiveKit objects for tests: participant infos, remote participants, tracks, publications
 * and data events. Several helpers reach private fields and methods of Room and its participants
 * through reflection, so they follow the library's internal names. The remote participant uses the
 * room's engine client, and setRemoteParticipants installs the map that the room reports. Tracks
 * sit on WebRTC objects built over handle 1L, and the local camera track gets a capturer that does
 * nothing.
 */
package com.galvanix.livekit.testing;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.RTCEngine;
import io.livekit.android.room.Room;
import io.livekit.android.room.participant.Participant;
import io.livekit.android.room.participant.RemoteParticipant;
import io.livekit.android.room.track.LocalVideoTrack;
import io.livekit.android.room.track.LocalVideoTrackOptions;
import io.livekit.android.room.track.Track;
import io.livekit.android.room.track.TrackPublication;
import io.livekit.android.room.track.VideoTrack;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.coroutines.Dispatchers;
import livekit.LivekitModels;
import livekit.org.webrtc.VideoCapturer;
import livekit.org.webrtc.VideoSource;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Stand-ins for what a LiveKit server would send: participants, tracks, publications, events. */
public final class RoomEvents {

    private RoomEvents() {
    }

    /**
     * The sid is "PA_" plus the uid, and the identity is the uid itself, so info("1001", "Alice")
     * gives sid PA_1001 and identity 1001.
     */
    public static LivekitModels.ParticipantInfo info(String uid, String name) {
        return LivekitModels.ParticipantInfo.newBuilder().setSid("PA_" + uid).setIdentity(uid).setName(name).build();
    }

    /** A remote participant of the room, not yet in room.getRemoteParticipants(). */
    public static RemoteParticipant remoteParticipant(Room room, String uid, String name) {
        // The engine is a private field of the room, and its client is handed to the participant
        // together with the IO and Default coroutine dispatchers.
        RTCEngine engine = ReflectionHelpers.getField(room, "engine");
        return new RemoteParticipant(info(uid, name), engine.getClient(), Dispatchers.getIO(), Dispatchers.getDefault());
    }

    public static void setLocalIdentity(Room room, String uid, String name) {
        room.getLocalParticipant().updateFromInfo(info(uid, name));
    }

    /** Makes these the room's remote participants (what Room.getRemoteParticipants() returns). */
    public static void setRemoteParticipants(Room room, RemoteParticipant... participants) {
        // LinkedHashMap keeps the participants in argument order, and a later participant with the
        // same identity replaces the earlier one.
        Map<Object, RemoteParticipant> map = new LinkedHashMap<>();
        for (RemoteParticipant p : participants) {
            // Keys are boxed Participant.Identity values made through that value class's static
            // box-impl method, matching the key type of the room's own map.
            map.put(ReflectionHelpers.callStaticMethod(Participant.Identity.class, "box-impl",
                    ClassParameter.from(String.class, p.getParticipantInfo().getIdentity())), p);
        }
        // The map replaces the room's remote participants through its setMutableRemoteParticipants
        // method, called reflectively.
        ReflectionHelpers.callInstanceMethod(room, "setMutableRemoteParticipants", ClassParameter.from(Map.class, map));
    }

    /** A remote video track with no native WebRTC behind it. */
    public static VideoTrack videoTrack(String name) {
        // The empty braces make an anonymous subclass of VideoTrack around a WebRTC track built on
        // handle 1L.
        return new VideoTrack(name, new livekit.org.webrtc.VideoTrack(1L)) {
        };
    }

    /** A camera track of the room's local participant, made by LiveKit's own factory, capturing nothing. */
    public static LocalVideoTrack localVideoTrack(Room room) {
        LocalVideoTrack.Factory factory = ReflectionHelpers.getField(room.getLocalParticipant(), "videoTrackFactory");
        // Every boolean method of this proxy returns false and every other method returns null, so
        // the capturer never starts anything.
        VideoCapturer capturer = (VideoCapturer) Proxy.newProxyInstance(VideoCapturer.class.getClassLoader(),
                new Class<?>[]{VideoCapturer.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        return factory.create(capturer, new VideoSource(1L), "camera", new LocalVideoTrackOptions(),
                new livekit.org.webrtc.VideoTrack(1L), null);
    }

    public static TrackPublication publication(Participant participant, Track track, LivekitModels.TrackType type,
            LivekitModels.TrackSource source) {
        // The sid is "TR_" plus the source and the name is the source's name, so a CAMERA source
        // gives sid TR_CAMERA and name CAMERA. Two publications of one source therefore share a
        // sid.
        return new TrackPublication(LivekitModels.TrackInfo.newBuilder().setSid("TR_" + source).setName(source.name())
                .setType(type).setSource(source).build(), track, participant);
    }

    /** DataReceived of this JSON text (quotes may be written as '), sent by the participant. */
    public static RoomEvent.DataReceived data(Room room, String json, RemoteParticipant from) {
        // Single quotes become double quotes before UTF-8 encoding, so "{'a':1}" is sent as
        // {"a":1}.
        return new RoomEvent.DataReceived(room, json.replace('\'', '"').getBytes(StandardCharsets.UTF_8), from, null);
    }
}

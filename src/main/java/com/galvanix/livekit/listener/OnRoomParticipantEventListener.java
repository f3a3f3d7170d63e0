package com.galvanix.livekit.listener;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.participant.Participant;
import io.livekit.android.room.track.TrackPublication;

/**
 * Participant and track events, called on the main thread. enabled is true when a track is
 * published, subscribed or unmuted, false when it goes away or is muted.
 */
public interface OnRoomParticipantEventListener {

    default void onParticipantConnectedEvent(RoomEvent.ParticipantConnected event) {
    }

    default void onParticipantDisconnectedEvent(RoomEvent.ParticipantDisconnected event) {
    }

    default void onConnectionQualityChanged(RoomEvent.ConnectionQualityChanged event) {
    }

    default void onLocalTrackStateChangeEvent(Participant participant, TrackPublication publication, boolean enabled) {
    }

    default void onRemoteTrackStateChangeEvent(Participant participant, TrackPublication publication, boolean enabled) {
    }
}

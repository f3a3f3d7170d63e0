/*
 * Room-wide callbacks forwarded by LivekitRoomCompat.onRoomEvent, one per event type. Each method
 * has an empty default, so an implementer overrides only what it needs.
 */
package com.galvanix.livekit.listener;

import io.livekit.android.events.RoomEvent;

/**
 * Room-wide events, called on the main thread.
 */
public interface OnLivekitRoomEventListener {

    /**
     * Runs after any remembered microphone and camera publishing has been launched, not after it
     * has finished.
     */
    default void onRoomConnectedEvent(RoomEvent.Connected event) {
    }

    /**
     * Also raised by LivekitRoomCompat.connect itself when the connect call fails.
     */
    default void onRoomConnectFailedEvent(RoomEvent.FailedToConnect event) {
    }

    default void onRoomDisconnectedEvent(RoomEvent.Disconnected event) {
    }

    default void onRoomReconnectedEvent(RoomEvent.Reconnected event) {
    }

    default void onRoomMemberConnectedEvent(RoomEvent.ParticipantConnected event) {
    }

    default void onRoomMemberDisconnectedEvent(RoomEvent.ParticipantDisconnected event) {
    }

    default void onRoomDataReceivedEvent(RoomEvent.DataReceived event) {
    }

    default void onRoomMetadataEvent(RoomEvent.RoomMetadataChanged event) {
    }

    default void onRoomSpeakersChangedEvent(RoomEvent.ActiveSpeakersChanged event) {
    }
}

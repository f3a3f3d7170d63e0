package com.galvanix.livekit.listener;

import com.galvanix.livekit.entity.RoomMessage;

/**
 * What the meeting's bottom menu reports to its screen.
 */
public interface LivekitRoomMenuListener {

    void onMicrophoneSwitchChange(boolean isOn);

    void onCameraSwitchChange(boolean isOn);

    void onCameraSwitchFront();

    void onCameraSwitchBack();

    void onSpeakerChanged(boolean isOn);

    void onScreencastSwitchChange(boolean isOn);

    void onInviteMemberClicked();

    /**
     * A chat message the user typed, to be sent through the room.
     */
    default void onSendRoomMessage(RoomMessage message) {
    }
}

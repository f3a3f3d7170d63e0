package com.galvanix.livekit.constant;

/**
 * Actions of the data messages sent through a meeting room, compared by name().
 */
public enum RoomAction {
    INVITE,
    REJECT,
    REMOVE,
    FINISH,
    LEAVE,
    MESSAGE,
    AUDIO_OFF,
    CAMERA_OFF,
    AUDIO_ON,
    CAMERA_ON
}

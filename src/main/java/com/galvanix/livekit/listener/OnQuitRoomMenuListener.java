package com.galvanix.livekit.listener;

public interface OnQuitRoomMenuListener {

    void onQuitRoomMenuClicked();

    /**
     * Only offered to the meeting's host.
     */
    void onFinishMeetingClicked();
}

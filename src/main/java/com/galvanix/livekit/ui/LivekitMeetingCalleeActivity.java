/*
 * Callee variant of the caller meeting screen: the microphone counts as on only when the room
 * reports it on and not muted, and connecting plays a joined sound.
 */
package com.galvanix.livekit.ui;

import com.galvanix.livekit.tools.AppTools;
import com.galvanix.meeting.plugin.R;

import io.livekit.android.events.RoomEvent;

public class LivekitMeetingCalleeActivity extends LivekitMeetingCallerActivity {
    @Override
    protected boolean isLocalMicrophoneOn() {
        return localRoom.isLocalMicrophoneOn() && !localRoom.isMuted();
    }

    @Override
    protected void onRoomConnected(RoomEvent event) {
        AppTools.play(R.raw.meeting_you_joined);
    }
}

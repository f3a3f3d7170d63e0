/*
 * Confirm handler that turns the invitee selection into a new meeting. It requires at least one
 * selected member, builds a room whose uid, name and first member come from the current user,
 * followed by the selected friends, then starts the ring screen and closes this one.
 */
package com.galvanix.livekit.ui;

import com.galvanix.livekit.app.App;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.entity.LivekitRoom;

public class CreateFastMeetingActivity extends MeetingInviteMemberActivity {


    @Override
    public void onConfirmMenuClicked() {
        if (adapter.getSelectedCount() < 1) {
            showToastView(getString(com.galvanix.meeting.plugin.R.string.tips_call_room_member_min,1));
            return;
        }

        LivekitRoom room = new LivekitRoom();
        room.add(AppConfig.CURR_UID,AppConfig.CURR_NAME);
        room.setUid(AppConfig.CURR_UID);
        room.setName(AppConfig.CURR_NAME);
        // The current user joins with microphone on, camera off and audio not muted.
        room.setLocalMicrophoneOn(true);
        room.setLocalCameraOn(false);
        room.setMuted(false);
        for (Friend friend : adapter.getSelectedList()) {
            room.add(friend.id,friend.name);
        }

        App.startMeetRingActivity(room);
        finish();
    }
}

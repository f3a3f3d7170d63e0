package com.galvanix.livekit.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.entity.LivekitRoom;
import com.galvanix.livekit.entity.LivekitRoomMember;
import com.galvanix.livekit.listener.OnItemOperationListener;
import com.galvanix.meeting.plugin.R;

/**
 * What can be done to a member from the grid: only the host can remove another member, so for
 * anyone else, or on the host's own tile, nothing is shown.
 */
public class MemberActionDialog extends AlertDialog {

    private final LivekitRoom room;
    private LivekitRoomMember member;

    public MemberActionDialog(Context context, LivekitRoom room, OnItemOperationListener<LivekitRoomMember> listener) {
        super(context);
        this.room = room;
        setButton(BUTTON_POSITIVE, context.getString(R.string.meeting_member_remove), (dialog, which) -> listener.onItemRemoved(member));
        setButton(BUTTON_NEGATIVE, context.getString(R.string.meeting_action_cancel), (dialog, which) -> dismiss());
    }

    public void show(LivekitRoomMember member) {
        if (room.getUid() != AppConfig.CURR_UID || String.valueOf(AppConfig.CURR_UID).equals(member.uid)) {
            return;
        }
        this.member = member;
        setMessage(getContext().getString(R.string.meeting_member_remove_tips, member.name));
        show();
    }
}

package com.galvanix.livekit.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.entity.LivekitRoom;
import com.galvanix.livekit.listener.OnQuitRoomMenuListener;
import com.galvanix.meeting.plugin.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Leave the meeting, or, for its host, end it for everyone. The context is the meeting screen,
 * whose intent holds the LivekitRoom; the host is the user whose uid is the room's.
 */
public class MeetingQuitRoomDialog extends BottomSheetDialog {

    private OnQuitRoomMenuListener onQuitRoomMenuListener;

    public MeetingQuitRoomDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_meeting_quit_room);

        LivekitRoom room = (LivekitRoom) ((Activity) context).getIntent().getSerializableExtra(LivekitRoom.class.getName());
        View finishView = findViewById(R.id.finish_meeting);
        finishView.setVisibility(room.getUid() == AppConfig.CURR_UID ? View.VISIBLE : View.GONE);
        finishView.setOnClickListener(v -> {
            dismiss();
            onQuitRoomMenuListener.onFinishMeetingClicked();
        });

        findViewById(R.id.quit_meeting).setOnClickListener(v -> {
            dismiss();
            onQuitRoomMenuListener.onQuitRoomMenuClicked();
        });

        findViewById(R.id.cancel).setOnClickListener(v -> dismiss());
    }

    public void setOnQuitRoomMenuListener(OnQuitRoomMenuListener listener) {
        this.onQuitRoomMenuListener = listener;
    }
}

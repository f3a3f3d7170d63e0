package com.galvanix.livekit.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.galvanix.livekit.constant.RoomAction;
import com.galvanix.livekit.entity.RoomMessage;
import com.galvanix.meeting.plugin.R;

/**
 * Asks whether to turn on the microphone (AUDIO_ON) or the camera (CAMERA_ON) as another member
 * asks; onAgree runs when the user agrees.
 */
public class MeetingPromptedOpenDialog extends AlertDialog {

    public MeetingPromptedOpenDialog(Context context, Runnable onAgree) {
        super(context);
        setButton(BUTTON_POSITIVE, context.getString(R.string.meeting_prompted_open), (dialog, which) -> onAgree.run());
        setButton(BUTTON_NEGATIVE, context.getString(R.string.meeting_prompted_ignore), (dialog, which) -> dismiss());
    }

    public void show(RoomMessage message, String name) {
        boolean isCamera = RoomAction.CAMERA_ON.name().equals(message.getAction());
        setMessage(getContext().getString(isCamera ? R.string.meeting_prompted_camera_on : R.string.meeting_prompted_microphone_on, name));
        show();
    }
}

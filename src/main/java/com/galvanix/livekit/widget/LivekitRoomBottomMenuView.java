/*
 * A bottom control bar for a meeting screen that turns taps into calls on a
 * LivekitRoomMenuListener and uses each control's selected state as its on mark. onFinishInflate
 * looks up the child views and attaches the chat adapter. init then stores the listener, sets the
 * camera control from the room and wires the click handlers, so init must run before any tap or
 * any public on… method that reports to the listener. Turning the microphone or camera on checks a
 * runtime permission first; when it is missing, a request is made and the hosting screen later
 * calls onMicrophoneOn or onCameraOn. Sent chat text is shown locally through addMessage before it
 * is handed to the listener.
 */
package com.galvanix.livekit.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.adapter.MeetingMessageAdapter;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.app.PermissionX;
import com.galvanix.livekit.constant.RoomAction;
import com.galvanix.livekit.entity.LivekitRoom;
import com.galvanix.livekit.entity.MeetingMessage;
import com.galvanix.livekit.entity.RoomMessage;
import com.galvanix.livekit.listener.LivekitRoomMenuListener;
import com.galvanix.meeting.plugin.R;

/**
 * The meeting's bottom bar: microphone, camera (with a flip control while it is on), speaker,
 * screen sharing, invite, and a chat panel that opens above the controls. A control shows "on"
 * as selected. The controls answer only after init().
 */
public class LivekitRoomBottomMenuView extends LinearLayout {

    /**
     * The request codes the meeting screen answers with onMicrophoneOn() / onCameraOn().
     */
    public static final int CODE_MICROPHONE_PERMISSION = 4581;
    public static final int CODE_CAMERA_PERMISSION = 2768;

    /**
     * Created with the view so onFinishInflate can attach it to the list; addMessage appends to
     * it.
     */
    private final MeetingMessageAdapter messageAdapter = new MeetingMessageAdapter();
    /**
     * Null until init runs; every click handler and the on… methods that report state dereference
     * it.
     */
    private LivekitRoomMenuListener listener;
    private View microphoneView;
    private View cameraView;
    private View flipView;
    private View speakerView;
    private View screencastView;
    private View chatView;
    private View chatPanel;
    private RecyclerView messageListView;
    private EditText inputView;
    /**
     * Only the flip control changes this, so it assumes the camera starts facing front; the first
     * flip tap reports the back camera.
     */
    private boolean isFrontCamera = true;

    public LivekitRoomBottomMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        microphoneView = findViewById(R.id.menu_microphone);
        cameraView = findViewById(R.id.menu_camera);
        flipView = findViewById(R.id.menu_camera_flip);
        speakerView = findViewById(R.id.menu_speaker);
        screencastView = findViewById(R.id.menu_screencast);
        chatView = findViewById(R.id.menu_chat);
        chatPanel = findViewById(R.id.chat_panel);
        messageListView = findViewById(R.id.message_list);
        inputView = findViewById(R.id.message_input);
        // The adapter is attached here rather than in init, so addMessage works even before init.
        messageListView.setAdapter(messageAdapter);
    }

    public void init(LivekitRoom room, LivekitRoomMenuListener listener) {
        this.listener = listener;
        // Sets both the camera mark and the flip control's visibility, so the flip control starts
        // hidden when the room's camera is off.
        setCameraOn(room.isLocalCameraOn());

        microphoneView.setOnClickListener(v -> {
            // Selected means on, so tapping an on microphone turns it off without a permission
            // check; only turning it on needs RECORD_AUDIO.
            if (microphoneView.isSelected()) {
                onMicrophoneOff();
            } else if (hasPermission(Manifest.permission.RECORD_AUDIO, CODE_MICROPHONE_PERMISSION)) {
                onMicrophoneOn();
            }
        });

        cameraView.setOnClickListener(v -> {
            if (cameraView.isSelected()) {
                onCameraOff();
            } else if (hasPermission(Manifest.permission.CAMERA, CODE_CAMERA_PERMISSION)) {
                onCameraOn();
            }
        });

        flipView.setOnClickListener(v -> {
            isFrontCamera = !isFrontCamera;
            if (isFrontCamera) {
                listener.onCameraSwitchFront();
            } else {
                listener.onCameraSwitchBack();
            }
        });

        speakerView.setOnClickListener(v -> {
            // The speaker has no permission or confirmation step: the mark flips at once and the
            // listener gets the new state.
            speakerView.setSelected(!speakerView.isSelected());
            listener.onSpeakerChanged(speakerView.isSelected());
        });

        // Turning sharing on shows as on only once the screen capture is accepted.
        screencastView.setOnClickListener(v -> {
            // The requested state is read before the mark is cleared. Tapping an off control asks
            // for true and leaves the mark off; tapping an on control asks for false and clears
            // the mark at once.
            boolean isOn = !screencastView.isSelected();
            screencastView.setSelected(false);
            listener.onScreencastSwitchChange(isOn);
        });

        findViewById(R.id.menu_invite).setOnClickListener(v -> listener.onInviteMemberClicked());

        chatView.setOnClickListener(v -> {
            // Chat only toggles the panel locally; the listener is not told.
            chatView.setSelected(!chatView.isSelected());
            chatPanel.setVisibility(chatView.isSelected() ? VISIBLE : GONE);
        });

        findViewById(R.id.message_send).setOnClickListener(v -> sendMessage());
    }

    /**
     * Asks for the permission when it is missing; the screen turns the control on once granted.
     */
    private boolean hasPermission(String permission, int requestCode) {
        // Casts the view's context, so the view must be inflated with an Activity as its context.
        Activity activity = (Activity) getContext();
        if (PermissionX.hasPermission(activity, permission)) {
            return true;
        }
        // Returns false after requesting, so the click handler does nothing now; the result
        // reaches the activity under requestCode.
        PermissionX.requestPermissions(activity, requestCode, permission);
        return false;
    }

    private void setCameraOn(boolean isOn) {
        cameraView.setSelected(isOn);
        flipView.setVisibility(isOn ? VISIBLE : GONE);
    }

    /**
     * Sets the microphone control alone, without telling the listener.
     */
    public void setMicrophoneOn(boolean isOn) {
        microphoneView.setSelected(isOn);
    }

    /**
     * A disabled microphone control (the host muted the room) takes no taps.
     */
    public void setMicrophoneEnable(boolean enable) {
        microphoneView.setEnabled(enable);
    }

    /**
     * Called by the click handler and by the screen once the permission is granted; it marks the
     * control on and reports true.
     */
    public void onMicrophoneOn() {
        microphoneView.setSelected(true);
        listener.onMicrophoneSwitchChange(true);
    }

    public void onMicrophoneOff() {
        microphoneView.setSelected(false);
        listener.onMicrophoneSwitchChange(false);
    }

    /**
     * Goes through setCameraOn so the flip control appears together with the on mark.
     */
    public void onCameraOn() {
        setCameraOn(true);
        listener.onCameraSwitchChange(true);
    }

    public void onCameraOff() {
        setCameraOn(false);
        listener.onCameraSwitchChange(false);
    }

    /**
     * Together with onScreencastRejected, this is the only place the screencast mark is set after
     * a request; the click handler never marks it on.
     */
    public void onScreencastAccepted() {
        screencastView.setSelected(true);
    }

    public void onScreencastRejected() {
        screencastView.setSelected(false);
    }

    public void addMessage(MeetingMessage message) {
        messageAdapter.add(message);
        // Scrolls to the last index so the newest message is visible; after the add the count is
        // at least 1, so the index is never negative.
        messageListView.scrollToPosition(messageAdapter.getItemCount() - 1);
    }

    private void sendMessage() {
        // Trimmed, so input of only spaces sends nothing and leaves the field untouched.
        String content = inputView.getText().toString().trim();
        if (content.isEmpty()) {
            return;
        }

        // The outgoing message carries the numeric uid, while the local copy below stores it as a
        // string; uid 7 becomes "7".
        RoomMessage message = new RoomMessage();
        message.setAction(RoomAction.MESSAGE.name());
        message.setContent(content);
        message.setFormat("text");
        message.setFromUid(AppConfig.CURR_UID);

        MeetingMessage own = new MeetingMessage();
        own.setUid(String.valueOf(AppConfig.CURR_UID));
        own.setName(AppConfig.CURR_NAME);
        own.setContent(content);
        own.setFormat("text");
        // The own message is shown before the listener is called.
        addMessage(own);

        // The field is cleared before the listener gets the message.
        inputView.setText(null);
        listener.onSendRoomMessage(message);
    }
}

/*
 * Inflates the call-control layout into itself and turns each button tap into a call on the
 * OnCallControllerListener, which must be set before any tap, show or hide. The camera group is
 * shown or hidden once, from the showCamera attribute. The buttons' selected state mirrors whether
 * the microphone is muted and whether the speaker is on, and switchSpeakerChanged changes both the
 * audio routing and the button, so a caller can use it to bring the button in line with the
 * speaker.
 */
package com.galvanix.livekit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.galvanix.livekit.listener.OnCallControllerListener;
import com.galvanix.meeting.plugin.R;

/**
 * Call controls of the one-to-one call screens: microphone, hang-up, speaker and, with
 * app:showCamera="true" (the video screens), camera off / front / back. Hidden until show().
 */
public class LivekitCallControllerView extends LinearLayout {

    /**
     * Kept in a field because switchSpeakerChanged updates its selected state after construction.
     */
    private final View speakerButton;
    private OnCallControllerListener listener;

    public LivekitCallControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(GONE);
        LayoutInflater.from(context).inflate(R.layout.layout_call_controller, this);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LivekitCallControllerView);
        findViewById(R.id.camera_group).setVisibility(array.getBoolean(R.styleable.LivekitCallControllerView_showCamera, false) ? VISIBLE : GONE);
        // The TypedArray is recycled once its only attribute has been read.
        array.recycle();

        // A selected microphone is muted; a selected speaker is on.
        findViewById(R.id.button_microphone).setOnClickListener(v -> {
            // The button is toggled first and the new state is then reported inverted: selecting
            // it sends false, meaning microphone off.
            v.setSelected(!v.isSelected());
            listener.onMicrophoneSwitchChange(!v.isSelected());
        });
        speakerButton = findViewById(R.id.button_speaker);
        // Passes the opposite of the current state; the button itself is updated inside
        // switchSpeakerChanged.
        speakerButton.setOnClickListener(v -> switchSpeakerChanged(!v.isSelected()));
        findViewById(R.id.button_hangup).setOnClickListener(v -> listener.onHangUp());
        findViewById(R.id.button_camera_off).setOnClickListener(v -> listener.onCameraSwitchOff());
        findViewById(R.id.button_camera_front).setOnClickListener(v -> listener.onCameraSwitchFront());
        findViewById(R.id.button_camera_back).setOnClickListener(v -> listener.onCameraSwitchBack());
    }

    public void setOnCallControllerListener(OnCallControllerListener listener) {
        this.listener = listener;
    }

    /**
     * The peer's name and logo come and go with the controls.
     */
    public void show() {
        setVisibility(VISIBLE);
        listener.onNameAndLogoVisibleChange(true);
    }

    public void hide() {
        setVisibility(GONE);
        listener.onNameAndLogoVisibleChange(false);
    }

    public boolean isShowing() {
        // Reads the visibility, so it follows show, hide and the GONE state set in the
        // constructor.
        return getVisibility() == VISIBLE;
    }

    public void switchSpeakerChanged(boolean on) {
        AudioManager audioManager = getContext().getSystemService(AudioManager.class);
        // Audio is switched to communication mode on every call, and then routed to or away from
        // the loudspeaker.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(on);
        speakerButton.setSelected(on);
    }
}

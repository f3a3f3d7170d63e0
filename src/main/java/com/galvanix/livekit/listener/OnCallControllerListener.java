/*
 * Callbacks from the call controls: hang-up, microphone, camera off and facing, and name-and-logo
 * visibility.
 */
package com.galvanix.livekit.listener;

public interface OnCallControllerListener {

    void onHangUp();

    void onMicrophoneSwitchChange(boolean enabled);

    void onCameraSwitchOff();

    void onCameraSwitchFront();

    void onCameraSwitchBack();

    void onNameAndLogoVisibleChange(boolean visible);
}

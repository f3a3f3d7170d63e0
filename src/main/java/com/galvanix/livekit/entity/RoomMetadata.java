package com.galvanix.livekit.entity;

/**
 * The meeting room's metadata: muted is set by the host to silence the other members.
 */
public class RoomMetadata {

    private boolean muted;

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}

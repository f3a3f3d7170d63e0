package com.galvanix.livekit.room;

import io.livekit.android.renderer.TextureViewRenderer;
import io.livekit.android.room.track.VideoTrack;

import livekit.org.webrtc.EglBase;
import livekit.org.webrtc.RendererCommon;

/**
 * Renderer set-up. One EglBase serves every room (it is handed to LiveKit as an override, so
 * LiveKit neither makes nor releases its own) and every renderer, which is how a renderer can be
 * prepared without a Room, as the full-screen video screen does.
 */
public class LivekitRoomConfig {

    private static EglBase eglBase;

    static synchronized EglBase getEglBase() {
        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        return eglBase;
    }

    /**
     * Call once per renderer, before a track is added to it.
     */
    public static void init(TextureViewRenderer renderer, RendererCommon.ScalingType scalingType, boolean mirror) {
        renderer.init(getEglBase().getEglBaseContext(), null);
        renderer.setScalingType(scalingType);
        renderer.setMirror(mirror);
    }

    /**
     * Moves the renderer from the track it shows to the next one (either may be null) and returns
     * the next one.
     */
    public static VideoTrack switchTrack(TextureViewRenderer renderer, VideoTrack shown, VideoTrack next) {
        if (shown != next) {
            if (shown != null) {
                shown.removeRenderer(renderer);
            }
            if (next != null) {
                next.addRenderer(renderer);
            }
        }
        return next;
    }
}

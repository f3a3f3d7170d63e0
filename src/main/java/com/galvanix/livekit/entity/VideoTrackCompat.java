package com.galvanix.livekit.entity;

import android.view.View;
import android.view.ViewGroup;

import com.galvanix.livekit.room.LivekitRoomConfig;
import com.galvanix.livekit.ui.BaseActivity;

import io.livekit.android.renderer.TextureViewRenderer;
import io.livekit.android.room.track.LocalVideoTrack;
import io.livekit.android.room.track.VideoTrack;

import java.util.function.Consumer;

import livekit.org.webrtc.RendererCommon;

/**
 * The two renderers of a one-to-one video call: the full-screen main view and the small view.
 * The remote video goes to the main view and the local one to the small view; while there is no
 * remote video the local video takes the main view and the small view is hidden. The tracks move
 * between the renderers, the views stay where they are. A view without video is hidden.
 */
public class VideoTrackCompat {

    private final BaseActivity activity;
    private TextureViewRenderer localSink;
    private TextureViewRenderer remoteSink;
    private VideoTrack localTrack;
    private VideoTrack remoteTrack;
    private VideoTrack mainShown;
    private VideoTrack smallShown;

    /**
     * Touches no views, so it may be made before the activity's onCreate.
     */
    public VideoTrackCompat(BaseActivity activity) {
        this.activity = activity;
    }

    public void setLocalSink(TextureViewRenderer renderer) {
        localSink = renderer;
        LivekitRoomConfig.init(renderer, RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);
        renderer.setVisibility(View.GONE);
    }

    public void setRemoteSink(TextureViewRenderer renderer) {
        remoteSink = renderer;
        LivekitRoomConfig.init(renderer, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
        renderer.setVisibility(View.GONE);
    }

    /**
     * A video track was published, subscribed or unmuted (enabled) or went away or was muted.
     */
    public void onVideoChanged(boolean enabled, VideoTrack track) {
        if (track instanceof LocalVideoTrack) {
            localTrack = enabled ? track : (track == localTrack ? null : localTrack);
        } else {
            remoteTrack = enabled ? track : (track == remoteTrack ? null : remoteTrack);
        }
        VideoTrack main = remoteTrack != null ? remoteTrack : localTrack;
        mainShown = show(remoteSink, mainShown, main);
        smallShown = show(localSink, smallShown, main == localTrack ? null : localTrack);
    }

    private static VideoTrack show(TextureViewRenderer sink, VideoTrack shown, VideoTrack track) {
        if (shown == track) {
            return track;
        }
        if (shown != null) {
            shown.removeRenderer(sink);
            sink.clearImage();
        }
        if (track != null) {
            sink.setMirror(track instanceof LocalVideoTrack);
            track.addRenderer(sink);
        }
        sink.setVisibility(track == null ? View.GONE : View.VISIBLE);
        return track;
    }

    /**
     * Whether the track is the one in the main view.
     */
    public boolean isMainVideoTrack(VideoTrack track) {
        return track != null && track == mainShown;
    }

    public boolean isMainVideoHidden() {
        return mainShown == null;
    }

    /**
     * The app bar is gone, so the small view moves up as far from the top as from the side.
     */
    public void enableEdgeToEdge() {
        activity.enableEdgeToEdge();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) localSink.getLayoutParams();
        localSink.animate().translationY(params.getMarginEnd() - params.topMargin);
    }

    public void exitEdgeToEdge() {
        activity.exitEdgeToEdge();
        localSink.animate().translationY(0);
    }

    /**
     * The local camera was switched off: its video leaves whichever view shows it.
     */
    public void onCameraSwitchOff() {
        if (localTrack != null) {
            onVideoChanged(false, localTrack);
        }
    }

    /**
     * The sinks set so far (none when the screen failed to set up).
     */
    private void forEachSink(Consumer<TextureViewRenderer> action) {
        if (localSink != null) {
            action.accept(localSink);
        }
        if (remoteSink != null) {
            action.accept(remoteSink);
        }
    }

    public void onActivityResume() {
        forEachSink(TextureViewRenderer::disableFpsReduction);
    }

    public void onActivityStop() {
        forEachSink(TextureViewRenderer::pauseVideo);
    }

    public void release() {
        if (mainShown != null) {
            mainShown.removeRenderer(remoteSink);
        }
        if (smallShown != null) {
            smallShown.removeRenderer(localSink);
        }
        mainShown = smallShown = localTrack = remoteTrack = null;
        forEachSink(TextureViewRenderer::release);
    }
}

/*
 * A grid tile that renders one shared screen's video track and shows whose screen it is.
 * onFinishInflate prepares the renderer once, unmirrored, and makes a tap anywhere on the tile
 * open the current screencast full screen. show swaps the renderer onto the screencast's track
 * through LivekitRoomConfig.switchTrack and keeps what that call returns for the next swap.
 */
package com.galvanix.livekit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvanix.livekit.entity.LivekitScreencast;
import com.galvanix.livekit.room.LivekitRoomConfig;
import com.galvanix.livekit.tools.VideoLivingManager;
import com.galvanix.meeting.plugin.R;

import io.livekit.android.renderer.TextureViewRenderer;
import io.livekit.android.room.track.VideoTrack;

import livekit.org.webrtc.RendererCommon;

/**
 * A shared screen's tile in the meeting grid; a tap opens it full screen.
 */
public class LivekitScreencastView extends FrameLayout {

    private TextureViewRenderer renderer;
    private TextView nameView;
    private LivekitScreencast screencast;
    /**
     * The track last returned by switchTrack; it is passed back as the previous track so the next
     * show can replace it.
     */
    private VideoTrack videoTrack;

    public LivekitScreencastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        renderer = findViewById(R.id.renderer);
        nameView = findViewById(R.id.name);
        LivekitRoomConfig.init(renderer, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
        setOnClickListener(v -> VideoLivingManager.open(getContext(), screencast, renderer));
    }

    public void show(LivekitScreencast screencast) {
        this.screencast = screencast;
        nameView.setText(getContext().getString(R.string.meeting_screencast_of, screencast.name));

        VideoTrack next = screencast.getVideoTrack();
        videoTrack = LivekitRoomConfig.switchTrack(renderer, videoTrack, next);
    }
}

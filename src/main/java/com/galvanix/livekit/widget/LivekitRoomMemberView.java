package com.galvanix.livekit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvanix.livekit.app.App;
import com.galvanix.livekit.entity.LivekitRoomMember;
import com.galvanix.livekit.room.LivekitRoomConfig;
import com.galvanix.livekit.tools.VideoLivingManager;
import com.galvanix.meeting.plugin.R;

import io.livekit.android.renderer.TextureViewRenderer;
import io.livekit.android.room.participant.ConnectionQuality;
import io.livekit.android.room.participant.LocalParticipant;
import io.livekit.android.room.participant.Participant;
import io.livekit.android.room.track.Track;
import io.livekit.android.room.track.TrackPublication;
import io.livekit.android.room.track.VideoTrack;

import livekit.org.webrtc.RendererCommon;

/**
 * One tile of the meeting grid: the member's camera video, or the avatar while there is none, with
 * the name and the microphone, screen-sharing and connection-quality marks. Its tag is the
 * member's uid, which is how the grid finds it.
 */
public class LivekitRoomMemberView extends FrameLayout {

    private TextureViewRenderer renderer;
    private WebImageView iconView;
    private TextView nameView;
    private View microphoneView;
    private View sharingView;
    private ConnectionQualityView qualityView;
    private VideoTrack videoTrack;
    private boolean isRendererPrepared;

    public LivekitRoomMemberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        renderer = findViewById(R.id.renderer);
        iconView = findViewById(R.id.icon);
        nameView = findViewById(R.id.name);
        microphoneView = findViewById(R.id.microphone);
        sharingView = findViewById(R.id.sharing);
        qualityView = findViewById(R.id.icon_connection_quality);
        // Only the video opens full screen; a tap elsewhere on the tile is the grid's.
        renderer.setOnClickListener(v -> VideoLivingManager.open(getContext(), (String) getTag(), videoTrack, v));
    }

    public void show(LivekitRoomMember member) {
        setTag(member.uid);
        nameView.setText(member.name);
        iconView.load(App.getLogo(member.uid), R.drawable.icon_def_head);

        // A member known only by signalling has no participant yet: avatar, nothing on.
        Participant participant = member.participant;
        switchVideoRenderer(participant, participant != null && participant.isCameraEnabled());
        onMicrophoneStateChanged(participant != null && participant.isMicrophoneEnabled());
        switchScreenSharingView(participant, participant != null && participant.isScreenShareEnabled());
        switchConnectionQuality(participant == null ? ConnectionQuality.UNKNOWN : participant.getConnectionQuality());
    }

    /**
     * Shows the participant's camera track when subscribed and there is one, else the avatar.
     */
    public void switchVideoRenderer(Participant participant, boolean subscribed) {
        TrackPublication publication = participant == null ? null : participant.getTrackPublication(Track.Source.CAMERA);
        Track track = subscribed && publication != null ? publication.getTrack() : null;
        VideoTrack next = track instanceof VideoTrack ? (VideoTrack) track : null;

        // A tile shows either the local user or remote ones only (separate view types), so
        // whether to mirror is known from the first track it gets.
        if (next != null && !isRendererPrepared) {
            LivekitRoomConfig.init(renderer, RendererCommon.ScalingType.SCALE_ASPECT_FILL, participant instanceof LocalParticipant);
            isRendererPrepared = true;
        }

        videoTrack = LivekitRoomConfig.switchTrack(renderer, videoTrack, next);

        renderer.setVisibility(next == null ? GONE : VISIBLE);
        iconView.setVisibility(next == null ? VISIBLE : GONE);
    }

    public void onMicrophoneStateChanged(boolean isOn) {
        microphoneView.setSelected(isOn);
    }

    public void switchScreenSharingView(Participant participant, boolean isSharing) {
        sharingView.setVisibility(isSharing ? VISIBLE : GONE);
    }

    public void switchConnectionQuality(ConnectionQuality quality) {
        qualityView.onConnectionQualityChange(quality);
    }
}

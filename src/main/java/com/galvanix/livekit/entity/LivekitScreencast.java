package com.galvanix.livekit.entity;

import com.galvanix.livekit.room.ParticipantCompat;

import io.livekit.android.room.participant.Participant;
import io.livekit.android.room.track.TrackPublication;
import io.livekit.android.room.track.VideoTrack;

import java.util.Objects;

/**
 * A member's shared screen in the meeting grid. A member shares one screen at most, so two
 * screencasts are the same when their uids are equal.
 */
public class LivekitScreencast {

    public String uid;
    public String name;
    private TrackPublication publication;

    public static LivekitScreencast of(Participant participant, TrackPublication publication) {
        LivekitScreencast screencast = new LivekitScreencast();
        screencast.uid = ParticipantCompat.getUid(participant);
        screencast.name = ParticipantCompat.getName(participant);
        screencast.publication = publication;
        return screencast;
    }

    /**
     * Without a publication: only good for finding and removing the member's screencast.
     */
    public static LivekitScreencast of(Participant participant) {
        return of(participant, null);
    }

    public static LivekitScreencast of(LivekitRoomMember member) {
        LivekitScreencast screencast = new LivekitScreencast();
        screencast.uid = member.uid;
        screencast.name = member.name;
        return screencast;
    }

    /**
     * The shared screen's video, null when there is none.
     */
    public VideoTrack getVideoTrack() {
        return publication != null && publication.getTrack() instanceof VideoTrack ? (VideoTrack) publication.getTrack() : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LivekitScreencast && Objects.equals(((LivekitScreencast) o).uid, uid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uid);
    }
}

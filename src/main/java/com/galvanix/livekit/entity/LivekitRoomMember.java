package com.galvanix.livekit.entity;

import io.livekit.android.room.participant.Participant;

import java.util.Objects;

/**
 * A tile of the meeting grid. participant is null for a member known only by signalling (invited,
 * not yet joined). Two members are the same when their uids are equal.
 */
public class LivekitRoomMember {

    public String uid;
    public String name;
    public Participant participant;
    public long joinedAt = System.currentTimeMillis();

    public static LivekitRoomMember of(String uid, String name) {
        LivekitRoomMember member = new LivekitRoomMember();
        member.uid = uid;
        member.name = name;
        return member;
    }

    public long getJoinedAt() {
        return joinedAt;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LivekitRoomMember && Objects.equals(((LivekitRoomMember) o).uid, uid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uid);
    }
}

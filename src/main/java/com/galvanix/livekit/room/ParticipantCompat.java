package com.galvanix.livekit.room;

import android.text.TextUtils;

import io.livekit.android.room.participant.Participant;

import livekit.LivekitModels;

/**
 * Participant fields Java cannot reach directly (Kotlin compiles the identity getter under a
 * mangled name). The identity is the user id as a decimal string.
 */
public class ParticipantCompat {

    /**
     * The identity from the participant's server info; null for a null participant or a local one
     * that has not joined yet.
     */
    public static String getUid(Participant participant) {
        LivekitModels.ParticipantInfo info = participant == null ? null : participant.getParticipantInfo();
        return info == null ? null : info.getIdentity();
    }

    /**
     * The name, or the uid when the name is empty.
     */
    public static String getName(Participant participant) {
        String name = participant == null ? null : participant.getName();
        return TextUtils.isEmpty(name) ? getUid(participant) : name;
    }
}

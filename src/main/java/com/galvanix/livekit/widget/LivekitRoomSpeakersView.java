package com.galvanix.livekit.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.adapter.ActiveSpeakerLogoAdapter;
import com.galvanix.livekit.room.ParticipantCompat;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.participant.Participant;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A row of the avatars of who is speaking now, hidden while nobody is.
 */
public class LivekitRoomSpeakersView extends RecyclerView {

    private final ActiveSpeakerLogoAdapter adapter = new ActiveSpeakerLogoAdapter();

    public LivekitRoomSpeakersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
        setAdapter(adapter);
    }

    public void onSpeakersChangedEvent(RoomEvent.ActiveSpeakersChanged event) {
        // Kept in the event's order, loudest first, so the adapter shows the loudest three.
        Set<String> uidList = new LinkedHashSet<>();
        for (Participant participant : event.getSpeakers()) {
            uidList.add(ParticipantCompat.getUid(participant));
        }
        adapter.addAll(uidList);
        setVisibility(uidList.isEmpty() ? GONE : VISIBLE);
    }
}

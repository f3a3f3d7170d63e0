package com.galvanix.livekit.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.galvanix.meeting.plugin.R;

import io.livekit.android.room.participant.ConnectionQuality;

/**
 * Shows a connection quality, UNKNOWN until the first change.
 */
public class ConnectionQualityView extends AppCompatImageView {

    public ConnectionQualityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.icon_connection_quality);
        onConnectionQualityChange(ConnectionQuality.UNKNOWN);
    }

    /**
     * The level-list's levels follow the enum's order: EXCELLENT, GOOD, POOR, UNKNOWN, LOST.
     */
    public void onConnectionQualityChange(ConnectionQuality quality) {
        setImageLevel(quality.ordinal());
    }
}

/*
 * Wraps a screencast tile whose root view is the tile itself, so binding code reaches it without
 * any lookup.
 */
package com.galvanix.livekit.adapter.holder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.widget.LivekitScreencastView;

/**
 * The item view is the tile itself (root of item_livekit_room_screencast).
 */
public class LivekitScreencastViewHolder extends RecyclerView.ViewHolder {

    public final LivekitScreencastView screencastView;

    public LivekitScreencastViewHolder(@NonNull View itemView) {
        super(itemView);
        // The cast fails unless the inflated root is a LivekitScreencastView.
        screencastView = (LivekitScreencastView) itemView;
    }
}

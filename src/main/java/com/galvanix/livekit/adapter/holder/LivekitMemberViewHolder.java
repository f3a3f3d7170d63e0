package com.galvanix.livekit.adapter.holder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.widget.LivekitRoomMemberView;

/**
 * The item view is the tile itself (root of item_livekit_room_member / item_livekit_room_self).
 */
public class LivekitMemberViewHolder extends RecyclerView.ViewHolder {

    public final LivekitRoomMemberView memberView;

    public LivekitMemberViewHolder(@NonNull View itemView) {
        super(itemView);
        memberView = (LivekitRoomMemberView) itemView;
    }
}

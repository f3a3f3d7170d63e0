package com.galvanix.livekit.adapter.holder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.widget.WebImageView;

/**
 * The item view is the image itself (root of item_meeting_active_speaker_logo).
 */
public class ImageViewHolder extends RecyclerView.ViewHolder {

    public final WebImageView imageView;

    public ImageViewHolder(@NonNull View itemView) {
        super(itemView);
        imageView = (WebImageView) itemView;
    }
}

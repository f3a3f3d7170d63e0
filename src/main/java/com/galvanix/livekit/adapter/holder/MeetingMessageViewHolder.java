/*
 * Holds a meeting message row's avatar, sender name and message text, each looked up by id once
 * when the holder is created.
 */
package com.galvanix.livekit.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.widget.WebImageView;
import com.galvanix.meeting.plugin.R;

public class MeetingMessageViewHolder extends RecyclerView.ViewHolder {

    public final WebImageView icon;
    public final TextView name;
    public final TextView content;

    public MeetingMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        // If the layout lacks one of these ids, that field is null.
        icon = itemView.findViewById(R.id.icon);
        name = itemView.findViewById(R.id.name);
        content = itemView.findViewById(R.id.content);
    }
}

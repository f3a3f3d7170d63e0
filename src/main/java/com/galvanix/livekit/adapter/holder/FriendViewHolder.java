/*
 * Holds a contact row's avatar, name and check box, looked up by id once in the constructor so
 * that binding never searches the view tree.
 */
package com.galvanix.livekit.adapter.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.widget.WebImageView;
import com.galvanix.meeting.plugin.R;

public class FriendViewHolder extends RecyclerView.ViewHolder {

    public final WebImageView icon;
    public final TextView name;
    public final CheckBox checkBox;

    public FriendViewHolder(@NonNull View itemView) {
        super(itemView);
        // If the inflated layout lacks one of these ids, the matching field is null.
        icon = itemView.findViewById(R.id.icon);
        name = itemView.findViewById(R.id.name);
        checkBox = itemView.findViewById(R.id.checkBox);
    }
}

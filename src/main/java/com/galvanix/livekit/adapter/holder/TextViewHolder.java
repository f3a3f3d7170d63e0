/*
 * Holds the one TextView, with id textView, found in the row once at construction.
 */
package com.galvanix.livekit.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.meeting.plugin.R;

public class TextViewHolder extends RecyclerView.ViewHolder {

    public final TextView textView;

    public TextViewHolder(@NonNull View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.textView);
    }
}

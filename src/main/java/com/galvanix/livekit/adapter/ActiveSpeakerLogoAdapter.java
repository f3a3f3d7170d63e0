/*
 * Shows avatar images for up to three speaker ids, with the whole list replaced on each update.
 */
package com.galvanix.livekit.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.adapter.holder.ImageViewHolder;
import com.galvanix.livekit.app.App;
import com.galvanix.meeting.plugin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ActiveSpeakerLogoAdapter extends RecyclerView.Adapter<ImageViewHolder> {

    private final List<String> uidList = new ArrayList<>();

    public void addAll(Set<String> uidList) {
        // The list is cleared and then refilled from the set, so rows follow the set's iteration
        // order and every row is rebound.
        this.uidList.clear();
        this.uidList.addAll(uidList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The count is capped at three, so five ids show three avatars, the first three in
        // iteration order.
        return Math.min(3,uidList.size());
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        String uri = App.getLogo(uidList.get(position));
        holder.imageView.load(uri, R.drawable.icon_def_head);
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_meeting_active_speaker_logo, parent, false));
    }
}

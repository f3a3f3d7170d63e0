/*
 * Lists screen shares in a grid, newest first, ignoring any already present. Tile height is worked
 * out once from the grid width the same way as in the member grid.
 */
package com.galvanix.livekit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.adapter.holder.LivekitScreencastViewHolder;
import com.galvanix.livekit.entity.LivekitScreencast;
import com.galvanix.livekit.widget.MeetingGridDecoration;
import com.galvanix.meeting.plugin.R;

import java.util.ArrayList;
import java.util.List;

public class LivekitScreencastAdapter extends RecyclerView.Adapter<LivekitScreencastViewHolder> {

    /**
     * Zero until the first view holder is created, then fixed for the life of the adapter.
     */
    private int itemHeight;
    private final List<LivekitScreencast> members = new ArrayList<>();

    public void add(LivekitScreencast screencast) {
        int idx = members.indexOf(screencast);
        // A screencast equal to one already listed is dropped without a refresh.
        if (idx >= 0) {
            return;
        }
        // New entries go to the front, so the newest share appears first.
        members.add(0,screencast);
        notifyItemInserted(0);
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(LivekitScreencastViewHolder holder, int position) {
        LivekitScreencast screencast = members.get(position);
        holder.screencastView.show(screencast);
    }

    @NonNull
    @Override
    public LivekitScreencastViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView recyclerView = (RecyclerView) parent;
        // Needs a GridLayoutManager and a MeetingGridDecoration at index 0. Width 720, span 1 and
        // padding 10 give (720 - 20) / 1 = 700.
        if (itemHeight == 0) {
            int spanCount = ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
            int padding = ((MeetingGridDecoration) recyclerView.getItemDecorationAt(0)).getPadding();
            this.itemHeight = (recyclerView.getMeasuredWidth() - (spanCount + 1) * padding) / spanCount;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_livekit_room_screencast, parent, false);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        return new LivekitScreencastViewHolder(view);
    }


    public void remove(LivekitScreencast screencast) {
       int index = members.indexOf(screencast);
       // Entries that are not found are ignored; a found one is removed with a single-item
       // notification.
       if(index>=0){
           members.remove(index);
           notifyItemRemoved(index);
       }
    }

}

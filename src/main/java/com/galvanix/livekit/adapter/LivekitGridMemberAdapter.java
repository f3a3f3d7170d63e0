/*
 * Shows meeting members in a grid ordered by join time, with the current user's tile using its own
 * layout. add places a new member at its join-time slot and updates or moves one already present,
 * sending matching fine-grained notifications. Tile height is worked out once from the grid width,
 * span count and decoration padding. contains and remove find members through LivekitRoomMember
 * equality.
 */
package com.galvanix.livekit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.adapter.holder.LivekitMemberViewHolder;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.entity.LivekitRoomMember;
import com.galvanix.livekit.listener.OnItemClickedListener;
import com.galvanix.livekit.widget.MeetingGridDecoration;
import com.galvanix.meeting.plugin.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LivekitGridMemberAdapter extends RecyclerView.Adapter<LivekitMemberViewHolder> {

    private int itemHeight;
    private final int TYPE_SELF = 0;
    private final int TYPE_MEMBER = 1;
    /**
     * Captured when the adapter is built; later changes to AppConfig.CURR_UID are not seen.
     */
    private final long uid = AppConfig.CURR_UID;
    private final List<LivekitRoomMember> members = new ArrayList<>();
    private final OnItemClickedListener<LivekitRoomMember> onItemClickedListener;

    public LivekitGridMemberAdapter(OnItemClickedListener<LivekitRoomMember> onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    /**
     * Returns the first position whose member joined at or after this one, or the member's own
     * position, whichever comes first; otherwise it returns the end. With join times [10, 20, 30],
     * a new member at 25 gets 2, and one at 20 gets 1, ahead of the tie.
     */
    private int getOrderedIndex(LivekitRoomMember member) {
        int index = 0;
        Iterator<LivekitRoomMember> iterator = members.iterator();
        while (iterator.hasNext()) {
            LivekitRoomMember another = iterator.next();
            if (member.getJoinedAt() <= another.getJoinedAt() || another.equals(member)) {
                return index;
            }
            index++;
        }
        return members.size();
    }

    /**
     * Because the scan stops at the member's own entry, an existing member can only move earlier.
     * With A10, B20, C30, updating A to 25 keeps it at 0, while updating B to 5 moves it from 1 to
     * 0.
     */
    public void add(LivekitRoomMember member) {
        int index = getOrderedIndex(member);
        int idx = members.indexOf(member);
        if (idx >= 0) {

            if(index == idx){
                members.set(index,member);
                notifyItemChanged(index);
            }else{
                members.remove(idx);
                members.add(index,member);
                notifyItemMoved(idx,index);
                notifyItemChanged(index);
            }

        } else {
            members.add(index, member);
            notifyItemInserted(index);
        }
    }

    public void add(List<LivekitRoomMember> members) {
        for(LivekitRoomMember member:members){
            add(member);
        }
    }

    public boolean contains(String uid) {
        // A probe carrying just the uid and an empty second argument is compared through
        // LivekitRoomMember.equals.
        return members.contains(LivekitRoomMember.of(uid, ""));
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
    public int getItemViewType(int position) {
        // Member uids are strings, so the self id is compared in its string form.
        return members.get(position).uid.equals(String.valueOf(uid)) ? TYPE_SELF : TYPE_MEMBER;
    }

    @Override
    public void onBindViewHolder(LivekitMemberViewHolder holder, int position) {
        LivekitRoomMember member = members.get(position);
        holder.memberView.show(member);
        // The click listener is set on every bind so it captures the member now shown in this
        // recycled view.
        holder.memberView.setOnClickListener(v -> onItemClickedListener.onItemClicked(member, v));
    }

    @NonNull
    @Override
    public LivekitMemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView recyclerView = (RecyclerView) parent;
        // Computed on the first view created. The parent must be a RecyclerView with a
        // GridLayoutManager and a MeetingGridDecoration at index 0. Width 1080, span 2 and padding
        // 12 give (1080 - 36) / 2 = 522.
        if (itemHeight == 0) {
            int spanCount = ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
            int padding = ((MeetingGridDecoration) recyclerView.getItemDecorationAt(0)).getPadding();
            this.itemHeight = (recyclerView.getMeasuredWidth() - (spanCount + 1) * padding) / spanCount;
        }
        View view;
        if (viewType == TYPE_SELF) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_livekit_room_self, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_livekit_room_member, parent, false);
        }

        // Each tile fills its cell's width and takes itemHeight as its height.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        return new LivekitMemberViewHolder(view);
    }

    public void remove(LivekitRoomMember member) {
        // Members that are not found are ignored, with no notification.
        int index = members.indexOf(member);
        if (index >= 0) {
            members.remove(index);
            notifyItemRemoved(index);
        }
    }
}

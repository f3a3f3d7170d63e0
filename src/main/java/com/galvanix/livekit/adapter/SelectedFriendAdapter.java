/*
 * Keeps an ordered list of picked friends with no duplicates and shows each one as an avatar chip
 * in a RecyclerView. add and remove change the list and report the exact position, so the row
 * animates only that chip. Binding loads the friend's logo through App.getLogo, with a default
 * head image as fallback, and tags the view with the friend. A tap then comes back through this
 * adapter to the registered listener, which receives that friend and the tapped view.
 */
package com.galvanix.livekit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.app.App;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.listener.OnItemClickedListener;
import com.galvanix.livekit.widget.WebImageView;
import com.galvanix.meeting.plugin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The row of picked contacts' avatars. Each chip's root view is the WebImageView itself, tagged
 * with its friend.
 */
public class SelectedFriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * contains and indexOf match entries with Friend.equals, so what counts as a duplicate or a
     * match depends on that method.
     */
    private final List<Friend> friendList = new ArrayList<>();
    private OnItemClickedListener<Friend> onItemClickedListener;

    /**
     * A friend already in the row is ignored.
     */
    public void add(Friend friend) {
        if (friendList.contains(friend)) {
            return;
        }
        friendList.add(friend);
        // The new friend is always appended, so its position is the last index; with two chips
        // already shown, the new one is inserted at position 2.
        notifyItemInserted(friendList.size() - 1);
    }

    public void remove(Friend friend) {
        int index = friendList.indexOf(friend);
        // A friend who is not in the row is ignored, so removing twice is harmless.
        if (index == -1) {
            return;
        }
        // The list shrinks before the notification, using the same index; removing B from [A, B,
        // C] leaves [A, C] and reports position 1.
        friendList.remove(index);
        notifyItemRemoved(index);
    }

    @Override
    public int getItemCount() {
        return friendList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Friend friend = friendList.get(position);
        // The cast only works while the root of item_selected_friend is a WebImageView.
        WebImageView icon = (WebImageView) holder.itemView;
        icon.load(App.getLogo(friend.id), R.drawable.icon_def_head);
        icon.setTag(friend);
        icon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // setOnItemClickedListener must be called before any chip can be tapped.
        onItemClickedListener.onItemClicked((Friend) v.getTag(), v);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The anonymous subclass is needed only because RecyclerView.ViewHolder is abstract;
        // attachToRoot is false because RecyclerView adds the view itself.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected_friend, parent, false)) {
        };
    }

    public void setOnItemClickedListener(OnItemClickedListener<Friend> onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }
}

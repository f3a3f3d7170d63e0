/*
 * Shows meeting chat messages in arrival order. The sent or received layout is chosen by whether
 * the message uid matches the current user's id, which is captured when the adapter is built.
 */
package com.galvanix.livekit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.adapter.holder.MeetingMessageViewHolder;
import com.galvanix.livekit.app.App;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.entity.MeetingMessage;
import com.galvanix.meeting.plugin.R;

import java.util.LinkedList;
import java.util.List;

public class MeetingMessageAdapter extends RecyclerView.Adapter<MeetingMessageViewHolder> {

    private static final int TYPE_SELF = 0;
    private static final int TYPE_MEMBER = 1;
    /**
     * Read once at construction, so it keeps the id that AppConfig held then.
     */
    private final long uid = AppConfig.CURR_UID;
    private final List<MeetingMessage> messages = new LinkedList<>();

    public void add(MeetingMessage message) {
        messages.add(message);
        // The new message is the last item. With three messages, adding a fourth notifies position
        // 3.
        notifyItemInserted(messages.size() - 1);
    }


    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The uid is a string, so the self id is compared in its string form.
        return messages.get(position).getUid().equals(String.valueOf(uid)) ? TYPE_SELF : TYPE_MEMBER;
    }

    @Override
    public void onBindViewHolder(MeetingMessageViewHolder holder, int position) {
        MeetingMessage message = messages.get(position);
        holder.icon.load(App.getLogo(message.getUid()));
        holder.name.setText(message.getName());
        holder.content.setText(message.getContent());
    }

    @NonNull
    @Override
    public MeetingMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_SELF) {
            // The "to" layout is used for the user's own messages and the "from" layout for
            // everyone else's.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_meeting_message_to_text, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_meeting_message_from_text, parent, false);
        }
        return new MeetingMessageViewHolder(view);
    }

}

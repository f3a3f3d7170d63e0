/*
 * Renders a contact picker: friends are sorted by NameAscComparator after their first pinyin
 * character is computed, and header characters can mark the sections. contentList mixes Character
 * headers and Friend rows, and the view type is chosen by instanceof. Checking a box adds the
 * friend to selectedList and asks OnContactHandleListener, which can refuse the choice. In single
 * mode a row tap reports a click instead. onDataSetChanged rebuilds the rows, and charVisible only
 * takes effect at that rebuild.
 */
package com.galvanix.livekit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.adapter.comparator.NameAscComparator;
import com.galvanix.livekit.adapter.holder.FriendViewHolder;
import com.galvanix.livekit.adapter.holder.TextViewHolder;
import com.galvanix.livekit.app.App;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.listener.OnContactHandleListener;
import com.galvanix.livekit.tools.AppTools;
import com.galvanix.livekit.tools.CharacterParser;
import com.galvanix.meeting.plugin.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendSelectorAdapter extends RecyclerView.Adapter implements View.OnClickListener  ,CompoundButton.OnCheckedChangeListener{

    private static final  int TYPE_CHAR = 1;
    private static final  int TYPE_CONTACTS = 2;

    /**
     * The search text that AppTools.highlight marks inside each friend's name.
     */
    private  String keyword;
    private  boolean charVisible = true;
    private  boolean singleMode = false;

    /**
     * Holds Character headers and Friend rows in display order.
     */
    private final ArrayList<Object> contentList = new ArrayList<>();
    /**
     * Only contentList is cleared on rebuild, so selections survive a new search or filter.
     */
    private final ArrayList<Friend> selectedList = new ArrayList<>();

    private OnContactHandleListener onContactHandleListener;

    private void buildContentList(List<Friend> dataList){
        for (Friend friend:dataList){
            // Sets firstPinyin on the caller's Friend objects, and Collections.sort reorders the
            // caller's list in place.
            friend.firstPinyin = CharacterParser.getFirstPinYinChar(friend.name);
        }
        Collections.sort(dataList,new NameAscComparator());
        if(!charVisible){
            contentList.addAll(dataList);
            return;
        }

        for (Friend friend: dataList){
            Character indexChar = friend.firstPinyin.charAt(0);
            // Each initial gets one header, placed before the first friend that has it. Initials
            // B, C, C give ['B', Bao, 'C', Chen, Cui].
            if(!contentList.contains(indexChar)){
                contentList.add(indexChar);
            }
            contentList.add(friend);
        }
    }

    /**
     * Adds to the selection without a duplicate check or a refresh, so rows already on screen show
     * it only after they are rebound.
     */
    public void addSelected(Friend friend){
        selectedList.add(friend);
    }

    @Override
    public int getItemCount() {
        return contentList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return contentList.get(position) instanceof Friend?TYPE_CONTACTS:TYPE_CHAR;
    }

    /**
     * Returns -1 when no header exists for that character, which is always the case when
     * charVisible was false at rebuild.
     */
    public int getPositionForSection(char indexChar){
        return contentList.indexOf(indexChar);
    }

    public int getSelectedCount() {
        return selectedList.size();
    }

    /**
     * Returns the live list, so a caller's changes affect what the checkboxes show.
     */
    public ArrayList<Friend> getSelectedList() {
        return selectedList;
    }

    public boolean isEmpty(){
        return contentList.isEmpty();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof FriendViewHolder){
            FriendViewHolder viewHolder = (FriendViewHolder) holder;
            Friend friend = (Friend) contentList.get(position);
            viewHolder.icon.load(App.getLogo(friend.id), R.drawable.icon_def_head);
            viewHolder.name.setText(AppTools.highlight(friend.name,keyword));
            holder.itemView.setOnClickListener(this);

            // The listener is detached before setChecked so rebinding a recycled row does not fire
            // onCheckedChanged and change the selection.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(selectedList.contains(friend));
            viewHolder.checkBox.setOnCheckedChangeListener(this);
            viewHolder.checkBox.setTag(friend);

            // The hidden box still carries the friend tag that onClick reads in single mode.
            if(singleMode){
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
            }

        }

        // The header text is the stored Character.
        if(holder instanceof TextViewHolder && contentList.get(position) instanceof Character){
            TextViewHolder viewHolder = (TextViewHolder) holder;
            String indexChar = contentList.get(position).toString();
            viewHolder.textView.setText(indexChar);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Friend friend = (Friend) buttonView.getTag();
        // The friend is added before the listener is asked. On refusal, setChecked(false)
        // re-enters this method with isChecked false, which removes the friend and reports
        // onContactCanceled before the remove below runs.
        if(isChecked){
            selectedList.add(friend);
            boolean result = onContactHandleListener.onContactSelected(friend);
            if(!result){
                buttonView.setChecked(false);
                selectedList.remove(friend);
            }
        }else {
            selectedList.remove(friend);
            onContactHandleListener.onContactCanceled(friend);
        }
    }

    @Override
    public void onClick(View v) {
        // The row view is searched for its checkbox, which holds the friend as its tag.
        CheckBox checkBox = v.findViewById(R.id.checkBox);
        if(singleMode){
            Friend friend =  (Friend) checkBox.getTag();
            onContactHandleListener.onContactClicked(friend);
            return;
        }
        // Toggling the box routes multi-select taps through onCheckedChanged.
        checkBox.setChecked(!checkBox.isChecked());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType==TYPE_CHAR){
            return new TextViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_contact_char, parent, false));
        }
        return new FriendViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend_selector, parent, false));
    }

    public void onDataSetChanged(List<Friend> data,String keyword) {
        // Runs clear, keyword, rebuild, then a full refresh; the keyword must be set before
        // binding so highlights match the new rows.
        contentList.clear();
        this.keyword = keyword;
        this.buildContentList(data);
        super.notifyDataSetChanged();
    }

    public void setCharVisible(boolean visible) {
        this.charVisible = visible;
    }

    public void setOnContactHandleListener(OnContactHandleListener onContactHandleListener) {
        this.onContactHandleListener = onContactHandleListener;
    }

    public void setSingleMode(boolean singleMode) {
        this.singleMode = singleMode;
    }
}

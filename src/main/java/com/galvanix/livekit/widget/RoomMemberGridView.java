/*
 * Shows the people in a call as a two-column grid of tiles, with screen-share tiles placed ahead
 * of member tiles through one ConcatAdapter. Members arrive from a signaling uid/name map, from
 * the LiveKit room on connect and reconnect, and from participant events; track events are routed
 * by kind and source to the tile tagged with the participant's uid. After each layout pass,
 * padding and header background are switched depending on whether the grid overflows the app bar
 * and bottom menu bar. onFinishInflate sets the adapter, onAttachedToWindow finds the sibling bars
 * and the layout manager, and setRoom must run before any tile click or removal.
 */
package com.galvanix.livekit.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.adapter.LivekitGridMemberAdapter;
import com.galvanix.livekit.adapter.LivekitScreencastAdapter;
import com.galvanix.livekit.api.MeetingServiceManager;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.dialog.MemberActionDialog;
import com.galvanix.livekit.entity.LivekitRoom;
import com.galvanix.livekit.entity.LivekitRoomMember;
import com.galvanix.livekit.entity.LivekitScreencast;
import com.galvanix.livekit.listener.OnItemClickedListener;
import com.galvanix.livekit.listener.OnItemOperationListener;
import com.galvanix.livekit.listener.OnRoomParticipantEventListener;
import com.galvanix.livekit.room.ParticipantCompat;
import com.galvanix.livekit.tools.AppTools;
import com.galvanix.meeting.plugin.R;
import com.google.android.material.appbar.AppBarLayout;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.Room;
import io.livekit.android.room.participant.Participant;
import io.livekit.android.room.participant.RemoteParticipant;
import io.livekit.android.room.track.Track;
import io.livekit.android.room.track.TrackPublication;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RoomMemberGridView extends RecyclerView implements View.OnLayoutChangeListener, OnRoomParticipantEventListener, OnItemClickedListener<LivekitRoomMember>, OnItemOperationListener<LivekitRoomMember> {

    /**
     * Constructed with this view, which implements both the item-click and item-operation listener
     * interfaces.
     */
    private final LivekitGridMemberAdapter memberAdapter = new LivekitGridMemberAdapter(this);
    private final LivekitScreencastAdapter screencastAdapter = new LivekitScreencastAdapter();

    private AppBarLayout appBar;
    private ViewGroup bottomMenuBar;
    private GridLayoutManager layoutManager;
    private MemberActionDialog memberActionDialog;
    private LivekitRoom room;

	public RoomMemberGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Sorts the given list in place by ascending join time before handing it to the adapter, so
     * callers must pass a mutable list.
     */
    private void addMember(List<LivekitRoomMember> members) {
        members.sort(Comparator.comparingLong(LivekitRoomMember::getJoinedAt));

        memberAdapter.add(members);
    }

    /**
     * True when the grid can still scroll down, or when the first visible tile's top, in window
     * coordinates, lies above the app bar's bottom edge; for example, a 120 px app bar and a tile
     * top at y=80 gives true. It gives false when no item is visible or that item has no view yet.
     */
    private boolean canScrollVertically() {
        if(canScrollVertically(1)){
            return true;
        }

        int index = layoutManager.findFirstVisibleItemPosition();
        if(index < 0){
            return false;
        }

        View firstVisibleItem = layoutManager.findViewByPosition(index);
        if(firstVisibleItem == null){
            return false;
        }

        int[] location = new int[2];
        firstVisibleItem.getLocationInWindow(location);

        return location[1] < appBar.getMeasuredHeight();
    }

    /**
     * Tiles carry the participant uid as their view tag; a null result means no matching tile is
     * currently a child, and every caller then skips the update.
     */
    private LivekitRoomMemberView findMemberView(Participant participant) {
        return findViewWithTag(ParticipantCompat.getUid(participant));
    }

    /**
     * Only name, uid and the participant are filled in; join time is left at its default.
     */
    private LivekitRoomMember make(Participant participant){
        LivekitRoomMember member = new LivekitRoomMember();
        member.name = ParticipantCompat.getName(participant);
        member.uid = ParticipantCompat.getUid(participant);
        member.participant = participant;
        return member;
    }

    private void onCameraVideoStateChanged(Participant participant, boolean subscribed) {
        LivekitRoomMemberView memberView = findMemberView(participant);
        if (memberView != null) {
            memberView.switchVideoRenderer(participant, subscribed);
        }
    }

    private void onMicrophoneStateChanged(Participant participant, boolean subscribed) {
        LivekitRoomMemberView memberView = findMemberView(participant);
        if (memberView != null) {
            memberView.onMicrophoneStateChanged(subscribed);
        }
    }

    private void onScreenShareStateChanged(Participant participant, TrackPublication trackPublication, boolean subscribed) {
        LivekitRoomMemberView memberView = findMemberView(participant);
        if (memberView != null) {
            memberView.switchScreenSharingView(participant,subscribed);
        }

        // A subscribed event whose publication has no track also takes the removal branch, so the
        // share tile is dropped and the closed broadcast is sent.
        if (subscribed && trackPublication.getTrack() != null) {
            screencastAdapter.add(LivekitScreencast.of(participant, trackPublication));
        } else {
            screencastAdapter.remove(LivekitScreencast.of(participant, trackPublication));

            //屏幕共享关闭
            Intent intent = new Intent("com.galvanix.meeting.plugin.ACTION_MEETING_VIDEO_CLOSED");
            intent.putExtra("ATTR_UID", ParticipantCompat.getUid(participant));
            AppTools.sendLocalBroadcast(AppConfig.APPLICATION, intent);

        }
    }

    /**
     * A null publication is ignored; each check runs on its own, so audio goes to the microphone
     * state, the camera source to the video renderer and the screen-share source to the share tile
     * and screencast list.
     */
    private void onStreamStateChanged(Participant participant, TrackPublication publication, boolean subscribed) {
        if (publication != null && publication.getKind() == Track.Kind.AUDIO) {
            onMicrophoneStateChanged(participant, subscribed);
        }

        if (publication != null && publication.getSource() == Track.Source.CAMERA) {
            onCameraVideoStateChanged(participant, subscribed);
        }


        if (publication != null && publication.getSource() == Track.Source.SCREEN_SHARE) {
            onScreenShareStateChanged(participant, publication, subscribed);
        }
    }

    /**
     * Adds the participant only when no member with its uid exists yet, so repeated reconnect or
     * track events do not create duplicate tiles.
     */
    private void recoverMemberFromEvent(Participant participant){
        if(memberAdapter.contains(ParticipantCompat.getUid(participant))){
            return;
        }

        memberAdapter.add(make(participant));
    }

    /**
     * 加入会议成员 , 仅信令
     */
    public void addMember(Map<Long, String> member) {
        // Each map key becomes the uid as a decimal string and each value the name; these members
        // carry no participant.
        List<LivekitRoomMember> temp = new ArrayList<>();
        for(Map.Entry<Long,String> entry : member.entrySet()){
            LivekitRoomMember roomMember = new LivekitRoomMember();
            roomMember.name = entry.getValue();
            roomMember.uid = String.valueOf(entry.getKey());
            temp.add(roomMember);
        }

        addMember(temp);
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The parent must contain views with the appbar and bottom_menu_bar ids, since
        // onLayoutChange and canScrollVertically read their heights.
        ViewGroup roomPage = ((ViewGroup) getParent());
        appBar = roomPage.findViewById(R.id.appbar);
        bottomMenuBar = roomPage.findViewById(R.id.bottom_menu_bar);

        addOnLayoutChangeListener(this);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        // With change animations off, rebinding a tile after a track or quality update does not
        // run a crossfade.
        animator.setSupportsChangeAnimations(false);

        setItemAnimator(animator);
        // The layout manager field is assigned here and is read later by canScrollVertically.
        setLayoutManager(layoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false));
        addItemDecoration(new MeetingGridDecoration());
    }

    @Override
    public void onConnectionQualityChanged(RoomEvent.ConnectionQualityChanged event) {
        LivekitRoomMemberView memberView = findMemberView(event.getParticipant());
        if(memberView != null){
            memberView.switchConnectionQuality(event.getQuality());
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Screencast items come first in the concatenated list, so shares sit above every member
        // tile.
        setAdapter(new ConcatAdapter(screencastAdapter, memberAdapter));
    }

    @Override
    public void onItemClicked(LivekitRoomMember item, View view) {
        // memberActionDialog is created in setRoom, so that must have been called before any tile
        // is clicked.
        memberActionDialog.show(item);
    }

    @Override
    public void onItemRemoved(LivekitRoomMember member) {
        // The uid must parse as a long; the server-side removal is requested before both the
        // member tile and any screencast tile are dropped locally.
        MeetingServiceManager.remove(room.getTag(),Long.parseLong(member.uid));
        memberAdapter.remove(member);
        screencastAdapter.remove(LivekitScreencast.of(member));
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // When content overflows and a padding is still zero, the top and bottom padding are set
        // to the bar heights (app bar 120 px and menu bar 160 px give 120/160) so the first and
        // last tiles can scroll clear of the bars. The jump to the top happens only while idle, so
        // it never interrupts a drag.
        if(canScrollVertically() && (getPaddingTop() == 0 || getPaddingBottom() == 0)){
            int headerHeight = appBar.getMeasuredHeight();
            int footerHeight = bottomMenuBar.getMeasuredHeight();
            setPadding(0,headerHeight,0, footerHeight);

            if(getScrollState() == SCROLL_STATE_IDLE){
                scrollToPosition(0);
            }

            appBar.setBackgroundResource(R.drawable.black_header_background_dark);
        }

        // The padding checks in both blocks keep each change from repeating on every layout pass;
        // with no overflow the padding returns to zero and the lighter header is restored.
        if(!canScrollVertically() && (getPaddingTop() > 0 || getPaddingBottom() > 0)){
            setPadding(0,0,0, 0);
            appBar.setBackgroundResource(R.drawable.black_header_background);
        }
    }

    /**
     * The local participant is added first, then each remote participant goes through the same
     * path as a live connect event.
     */
    public void onLivekitRoomConnected(Room room) {
        //本地自己
        memberAdapter.add(make(room.getLocalParticipant()));

        //远端连接的用户
        for (RemoteParticipant participant : room.getRemoteParticipants().values()) {
            onParticipantConnectedEvent(participant);
        }
    }

    /**
     * Reconnection goes through recoverMemberFromEvent, so only participants missing from the grid
     * are added back.
     */
    public void onLivekitRoomReconnected(Room room) {
        for (RemoteParticipant participant : room.getRemoteParticipants().values()) {
            onParticipantReconnectedEvent(participant);
        }
    }

    @Override
    public void onLocalTrackStateChangeEvent(Participant participant, TrackPublication publication, boolean subscribed) {
        onStreamStateChanged(participant, publication, subscribed);
    }

    @Override
    public void onParticipantConnectedEvent(RoomEvent.ParticipantConnected event) {
        onParticipantConnectedEvent(event.getParticipant());
    }

    public void onParticipantConnectedEvent(RemoteParticipant participant){
        memberAdapter.add(make(participant));
    }

    @Override
    public void onParticipantDisconnectedEvent(RoomEvent.ParticipantDisconnected event) {
        // Drops both the leaving participant's member tile and any screencast tile it owned.
        memberAdapter.remove(make(event.getParticipant()));
        screencastAdapter.remove(LivekitScreencast.of(event.getParticipant()));
    }

    public void onParticipantReconnectedEvent(RemoteParticipant participant) {
        recoverMemberFromEvent(participant);
    }

    @Override
    public void onRemoteTrackStateChangeEvent(Participant participant, TrackPublication publication, boolean subscribed) {
        // Recovering first ensures a tile exists before routing, so a track event from an unseen
        // participant still gets a tile to update.
        recoverMemberFromEvent(participant);
        onStreamStateChanged(participant, publication, subscribed);
    }

    /**
     * Only the uid is set, and only the member tile is removed; screencast tiles for that uid
     * remain.
     */
    public void removeMember(String uid) {
        LivekitRoomMember member = new LivekitRoomMember();
        member.uid = uid;
        memberAdapter.remove(member);
    }

    public void setRoom(LivekitRoom room) {
        this.room = room;
        // A new dialog is built on each call, bound to the given room with this view as its
        // operation listener.
        this.memberActionDialog = new MemberActionDialog(getContext(), room,this);
    }
}

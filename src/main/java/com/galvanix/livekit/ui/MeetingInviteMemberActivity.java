/*
 * Lets the user pick friends to invite into a running meeting and returns the picks to the calling
 * screen. The friend selector's adapter holds the selection, and the confirm button's count label
 * is refreshed after each select and cancel. On confirm, the selected ids and names go into an
 * invite request, which is returned with RESULT_OK.
 */
package com.galvanix.livekit.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.galvanix.livekit.api.request.MeetInviteRequest;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.meeting.plugin.R;

import java.util.stream.Collectors;

/**
 * 会议里 邀请与会人员
 */
public class MeetingInviteMemberActivity extends FriendSelectorActivity {


    @Override
    public int getToolbarTitle() {
        return R.string.title_invite_meeting_member;
    }

    @Override
    public void onConfirmMenuClicked() {
        // At least one friend must be picked; with none, a toast names the minimum of 1 and the
        // screen stays open.
        if (adapter.getSelectedCount() < 1) {
            showToastView(getString(R.string.tips_call_room_member_min, 1));
            return;
        }
        MeetInviteRequest request = new MeetInviteRequest();
        // Maps each friend id to its name; with Collectors.toMap, a repeated id would throw
        // IllegalStateException.
        request.setMember(adapter.getSelectedList().stream().collect(Collectors.toMap(f -> f.id, f -> f.name)));

        Intent intent = new Intent();
        intent.putExtra(MeetInviteRequest.class.getName(), request);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    @Override
    public void onContactCanceled(Friend contact) {
        super.onContactCanceled(contact);
        button.setText(getString(R.string.label_call_room_member_count, adapter.getSelectedCount()));
    }

    @Override
    public boolean onContactSelected(Friend contact) {
        super.onContactSelected(contact);
        button.setText(getString(R.string.label_call_room_member_count, adapter.getSelectedCount()));
        return true;
    }


    @Override
    protected void onCreateMenuButton(Button button) {
        // With nothing selected, the button keeps whatever label and enabled state it was created
        // with.
        if (adapter.getSelectedCount() > 0) {
            button.setText(getString(R.string.label_call_room_member_count, adapter.getSelectedCount()));
            button.setEnabled(true);
        }
    }
}

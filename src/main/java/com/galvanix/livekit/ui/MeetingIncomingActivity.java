/*
 * Shows an incoming meeting invitation. It reads the room and the inviting friend from the intent,
 * stops the incoming notification service, shows the friend's name, avatar and the meeting title,
 * and rings until destroyed. Join closes any open meeting screens and launches the callee screen
 * with the room; reject reports the room tag to the server.
 */
package com.galvanix.livekit.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvanix.livekit.api.MeetingServiceManager;
import com.galvanix.livekit.app.App;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.entity.LivekitRoom;
import com.galvanix.livekit.service.RoomIncomingNotificationService;
import com.galvanix.livekit.tools.AppTools;
import com.galvanix.livekit.tools.CallingRingManager;
import com.galvanix.livekit.widget.WebImageView;
import com.galvanix.meeting.plugin.R;

public class MeetingIncomingActivity extends AppCompatActivity {

	private Friend friend;
	private LivekitRoom room;
	private CallingRingManager ringManager;

	private void initControlButtonView() {
		findViewById(R.id.join_button).setOnClickListener(v -> {
			// Both meeting screens are finished first so that only one meeting runs at a time.
			App.finish(LivekitMeetingCalleeActivity.class);
			App.finish(LivekitMeetingCallerActivity.class);
			Intent intent = new Intent(this,LivekitMeetingCalleeActivity.class);
			// A new task is used because the caller screen removes its whole task when it
			// finishes.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(LivekitRoom.class.getName(),room);
			startActivity(intent);
			MeetingIncomingActivity.this.finish();
		});

		findViewById(R.id.reject_button).setOnClickListener(v -> {
			MeetingServiceManager.reject(room.getTag());
			MeetingIncomingActivity.this.finish();
		});
	}

	private void initMeetingInfoView() {
		TextView titleView        = findViewById(R.id.title);
		TextView subtitleView     = findViewById(R.id.subtitle);
		TextView nameView         = findViewById(R.id.name);
		nameView.setText(friend.name);


		// The title is shown only when the exact title is non-empty; otherwise it keeps its layout
		// default.
		if(!TextUtils.isEmpty(room.getExactTitle())) {
			titleView.setText(room.getExactTitle());
			titleView.setVisibility(View.VISIBLE);
		}

		WebImageView iconView     = findViewById(R.id.icon);
		iconView.load(App.getLogo(friend.id));

		subtitleView.setText(R.string.label_meeting_incoming_subtitle);
	}

	/**
	 * Back does nothing, so the user has to join or reject.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The full screen takes over from the incoming notification service.
		stopService(new Intent(this,RoomIncomingNotificationService.class));
		setContentView(R.layout.activity_meeting_incoming);
		room = (LivekitRoom) getIntent().getSerializableExtra(LivekitRoom.class.getName());

		friend = (Friend) getIntent().getSerializableExtra(Friend.class.getName());

		initMeetingInfoView();
		initControlButtonView();
		ringManager = new CallingRingManager();
		ringManager.playRingtone();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The ring stops here, which covers both join and reject because both finish the activity.
		ringManager.stop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		/* 判断非法越界 */
		if (event.getAction() == MotionEvent.ACTION_DOWN && AppTools.isOutOfBounds(this, event)) {
			// A touch-down outside the window bounds is consumed and never reaches default
			// handling.
			return true;
		}

		return super.onTouchEvent(event);
	}

}

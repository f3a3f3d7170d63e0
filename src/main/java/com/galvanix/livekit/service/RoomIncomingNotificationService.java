/*
 * Rings for an incoming meeting call and lets the user answer or decline it from a foreground
 * notification or, with overlay permission, a floating window at the top of the screen.
 * onStartCommand reads the caller Friend and the LivekitRoom from the intent, registers for CIM
 * messages and for the notification-action broadcasts, and arms a 60-second timeout before
 * building the notification and the window. Accepting, rejecting or a matching message from
 * another device each end in stopSelf, and onDestroy then unregisters everything through
 * releaseResource. The timeout calls releaseResource alone. friend and room must be set before
 * either builder runs, because both read them without null checks.
 */
package com.galvanix.livekit.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.galvanix.livekit.api.MeetingServiceManager;
import com.galvanix.livekit.app.App;
import com.galvanix.livekit.cim.CIMEventObserver;
import com.galvanix.livekit.cim.CIMObserverManager;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.entity.LivekitRoom;
import com.galvanix.livekit.listener.CloudImageLoadListener;
import com.galvanix.livekit.tools.AppTools;
import com.galvanix.livekit.tools.CallingRingManager;
import com.galvanix.livekit.tools.CloudImageLoaderFactory;
import com.galvanix.livekit.ui.LivekitMeetingCalleeActivity;
import com.galvanix.livekit.ui.LivekitMeetingCallerActivity;
import com.galvanix.livekit.ui.MeetingIncomingActivity;
import com.galvanix.livekit.widget.WebImageView;
import com.galvanix.meeting.plugin.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Objects;

public class RoomIncomingNotificationService extends Service implements CIMEventObserver {

	/**
	 * Receives the hang-up and join broadcasts sent by the notification actions. It is registered
	 * in onStartCommand and unregistered in onDestroy.
	 */
	private RejectReceiver rejectReceiver;
	private LivekitRoom room;
	private Friend friend;
	private CallingRingManager ringManager;
	private View floatWindowView;
	private WindowManager windowManager;
	/**
	 * App logo bitmap. It is the notification's small icon and also the large icon when the caller
	 * avatar fails to load.
	 */
	private Bitmap notifySmallIcon;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		ringManager = new CallingRingManager();
		rejectReceiver = new RejectReceiver();
		notifySmallIcon = AppTools.getAppLogo(this);
	}

	private void buildFloatWindow() {

		// Without overlay permission no window is added and floatWindowView stays null, which
		// releaseResource allows for.
		if (!Settings.canDrawOverlays(this)) {
			return;
		}

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		layoutParams.format = PixelFormat.RGBA_8888;
		layoutParams.gravity = Gravity.TOP;
		// Not focusable leaves key input with the app underneath, and not touch modal lets touches
		// outside this window reach the windows below.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		floatWindowView = LayoutInflater.from(this).inflate(R.layout.layout_meeting_incoming_float_view, null, false);

		windowManager.addView(floatWindowView, layoutParams);

		FloatingActionButton buttonClose = floatWindowView.findViewById(R.id.button_off);
		FloatingActionButton buttonAgree = floatWindowView.findViewById(R.id.button_on);
		buttonClose.setOnClickListener(v -> onRejectClicked());
		buttonAgree.setOnClickListener(v -> onAgreeClicked());

		WebImageView logo = floatWindowView.findViewById(R.id.logo);
		TextView name = floatWindowView.findViewById(R.id.name);
		TextView desc = floatWindowView.findViewById(R.id.description);

		// The avatar comes from App.getLogo for the caller id, the same source the notification's
		// large icon downloads.
		logo.load(App.getLogo(friend.id));
		name.setText(friend.name);
		desc.setText(getString(R.string.title_notify_meeting_incoming));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		CIMObserverManager.register(this);
		ContextCompat.registerReceiver(this, rejectReceiver, rejectReceiver.getIntentFilter(),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		AppTools.screenLightOn();
		// A missing ATTR_TYPE gives 0. The value only becomes the timeout message's what code,
		// which handleMessage ignores.
		byte type = intent.getByteExtra("ATTR_TYPE", (byte) 0);

		friend = (Friend) intent.getSerializableExtra(Friend.class.getName());
		room = (LivekitRoom) intent.getSerializableExtra(LivekitRoom.class.getName());

		// After 60 000 ms the handler runs releaseResource, which silences the ring and removes
		// the window. The service itself stops only through the accept, reject or message paths.
		timeoutHandler.sendEmptyMessageDelayed(type, 60 * 1000);
		buildNotification();
		buildFloatWindow();
		return START_NOT_STICKY;
	}

	/**
	 * Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK. The room and friend are
	 * passed on under their class-name keys.
	 */
	private Intent getIncomingActivity() {
		Intent intent = new Intent(this, MeetingIncomingActivity.class);
		intent.putExtra(LivekitRoom.class.getName(), this.room);
		intent.putExtra(Friend.class.getName(), this.friend);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private void buildNotification() {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "REALTIME_CALL_INCOMING_NOTIFICATION");
		builder.setAutoCancel(false);
		builder.setOngoing(true);
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(IconCompat.createWithBitmap(notifySmallIcon));
		builder.setPriority(NotificationCompat.PRIORITY_MAX);

		// An empty exact title gives the generic incoming text. Otherwise the title is formatted
		// into the due-meeting string.
		if (TextUtils.isEmpty(room.getExactTitle())) {
			builder.setContentText(getString(R.string.title_notify_meeting_incoming));
			builder.setTicker(getString(R.string.title_notify_meeting_incoming));
		} else {
			builder.setContentText(getString(R.string.title_notify_due_meeting_incoming, room.getExactTitle()));
			builder.setTicker(getString(R.string.title_notify_due_meeting_incoming, room.getExactTitle()));
		}

		// setPackage scopes both broadcasts to this app so the not-exported receiver gets them.
		// Request codes 0 and 1 plus distinct actions keep them as two separate PendingIntents.
		builder.addAction(Menu.NONE, AppTools.getString(this, R.string.action_call_ignore),
				PendingIntent.getBroadcast(this, 0, new Intent("com.galvanix.meeting.plugin.ACTION_MEETING_HANG_UP").setPackage(getPackageName()),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		builder.addAction(Menu.NONE, AppTools.getString(this, R.string.action_meeting_join),
				PendingIntent.getBroadcast(this, 1, new Intent("com.galvanix.meeting.plugin.ACTION_MEETING_JOIN").setPackage(getPackageName()),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		// The request code is the room uid cast to int, so only its low 32 bits count.
		// FLAG_UPDATE_CURRENT refreshes the extras when the same code comes back.
		PendingIntent intent = PendingIntent.getActivity(this, (int) room.getUid(), getIncomingActivity(),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(intent);

		builder.setContentTitle(friend.name);
		// The first post starts foreground and the ringtone. The repost after the image load
		// passes false, so the ring is not restarted.
		showNotification(builder.build(), true);

		CloudImageLoaderFactory.get().downloadOnly(this, App.getLogo(friend.id), new CloudImageLoadListener() {
			@Override
			public void onImageLoadFailure(Object key) {
				// A failed load falls back to the app logo, so the notification is reposted either
				// way.
				onImageLoadSucceed(key, notifySmallIcon);
			}

			@Override
			public void onImageLoadSucceed(Object key, Bitmap bitmap) {
				builder.setLargeIcon(bitmap);
				showNotification(builder.build(), false);
			}
		});
	}

	private void onAgreeClicked() {

		// Any open callee or caller meeting screen is finished before the new callee screen opens
		// for this room.
		App.finish(LivekitMeetingCalleeActivity.class);
		App.finish(LivekitMeetingCallerActivity.class);

		Intent intent = new Intent(this, LivekitMeetingCalleeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(LivekitRoom.class.getName(), room);
		startActivity(intent);
		// stopSelf leads to onDestroy, which stops the ring and removes the window.
		stopSelf();
	}

	/**
	 * Handles both the hang-up and the join action. Each broadcast carries one action, so at most
	 * one branch runs per intent.
	 */
	public class RejectReceiver extends BroadcastReceiver {

		IntentFilter getIntentFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.galvanix.meeting.plugin.ACTION_MEETING_HANG_UP");
			filter.addAction("com.galvanix.meeting.plugin.ACTION_MEETING_JOIN");
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("com.galvanix.meeting.plugin.ACTION_MEETING_HANG_UP".equals(intent.getAction())) {
				onRejectClicked();
			}

			if ("com.galvanix.meeting.plugin.ACTION_MEETING_JOIN".equals(intent.getAction())) {
				onAgreeClicked();
			}
		}

	}

	private void onRejectClicked() {

		// The rejection is reported by room tag before the service stops.
		MeetingServiceManager.reject(room.getTag());
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// false drops foreground status without removing the notification in this call.
		stopForeground(false);
		unregisterReceiver(rejectReceiver);
		releaseResource();
	}

	Handler timeoutHandler = new Handler() {

		@Override
		public void handleMessage(@NonNull Message msg) {
			releaseResource();
		}
	};

	private void releaseResource() {
		// Clears the pending timeout so it cannot fire after an early stop.
		timeoutHandler.removeCallbacksAndMessages(null);
		ringManager.stop();
		// The window may never have been added, or may already be gone after a timeout, so it is
		// removed only while attached.
		if (this.floatWindowView != null && this.floatWindowView.isAttachedToWindow()) {
			windowManager.removeViewImmediate(this.floatWindowView);
		}
		CIMObserverManager.unregister(this);
	}

	private void showNotification(Notification notification, boolean enableRing) {
		// One fixed id, so every post replaces the same foreground notification.
		startForeground(74826113, notification);
		if (!enableRing) {
			return;
		}
		ringManager.playRingtone();
	}

	@Override
	public void onMessageReceived(Bundle attribute, com.galvanix.livekit.entity.Message message) {
		// "603" shows the accepted-elsewhere tip and "604" the rejected-elsewhere tip. Each
		// applies only when the content equals this room's tag, then stops the service. Messages
		// for other rooms are ignored.
		if ("603".equals(message.action)
				&& Objects.equals(room.getTag(), message.content)) {

			AppTools.showToastView(getApplicationContext(), R.string.tips_call_accept_other_device);
			stopSelf();
		}

		if ("604".equals(message.action)
				&& Objects.equals(room.getTag(), message.content)) {

			AppTools.showToastView(getApplicationContext(), R.string.tips_call_reject_other_device);
			stopSelf();
		}
	}
}

/*
 * Runs the meeting screen from the calling side. It reads a serialized LivekitRoom from the
 * intent, builds the member grid, and wraps a LivekitRoomCompat. If the room has no tag yet it
 * asks the server to create the room and a token; otherwise it only fetches a token. The HTTP
 * response stores the tag and connects. Room events keep the grid, the subtitle count and
 * localRoom's joined-member map in step, and data messages drive invites, rejections, kicks, chat
 * and open prompts. Minimizing hands a snapshot of localRoom to a notification service, and
 * onDestroy releases the room, restores audio and broadcasts a meeting summary.
 */
package com.galvanix.livekit.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.galvanix.livekit.api.MeetingServiceManager;
import com.galvanix.livekit.api.request.MeetCreateRequest;
import com.galvanix.livekit.api.request.MeetInviteRequest;
import com.galvanix.livekit.api.request.MeetRingRequest;
import com.galvanix.livekit.api.response.ApiResponse;
import com.galvanix.livekit.app.App;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.app.PermissionX;
import com.galvanix.livekit.constant.RoomAction;
import com.galvanix.livekit.dialog.MeetingPromptedOpenDialog;
import com.galvanix.livekit.dialog.MeetingQuitRoomDialog;
import com.galvanix.livekit.entity.LivekitRoom;
import com.galvanix.livekit.entity.LongStringMap;
import com.galvanix.livekit.entity.MeetingMessage;
import com.galvanix.livekit.entity.RoomMessage;
import com.galvanix.livekit.entity.RoomMetadata;
import com.galvanix.livekit.listener.HttpResponseListener;
import com.galvanix.livekit.listener.LivekitRoomMenuListener;
import com.galvanix.livekit.listener.OnLivekitRoomEventListener;
import com.galvanix.livekit.listener.OnQuitRoomMenuListener;
import com.galvanix.livekit.room.LivekitRoomCompat;
import com.galvanix.livekit.room.ParticipantCompat;
import com.galvanix.livekit.service.RoomLivingNotificationService;
import com.galvanix.livekit.tools.AppTools;
import com.galvanix.livekit.tools.VideoLivingManager;
import com.galvanix.livekit.widget.LivekitRoomBottomMenuView;
import com.galvanix.livekit.widget.LivekitRoomSpeakersView;
import com.galvanix.livekit.widget.RoomMemberGridView;
import com.galvanix.meeting.plugin.R;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.participant.Participant;
import io.livekit.android.room.track.CameraPosition;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kotlin.Unit;

/**
 * One instance serves as the room event listener, the bottom menu listener, the quit dialog
 * listener and the HTTP callback for room and token creation.
 */
public class LivekitMeetingCallerActivity extends CIMMonitorActivity implements AudioManager.OnAudioFocusChangeListener ,
																				LivekitRoomMenuListener,
																				OnLivekitRoomEventListener,
																				HttpResponseListener<String>,
																				OnQuitRoomMenuListener{

    //添加成员的code
    private static final int CODE_ADD_MEMBER = 123;
	//录屏code
	public static final int RECORD_SCREEN_CODE = 456;

    //本地房间信息
	protected LivekitRoom localRoom;
	/**
	 * Created in initLivekitRoom and released in onDestroy, so every callback that touches it
	 * assumes initComponents has already run.
	 */
	protected LivekitRoomCompat room;
	protected LivekitRoomBottomMenuView bottomMenuView;
	private RoomMemberGridView roomMemberGridView;
	private LivekitRoomSpeakersView activeSpeakersView;
	private MeetingQuitRoomDialog meetingQuitRoomDialog;
	private MeetingPromptedOpenDialog promptedOpenDialog;
	/**
	 * Fetched in onCreate before super.onCreate. It holds transient audio focus for the activity's
	 * lifetime, and that focus is abandoned in onDestroy.
	 */
	private AudioManager audioManager;
	//是否小窗运行
	private boolean isFloatingWindow;
    //是否已经连接成功
	private boolean isConnected      = false;

	/**
	 * Registers this activity and the grid as listeners before any connect can happen, so the
	 * first connected event reaches both. It must run after initMemberGridView because it passes
	 * roomMemberGridView. It ends by starting the HTTP request whose response triggers the
	 * connect.
	 */
	private void initLivekitRoom() {
		setTaskDescription(new ActivityManager.TaskDescription(localRoom.getTitle()));
		setTitle(localRoom.getTitle());
		room = new LivekitRoomCompat();
		room.addRoomEventListener(this);
		room.addParticipantEventListener(roomMemberGridView);
		updateSubtitle();
		createRoomOrToken();
	}

	/**
	 * Adds the local member first so the user's own tile appears before the room connects.
	 */
	private void initMemberGridView() {
		roomMemberGridView = findViewById(R.id.gridView);
        roomMemberGridView.addMember(localRoom.getMember());
        roomMemberGridView.setRoom(localRoom);
		activeSpeakersView = findViewById(R.id.active_speakers);
	}

	/**
	 * The count comes from room.getMemberCount(). It is refreshed on connect, member join and
	 * leave, reconnect and speaker changes.
	 */
	private void updateSubtitle() {
	   toolbar.setSubtitle(getString(R.string.subtitle_meet_members,room.getMemberCount()));
	}

	/**
	 * If either permission is missing, both are requested under code 7586, and
	 * onRequestPermissionsResult handles the answer. Any permission that is already granted
	 * applies localRoom's wanted state right away. For example, with the camera granted and the
	 * mic not, the camera follows isLocalCameraOn and the mic waits for the result.
	 */
	public void checkAudioCameraPermission() {
		if (!PermissionX.hasAllPermissions(this,Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO)) {
			PermissionX.requestPermissions(this,7586, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		}


		//这里已有权限并开启会议时，自动打开麦克风/摄像头按钮
		if (PermissionX.hasAllPermissions(this,Manifest.permission.CAMERA)) {
			room.setCameraEnabled(localRoom.isLocalCameraOn());
		}

		if (PermissionX.hasAllPermissions(this,Manifest.permission.RECORD_AUDIO)) {
			room.setMicrophoneEnabled(isLocalMicrophoneOn());
		}
	}


    /**
     * A null tag means no server room exists yet, so the room and token are created from the
     * current name and the TITLE extra. A tag means the room exists, so only a token is fetched.
     * Both paths report back to onHttpResponse or onHttpException.
     */
    protected void createRoomOrToken() {
		//初次进入会议由主持人客户端创建房间
		if(localRoom.getTag() == null) {
			MeetCreateRequest request = new MeetCreateRequest();
			request.setName(AppConfig.CURR_NAME);
			request.setTitle(getIntent().getStringExtra("TITLE"));
			MeetingServiceManager.createRoomAndToken(request,this);
			return;
		}


		//房间已存在，只获取入会token
		MeetingServiceManager.createToken(localRoom.getTag(),this);
	}

	/**
	 * Every finish() in this class, whether from quit, kick or host close, therefore also removes
	 * the task from recents.
	 */
	@Override
	public void finish() {
		//会议结束，所以该页面需要销毁任务并回收内存
		super.finishAndRemoveTask();
	}

	@Override
	protected int getContentLayout() {
		return R.layout.activity_livekit_meet;
	}

	/**
	 * The toggle shows the local mic state and is disabled while localRoom reports the room as
	 * muted.
	 */
	protected void initBottomMenuView() {
		bottomMenuView = findViewById(R.id.bottom_menu_bar);
		bottomMenuView.setMicrophoneOn(isLocalMicrophoneOn());
		bottomMenuView.setMicrophoneEnable(!localRoom.isMuted());
	}

	/**
	 * Order matters here. localRoom is read first because every init method uses it, the grid is
	 * built before the room because the room registers it as a participant listener, and the
	 * bottom menu is built last.
	 */
	@Override
	public void initComponents() {
		super.setStatusBarColor(Color.TRANSPARENT);
		localRoom = (LivekitRoom) getIntent().getSerializableExtra(LivekitRoom.class.getName());
		initMemberGridView();
		initLivekitRoom();
		initBottomMenuView();
		meetingQuitRoomDialog = new MeetingQuitRoomDialog(this);
		meetingQuitRoomDialog.setOnQuitRoomMenuListener(this);
	}

	protected boolean isLocalMicrophoneOn() {
		return localRoom.isLocalMicrophoneOn();
	}

	@Override
	protected boolean isWindowFullscreen() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//录屏权限
		if (resultCode == Activity.RESULT_OK && requestCode == RECORD_SCREEN_CODE) {
			// The lambda runs if sharing later fails to start and puts the button back to
			// rejected. The accepted state is set straight after the call.
			room.setScreenShareEnable(this, data, () -> {
				bottomMenuView.onScreencastRejected();
				return Unit.INSTANCE;
			});
			bottomMenuView.onScreencastAccepted();
		}

		if (resultCode != Activity.RESULT_OK && requestCode == RECORD_SCREEN_CODE) {
			bottomMenuView.onScreencastRejected();
		}

		if (resultCode == Activity.RESULT_OK && requestCode == CODE_ADD_MEMBER) {
			// The request is tagged with the current room before it is sent. The member is added
			// to the grid immediately, before they actually join.
			MeetInviteRequest request = (MeetInviteRequest)data.getSerializableExtra(MeetInviteRequest.class.getName());
			if(request != null) {
				request.setRoomTag(localRoom.getTag());
				MeetingServiceManager.invite(request);
				roomMemberGridView.addMember(request.getMember());
			}
		}
	}

	@Override
	public void onAppInBackground() {
		// Passes false because the task is already in the background, so it only needs the
		// floating service.
		onMinimizeClicked(false);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {

	}

	@Override
	public void onBackPressed() {
		// Back opens the quit dialog instead of finishing directly.
		meetingQuitRoomDialog.show();
	}

	@Override
	public void onCameraSwitchBack() {
		room.switchCamera(CameraPosition.BACK);
	}

	@Override
	public void onCameraSwitchChange(boolean isOn) {
		room.setCameraEnabled(isOn);
	}

	@Override
	public void onCameraSwitchFront() {
		room.switchCamera(CameraPosition.FRONT);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		//保持屏幕常亮，并允许在锁屏上显示和点亮屏幕
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		audioManager = ContextCompat.getSystemService(getApplicationContext(),AudioManager.class);
		// Takes transient focus on the music stream. onAudioFocusChange ignores any later changes.
		audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(AppTools.getMeetingBackground(this));
		// This runs after super.onCreate and uses both room and localRoom, so both must already be
		// set by that point.
		checkAudioCameraPermission();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.quit_button, menu);
		// The toolbar's action button opens the same quit dialog as back.
		Button view = menu.findItem(R.id.menu_button).getActionView().findViewById(R.id.button);
		view.setOnClickListener(v -> meetingQuitRoomDialog.show());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The room is released first, then the audio mode and speakerphone are reset, and the
		// leave sound is played.
		room.release();

		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(false);
		audioManager.abandonAudioFocus(this);
		AppTools.play(R.raw.meeting_you_left);

		// The summary combines identity fields from localRoom with the duration, join time and
		// joined members from the room wrapper.
		Map<String,Object> data = new HashMap<>();
		data.put("tag",localRoom.getTag());
		data.put("uid",localRoom.getUid());
		data.put("name",localRoom.getName());
		data.put("duration",room.getDuration());
		data.put("joinedAt",room.getJoinedAt());
		data.put("members",room.getJoinedMember());
		//会议结束的事件
		App.sendGlobalEvent("ACTION_MEETING_FINISHED",data);

		ContextCompat.getSystemService(this,NotificationManager.class).cancel(46434342);
		VideoLivingManager.cleanup();
		// Stops the floating service in case the meeting was minimized when it ended.
		stopService(RoomLivingNotificationService.class);
		AppTools.dismiss(meetingQuitRoomDialog);
		AppTools.dismiss(promptedOpenDialog);
		//销毁会议相关的内存数据
		AppConfig.clearMemberList();
	}

	@Override
	public void onFinishMeetingClicked() {
		// The local screen closes first, then the server is told to finish the meeting for this
		// tag.
		finish();
		MeetingServiceManager.finish(localRoom.getTag());
	}

	@Override
	public void onHttpException(Exception e) {
		// The same toast handles failures of both the create call and the token-only call, and
		// nothing is retried.
		showToastView("创建会议失败:"+e.getMessage());
		Log.e("LIVEKIT","创建会议失败",e);
	}


	@Override
	public void onHttpResponse(ApiResponse<String> body) {
		// body.data carries the room tag. Later invites, rings and finish calls rely on it, and it
		// overwrites any tag that was already there. Only then is the bottom menu initialized, the
		// progress view hidden, and the connect made with the response's timestamp and token.
		localRoom.setTag(body.data);
		bottomMenuView.init(localRoom, this);
		findViewById(R.id.connect_progress).setVisibility(View.GONE);
		room.connect(body.timestamp,body.token);
	}

	@Override
	public void onInviteMemberClicked() {
		// Members already in the room are excluded from the picker. The picked result comes back
		// through CODE_ADD_MEMBER.
		Intent intent = new Intent(this,MeetingInviteMemberActivity.class);
		intent.putExtra("ATTR_EXCLUDED_UID_LIST", AppTools.getLongArray(room.getUidList()));
		startActivityForResult(intent,CODE_ADD_MEMBER);
	}


	public void onMemberAdded(Map<Long, String> map) {
		roomMemberGridView.addMember(map);
	}


	/**
	 * The grid is keyed by uid strings, so the long is converted before removal.
	 */
	public void onMemberRejected(long uid) {
		roomMemberGridView.removeMember(String.valueOf(uid));
	}


	@Override
	public void onMicrophoneSwitchChange(boolean isOn) {
		room.setMicrophoneEnabled(isOn);
	}

	//跳转到小窗模式，退出当前页
	public void onMinimizeClicked(boolean isMoveToBackMode) {
		// Skipped when already floating or finishing, so a back-navigation minimize followed by
		// going to the background starts the service only once. onResume clears the flag.
		if(!isFloatingWindow && !isFinishing()) {
			//仅主动最小化时将任务移到后台
			if(isMoveToBackMode) {
				moveTaskToBack(true);
			}

			// The current room state is copied into localRoom before it is serialized, so the
			// service receives a fresh snapshot. The activity class is passed as the service's
			// target.
			localRoom.setState(room.getState());
			Intent intent = new Intent(this, RoomLivingNotificationService.class);
			intent.putExtra(LivekitRoom.class.getName(), localRoom);
			intent.putExtra("ATTR_TARGET_CLASS", getClass());
			startService(intent);
			isFloatingWindow = true;
		}
	}

	@Override
	public void onQuitRoomMenuClicked() {
		this.finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The first request's grants turn on what the meeting asks for, as when granted before.
		if(requestCode == 7586) {
			if(PermissionX.hasPermission(this,Manifest.permission.CAMERA)) {
				room.setCameraEnabled(localRoom.isLocalCameraOn());
			}
			if(PermissionX.hasPermission(this,Manifest.permission.RECORD_AUDIO)) {
				room.setMicrophoneEnabled(isLocalMicrophoneOn());
			}
		}
		// The toast about missing camera or mic shows whenever either is absent, whatever the
		// request code.
		if(!PermissionX.hasAllPermissions(this,Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO)) {
			showToastView(R.string.tips_permission_meeting_audio_camera_disable);
		}
		// A denied mic on the mic code or the combined code returns early, which skips the camera
		// check and the menu updates. Example: code 7586 with mic denied and camera granted
		// enables the camera, shows both toasts, then returns.
		if(requestCode == LivekitRoomBottomMenuView.CODE_MICROPHONE_PERMISSION || requestCode == 7586 ) {
			if(!PermissionX.hasPermission(this,Manifest.permission.RECORD_AUDIO)) {
				showToastView(R.string.tips_permission_meeting_audio_disable);
				return;
			}
		}


		if(requestCode == LivekitRoomBottomMenuView.CODE_CAMERA_PERMISSION || requestCode == 7586 ) {
			if(!PermissionX.hasPermission(this,Manifest.permission.CAMERA)) {
				showToastView(R.string.tips_permission_meeting_camera_disable);
				return;
			}
		}

		// Reached only when the matching permission is granted, so the menu toggle can be switched
		// on.
		if(requestCode == LivekitRoomBottomMenuView.CODE_MICROPHONE_PERMISSION) {
			if(PermissionX.hasPermission(this,Manifest.permission.RECORD_AUDIO)) {
				bottomMenuView.onMicrophoneOn();
			}
		}

		if(requestCode == LivekitRoomBottomMenuView.CODE_CAMERA_PERMISSION) {
			if(PermissionX.hasPermission(this,Manifest.permission.CAMERA)) {
				bottomMenuView.onCameraOn();
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back to the screen stops the floating service and clears the flag so that
		// minimizing works again.
		stopService(RoomLivingNotificationService.class);
		isFloatingWindow = false;
	}

	@Override
	public void onRoomConnectFailedEvent(RoomEvent.FailedToConnect event) {
		showToastView(event.getError().getMessage());
		Log.e("LIVEKIT","加入房间失败",event.getError());
	}

	/**
	 * Rings the invited member only once. isConnected becomes true only at the end of
	 * onRoomConnectedEvent, so just the first connect rings. It is protected, so subclasses can
	 * change this.
	 */
	protected void onRoomConnected(RoomEvent event) {
	    if(isConnected) {
	    	return;
		}

		MeetRingRequest request = new MeetRingRequest();
	    request.setRoomTag(localRoom.getTag());
	    request.setMember(localRoom.getMember());
	    MeetingServiceManager.ring(request);
	}

	@Override
	public void onRoomConnectedEvent(RoomEvent.Connected event) {
        // Runs before isConnected is set. The participant map below parses each uid as a long, so
        // a null uid, a non-numeric uid or duplicate uids throw.
        onRoomConnected(event);

        //更新本地房间实例
        roomMemberGridView.onLivekitRoomConnected(event.getRoom());

        //当前房间内已经加入的参与者信息
        Map<Long,String> map = event.getRoom().getRemoteParticipants().values().stream()
				.collect(Collectors.toMap(item -> Long.parseLong(Objects.requireNonNull(ParticipantCompat.getUid(item))),Participant::getName));

        //房间实例，已加入成员
		room.addJoinedMember(map);

		//本地房间信息中已加入成员
		localRoom.addAll(map);
		// The join time is wall-clock milliseconds taken at connection. It is later part of the
		// ACTION_MEETING_FINISHED summary.
		localRoom.setJoinedAt(System.currentTimeMillis());

		//更新成员数量
        updateSubtitle();
        // Set last so that onRoomConnected above saw false on the first event.
        isConnected = true;
    }

	@Override
	public void onRoomDataReceivedEvent(RoomEvent.DataReceived event) {
		// The payload is decoded with the default charset. Each action is compared with enum names
		// in its own if, so each handler is checked separately.
		RoomMessage message = AppTools.parseData(new String(event.getData()), RoomMessage.class);

		//其他用户邀请的入会消息
		if(RoomAction.INVITE.name().equals(message.getAction())) {
			// An INVITE's content is JSON for a uid-to-name map of the newly invited members.
			LongStringMap map = AppTools.parseData(message.getContent(), LongStringMap.class);
			onMemberAdded(map);
		}

		//其他用户拒绝入会的消息
		if(RoomAction.REJECT.name().equals(message.getAction())) {
			// The sender of a REJECT is removed from the grid.
			onMemberRejected(message.getFromUid());
		}

		//主持人踢出成员的消息
		if(RoomAction.REMOVE.name().equals(message.getAction())) {
			// A kick toasts and then finishes, which also removes the task.
			showToastView(R.string.tips_meeting_kick_out);
			finish();
		}

		//主持人关闭会议的消息
		if(RoomAction.FINISH.name().equals(message.getAction())) {
			showToastView(R.string.tips_meeting_finished);
			finish();
		}

		//成员离开的事件通知
		if(RoomAction.LEAVE.name().equals(message.getAction())) {
			// A LEAVE's content is used directly as the grid key.
			roomMemberGridView.removeMember(message.getContent());
		}

		//接收到群内的消息
		if(RoomAction.MESSAGE.name().equals(message.getAction()) && AppConfig.CURR_UID != message.getFromUid()) {
			// Chat echoes of the user's own messages are skipped by comparing fromUid with
			// CURR_UID. The sender name is looked up from the room by uid string.
			MeetingMessage msg = new MeetingMessage();
			msg.setContent(message.getContent());
			msg.setFormat(message.getFormat());
			msg.setUid(String.valueOf(message.getFromUid()));
			msg.setName(room.getUserName(String.valueOf(message.getFromUid())));
			bottomMenuView.addMessage(msg);
		}

		//关闭本地麦克风
		if(RoomAction.AUDIO_OFF.name().equals(message.getAction())) {
			bottomMenuView.onMicrophoneOff();
		}

		//关闭本地摄像头
		if(RoomAction.CAMERA_OFF.name().equals(message.getAction())) {
			bottomMenuView.onCameraOff();
		}

		//提示其他用户打开音频或视频窗口
		if(RoomAction.AUDIO_ON.name().equals(message.getAction()) || RoomAction.CAMERA_ON.name().equals(message.getAction())) {
			// Only one prompt shows at a time. Requests that arrive while one is showing are
			// dropped.
			if( promptedOpenDialog == null || !promptedOpenDialog.isShowing()) {
				// On confirm, AUDIO_ON turns the mic on, and CAMERA_ON turns on both the mic and
				// the camera.
				promptedOpenDialog = new MeetingPromptedOpenDialog(this, () -> {
					if (RoomAction.AUDIO_ON.name().equals(message.getAction())) {
						bottomMenuView.onMicrophoneOn();
					}

					if (RoomAction.CAMERA_ON.name().equals(message.getAction())) {
						bottomMenuView.onMicrophoneOn();
						bottomMenuView.onCameraOn();
					}
				});
				promptedOpenDialog.show(message, room.getUserName(String.valueOf(message.getFromUid())));
			}
		}

	}

	/**
	 * Any disconnect triggers a reconnect. Leaving for good goes through finish and onDestroy,
	 * which release the room.
	 */
	@Override
	public void onRoomDisconnectedEvent(RoomEvent.Disconnected event) {
		//断开连接后重新连接
		room.reconnect();
	}

	@Override
	public void onRoomMemberConnectedEvent(RoomEvent.ParticipantConnected event) {
	 	// The participant uid must be numeric or Long.parseLong throws. The member is recorded in
	 	// both the room wrapper and localRoom.
	 	updateSubtitle();

	 	//远端参与者的uid
	 	long uid = Long.parseLong(ParticipantCompat.getUid(event.getParticipant()));
	 	String name = event.getParticipant().getName();
	 	//房间实例记录已加入的成员
	 	room.addJoinedMember(uid,name);

	 	//本地房间信息记录已加入的成员
		localRoom.add(uid,name);
	}

	@Override
	public void onRoomMemberDisconnectedEvent(RoomEvent.ParticipantDisconnected event) {
		updateSubtitle();

		// The uid is broadcast as a string, then parsed to remove the member from localRoom's map.
		Intent intent = new Intent("com.galvanix.meeting.plugin.ACTION_MEETING_MEMBER_QUITED");
		intent.putExtra("ATTR_UID",ParticipantCompat.getUid(event.getParticipant()));
		sendLocalBroadcast(intent);

		long uid = Long.parseLong(ParticipantCompat.getUid(event.getParticipant()));
		localRoom.remove(uid);
	}

	@Override
	public void onRoomMetadataEvent(RoomEvent.RoomMetadataChanged event) {
		//如果本地身份是主持人，不处理静音的响应
		if(AppConfig.CURR_UID == localRoom.getUid()) {
			return;
		}

		// For non-hosts, the metadata's muted flag drives the toggle. For example, muted true
		// gives the mic-off toast, a disabled toggle and the mic off.
		RoomMetadata metadata = AppTools.parseData(event.getNewMetadata(),RoomMetadata.class);
		AppTools.showToastView(this,metadata.isMuted() ? R.string.tips_meeting_microphone_off :R.string.tips_meeting_microphone_on);
		bottomMenuView.setMicrophoneEnable(!metadata.isMuted());
		bottomMenuView.setMicrophoneOn(!metadata.isMuted());
	}


	@Override
	public void onRoomReconnectedEvent(RoomEvent.Reconnected event) {
		updateSubtitle();
		// The reconnected room instance is handed to the grid.
		roomMemberGridView.onLivekitRoomReconnected(event.getRoom());
	}

	@Override
	public void onRoomSpeakersChangedEvent(RoomEvent.ActiveSpeakersChanged event) {
		updateSubtitle();
		activeSpeakersView.onSpeakersChangedEvent(event);
	}

	@Override
	public void onScreencastSwitchChange(boolean isOn) {
		// Turning sharing on only asks for capture consent. Sharing itself starts in
		// onActivityResult with RECORD_SCREEN_CODE.
		if(isOn) {
			AppTools.openScreenCapture(this,RECORD_SCREEN_CODE);
		}else {
			room.setScreenShareStop();
		}
	}
	@Override
	public void onSendRoomMessage(RoomMessage message) {
		// Outgoing data goes over the room. Receivers parse it in onRoomDataReceivedEvent.
		room.sendData(message);
	}

	@Override
	public void onSpeakerChanged(boolean isOn) {
		//系统控制音频
		if(isOn) {
			// Turning on uses communication mode together with the speakerphone; turning off
			// restores normal mode, matching the reset in onDestroy.
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}else {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}

		audioManager.setSpeakerphoneOn(isOn);
	}


	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation minimizes the meeting and moves the task back instead of leaving it.
		onMinimizeClicked(true);
		return true;
	}

}

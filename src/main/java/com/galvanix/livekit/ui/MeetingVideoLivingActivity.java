/*
 * Shows one meeting participant's video full screen. The track comes from VideoLivingManager when
 * components are built and is drawn into a TextureViewRenderer with aspect-fill scaling; if
 * attaching fails, the screen closes at once. The screen also closes on the close button, on back,
 * or on a local broadcast whose ATTR_UID matches the participant shown here. On destroy the
 * renderer is detached and released, the receiver is unregistered and the manager is cleaned up.
 */
package com.galvanix.livekit.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.galvanix.livekit.room.LivekitRoomConfig;
import com.galvanix.livekit.tools.VideoLivingManager;
import com.galvanix.meeting.plugin.R;

import io.livekit.android.renderer.TextureViewRenderer;
import io.livekit.android.room.track.VideoTrack;

import java.util.Objects;

import livekit.org.webrtc.RendererCommon;

/**
 * 与会人员视频画面展示
 */
public class MeetingVideoLivingActivity extends BaseActivity {

    private View closeView;
    private String uid;
    private VideoTrack videoTrack;
    private TextureViewRenderer renderer;
    private QuitedBroadcastReceiver quitedBroadcastReceiver;

    @Override
    protected int getContentLayout() {
        return R.layout.activity_livekit_video_living;
    }

    @Override
    public void initComponents() {
        // The participant id shown here; the receiver compares each broadcast's ATTR_UID with it.
        uid = getIntent().getStringExtra("ATTR_UID");
        videoTrack = VideoLivingManager.getCurrVideoTrack();
        renderer = findViewById(R.id.renderer);
        renderer.setOnClickListener(this);
        LivekitRoomConfig.init(renderer, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
        // Any exception while attaching, including a null track, ends the screen before the close
        // button and the receiver are set up.
        try {
            videoTrack.addRenderer(renderer);
        } catch (Exception e) {
            supportFinishAfterTransition();
            return;
        }
        closeView = findViewById(R.id.close);
        closeView.setOnClickListener(v -> supportFinishAfterTransition());
        quitedBroadcastReceiver = new QuitedBroadcastReceiver();
        registerLocalReceiver(quitedBroadcastReceiver, quitedBroadcastReceiver.getIntentFilter());
    }

    @Override
    protected boolean isWindowFullscreen() {
        return true;
    }

    @Override
    public void onBackPressed() {
        supportFinishAfterTransition();
    }


    /**
     * Tapping the video toggles the close button between shown and gone, so the picture can be
     * seen without it.
     */
    @Override
    public void onClick(View v) {
        if (closeView.getVisibility() == View.VISIBLE) {
            closeView.setVisibility(View.GONE);
        } else {
            closeView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onConfigurationChanged(@NonNull  Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | // 保持屏幕常亮
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | // 在锁屏时显示Activity（仅作用于Activity）
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | // 显示时点亮屏幕
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); // 解除非安全锁屏（仅作用于Activity）
        // Window flags and edge-to-edge are applied before super.onCreate runs.
        enableEdgeToEdge();
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The renderer is detached from the track before being released, and each step is guarded
        // against a null field.
        if (videoTrack != null) {
            videoTrack.removeRenderer(renderer);
        }
        if (renderer != null) {
            renderer.release();
        }
        videoTrack = null;
        unregisterLocalReceiver(quitedBroadcastReceiver);
        // The manager is cleaned up after this screen drops its own track reference.
        VideoLivingManager.cleanup();
        exitEdgeToEdge();
    }

    /**
     * Listens for the member-quit and video-closed actions. It finishes the screen only when the
     * broadcast's ATTR_UID equals this screen's uid, and Objects.equals also counts two nulls as a
     * match.
     */
    public class QuitedBroadcastReceiver extends BroadcastReceiver {

        IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galvanix.meeting.plugin.ACTION_MEETING_MEMBER_QUITED");
            filter.addAction("com.galvanix.meeting.plugin.ACTION_MEETING_VIDEO_CLOSED");
            return filter;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            String uid = intent.getStringExtra("ATTR_UID");
            if (Objects.equals(MeetingVideoLivingActivity.this.uid, uid)) {
                MeetingVideoLivingActivity.this.supportFinishAfterTransition();
            }
        }
    }
}

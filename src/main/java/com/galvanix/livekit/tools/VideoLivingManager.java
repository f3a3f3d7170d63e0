/*
 * Opens the full-screen video screen for a participant's track. The VideoTrack is handed over
 * through a static field rather than the Intent, and is set before the activity starts;
 * getCurrVideoTrack reads it back and cleanup drops the reference. Each open replaces the track
 * left by the previous call.
 */
package com.galvanix.livekit.tools;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.galvanix.livekit.entity.LivekitScreencast;
import com.galvanix.livekit.ui.MeetingVideoLivingActivity;

import io.livekit.android.room.track.VideoTrack;

public class VideoLivingManager {
    private static VideoTrack currVideoTrack;

    public static void cleanup(){
        currVideoTrack = null;
    }

    public static VideoTrack getCurrVideoTrack() {
        return currVideoTrack;
    }

    public static void open(Context context, LivekitScreencast screencast, View sharedTransition){
        // Delegates with the screencast's uid and the track returned by its getVideoTrack.
        open(context,screencast.uid,screencast.getVideoTrack(),sharedTransition);
    }

    public static void open(Context context, String uid, VideoTrack videoTrack, View sharedTransition) {
        Intent intent = new Intent(context, MeetingVideoLivingActivity.class);
        intent.putExtra("ATTR_UID",uid);
        VideoLivingManager.currVideoTrack = videoTrack;
        // Scene transitions need an Activity, and other contexts start without animation, in a
        // new task.
        // "videoLivingView" must match the shared view's transitionName in the target layout.
        if (context instanceof Activity){
            ActivityOptions transitionActivityOptions = ActivityOptions.makeSceneTransitionAnimation((Activity) context, sharedTransition, "videoLivingView");
            ActivityCompat.startActivity(context, intent, transitionActivityOptions.toBundle());
            return;
        }

        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityCompat.startActivity(context, intent,null);
    }
}

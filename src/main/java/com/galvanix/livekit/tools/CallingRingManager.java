package com.galvanix.livekit.tools;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.util.Log;

import com.galvanix.livekit.app.AppConfig;
import com.galvanix.meeting.plugin.R;

import java.io.IOException;

/**
 * Plays, looping, the ring of an incoming call or the ringback of an outgoing one. Each instance
 * owns its player.
 */
public class CallingRingManager {

    private MediaPlayer player;

    /**
     * The system's default ringtone on the ring volume.
     */
    public void playRingtone() {
        stop();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        player.setLooping(true);
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(AppConfig.APPLICATION, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w("LIVEKIT", "No ringtone to play", e);
            stop();
        }
    }

    /**
     * The ringback tone the caller hears while the call rings.
     */
    public void playRingback() {
        stop();
        player = MediaPlayer.create(AppConfig.APPLICATION, R.raw.ringback, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
        if (player != null) {
            player.setLooping(true);
            player.start();
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}

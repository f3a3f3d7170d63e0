/*
 * Robolectric test of minimizing a voice call to Alice. The call screen's minimize starts the
 * notification service with voice and state extras. Once run, the service posts a foreground
 * notification and adds a float window. A '902' message from Alice starts the window's timer, and
 * clicking the window reopens the call screen and stops the service.
 */
package com.galvanix.livekit.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.galvanix.livekit.testing.PluginTestBase;
import com.galvanix.livekit.ui.VoiceCallingActivity;
import com.galvanix.livekit.widget.FloatWindowView;
import com.galvanix.meeting.plugin.R;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class MinimizedCallTest extends PluginTestBase {

    @Test
    public void minimizeShowsFloatWindowThatReopensCall() throws Exception {
        // Alice's avatar load hangs on a silent socket, so the notification checks below show the
        // service does not wait for it.
        slowAvatars();
        module.callSingleVoice(json("{'id':1001,'name':'Alice'}"));
        Robolectric.buildActivity(VoiceCallingActivity.class, shadowOf(application).getNextStartedActivity())
                .setup().get().onMinimizeClicked(null);
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(P2PLivingNotificationService.class.getName(), started.getComponent().getClassName());
        assertEquals("voice", started.getStringExtra("ATTR_TYPE"));
        // The default 9 comes back only when the extra is absent, so -1 must have been put in the
        // intent.
        assertEquals(-1, started.getByteExtra("ATTR_STATE", (byte) 9));

        // Overlay permission is granted before the service starts, since the float window is
        // looked up in the window manager afterwards.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<P2PLivingNotificationService> sc =
                Robolectric.buildService(P2PLivingNotificationService.class, started).create().startCommand(0, 1);
        // In the foreground at once, while Alice's avatar still loads.
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(application.getString(R.string.hint_notify_audio_chatting), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ShadowWindowManagerImpl windows = Shadow.extract(application.getSystemService(WindowManager.class));
        View window = windows.getViews().stream().filter(v -> v instanceof FloatWindowView).findFirst().get();
        assertEquals(application.getString(R.string.common_voice_call), ((TextView) window.findViewById(R.id.title)).getText().toString());
        TextView subtitle = window.findViewById(R.id.subtitle);
        assertEquals(application.getString(R.string.label_call_pending), subtitle.getText().toString());
        // After this message from Alice, the subtitle leaves the pending label and shows elapsed
        // time.
        module.onWebrtcEventMessage(json("{'id':5,'action':'902','sender':1001,'timestamp':1}"));
        // 2500 ms of main-looper time shows as "00:02", because the duration format drops the
        // partial second (as 999 ms gives "00:00").
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", subtitle.getText().toString());
        window.performClick();
        Intent reopened = shadowOf(application).getNextStartedActivity();
        assertEquals(VoiceCallingActivity.class.getName(), reopened.getComponent().getClassName());
        // Clicking the window must stop the service by itself as well as start the call screen.
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        // A repeated start command must not stack a second float window: the count stays at one.
        sc.startCommand(0, 2);
        assertEquals(1, windows.getViews().stream().filter(v -> v instanceof FloatWindowView).count());
    }
}

/*
 * Covers two server-driven failures of an outgoing voice call to Alice. callAlice() starts the
 * call from JavaScript, builds the voice screen and checks the exact /p2p/call body. One test
 * makes Alice busy first so the server refuses the call; the other sends an access token the
 * server does not know.
 */
package com.galvanix.livekit.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galvanix.livekit.api.LivekitP2PServiceManager;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.constant.P2PCallType;
import com.galvanix.livekit.testing.PluginTestBase;
import com.galvanix.meeting.plugin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class VoiceCallingActivityTest extends PluginTestBase {

    private ActivityController<VoiceCallingActivity> callAlice() {
        module.callSingleVoice(json("{'id':" + ALICE_ID + ",'name':'Alice'}"));
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(VoiceCallingActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VoiceCallingActivity> c = Robolectric.buildActivity(VoiceCallingActivity.class, intent).setup();
        waitFor("call", () -> server.last("/p2p/call") != null);
        assertEquals(json("{'uid':1001,'type':'voice'}"), JSON.parseObject(server.last("/p2p/call").body()));
        assertNotNull(lastEvent("ACTION_START_CALLING"));
        return c;
    }

    @Test
    public void calleeInAnotherCallIsRejected() {
        // Acting as Bob, the test places a call to Alice first, leaving her in a ringing call, so
        // the server refuses the local user's call to her.
        AppConfig.CURR_UID = BOB_ID;
        LivekitP2PServiceManager.call(ALICE_ID, P2PCallType.VOICE, null);
        waitFor("Bob's call", () -> server.last("/p2p/call") != null);
        // Restores the local uid before the call under test.
        AppConfig.CURR_UID = SELF_ID;
        ActivityController<VoiceCallingActivity> c = callAlice();
        VoiceCallingActivity activity = c.get();
        waitFor("reject", activity::isFinishing);
        String hint = activity.getString(R.string.tips_calling_other_reject);
        assertEquals(hint, ((TextView) activity.findViewById(R.id.hint)).getText().toString());
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        // Driving the screen through pause, stop and destroy emits the finish event; its state is
        // a byte, 2 here.
        c.pause().stop().destroy();
        Map<String, Object> params = lastEvent("ACTION_CALL_FINISHED").params();
        assertEquals((byte) 2, params.get("state"));
        assertEquals(ALICE_ID, params.get("uid"));
    }

    @Test
    public void serverErrorShowsItsMessageAndTheScreenStays() {
        // Configures token authentication with a token the server was never given and no x-uid, so
        // the server answers with the unknown-user message, which the screen shows while staying
        // open.
        module.setupAppConfig(json("{'api.host':'" + server.baseUrl() + "','api.token':'T0K','self.id':1}"));
        VoiceCallingActivity activity = callAlice().get();
        waitFor("toast", () -> "unknown user: no x-uid or known access-token".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}

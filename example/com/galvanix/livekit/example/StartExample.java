package com.galvanix.livekit.example;

import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.galvanix.livekit.LivekitAppModule;
import com.galvanix.livekit.LivekitHookProxy;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.ui.VoiceCallingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import stubs.server.StubApiServer;

/**
 * The start example: plays the uni-app runtime's part under Robolectric (the app starts, JavaScript
 * configures the plug-in and places a voice call) and prints what came back. Run it with
 * mvn -q test -Dtest=StartExample (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void callSingleVoice() throws Exception {
        // The app starts: the runtime calls the plug-in's hooks class.
        Application application = RuntimeEnvironment.getApplication();
        new LivekitHookProxy().onCreate(application);

        // The plug-in's server, replaced by stubs/server on a loopback port.
        StubApiServer server = new StubApiServer().start(0);

        // The runtime binds the module to its SDK instance; global events go to JavaScript.
        LivekitAppModule module = new LivekitAppModule();
        module.mUniSDKInstance = new AbsSDKInstance(application) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                System.out.println("event to JavaScript: " + eventName + " " + params);
            }
        };

        // What the app's JavaScript calls.
        module.setupAppConfig(JSON.parseObject("{\"api.host\":\"" + server.baseUrl() + "\",\"livekit.uri\":\"ws://127.0.0.1:7880\","
                + "\"self.id\":1,\"self.name\":\"Me\",\"logo.uri\":\"http://127.0.0.1:8080/avatar/{uid}.png\"}"));
        module.setupContactList(JSON.parseObject("{\"friends\":[{\"id\":1001,\"name\":\"Alice\"},{\"id\":1002,\"name\":\"Bob\"}]}"));
        module.callSingleVoice(JSON.parseObject("{\"id\":1001,\"name\":\"Alice\"}"));

        // The screen that opened, and for whom.
        Intent started = Shadows.shadowOf(application).getNextStartedActivity();
        Friend friend = (Friend) started.getSerializableExtra(Friend.class.getName());
        System.out.println("screen opened: " + started.getComponent().getClassName() + " for " + friend.name + " (" + friend.id + ")");

        // The screen runs: it asks the server for the call.
        Robolectric.buildActivity(VoiceCallingActivity.class, started).setup();
        long end = System.currentTimeMillis() + 5000;
        while (server.last("/p2p/call") == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        StubApiServer.Recorded request = server.last("/p2p/call");
        System.out.println("server received: " + request.method() + " " + request.path() + " " + request.body() + " " + request.headers());
        server.stop();
    }
}

package com.galvanix.livekit.testing;

import android.app.Application;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvanix.livekit.LivekitAppModule;
import com.galvanix.livekit.LivekitHookProxy;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.cim.CIMObserverManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import stubs.server.StubApiServer;

/**
 * Plays the uni-app runtime's part for a test, as the app does at start: LivekitHookProxy.onCreate,
 * a LivekitAppModule bound to an SDK instance that records the global events, the server's
 * replacement on a loopback port and setupAppConfig pointing at it, and two contacts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {

    public static final long SELF_ID = 1L;
    public static final long ALICE_ID = 1001L;
    public static final long BOB_ID = 1002L;
    /**
     * A LiveKit address where nothing listens: no media server can be had here.
     */
    public static final String LIVEKIT_URI = "ws://127.0.0.1:9";

    protected Application application;
    protected LivekitAppModule module;
    protected StubApiServer server;
    protected final List<Event> events = new CopyOnWriteArrayList<>();
    private ServerSocket slowAvatars;

    public record Event(String name, Map<String, Object> params) {
    }

    @Before
    public void startPlugin() throws Exception {
        application = RuntimeEnvironment.getApplication();
        new LivekitHookProxy().onCreate(application);
        server = new StubApiServer().start(0);
        module = new LivekitAppModule();
        module.mUniSDKInstance = new AbsSDKInstance(application) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                events.add(new Event(eventName, params));
            }
        };
        module.setupAppConfig(json("{'api.host':'" + server.baseUrl() + "','livekit.uri':'" + LIVEKIT_URI
                + "','self.id':" + SELF_ID + ",'self.name':'Me','logo.uri':'http://127.0.0.1:9/logo/{uid}.png'}"));
        module.setupContactList(json("{'friends':[{'id':" + ALICE_ID + ",'name':'Alice'},{'id':" + BOB_ID + ",'name':'Bob'}]}"));
    }

    @After
    public void stopPlugin() throws IOException {
        server.stop();
        if (slowAvatars != null) {
            slowAvatars.close();
        }
        // Screens a test left open stay registered in the static observer list: drop them.
        ((List<?>) ReflectionHelpers.getStaticField(CIMObserverManager.class, "OBSERVERS")).clear();
    }

    public static JSONObject json(String text) {
        return JSON.parseObject(text.replace('\'', '"'));
    }

    /**
     * Points the avatars at a loopback socket that takes connections and never answers: their
     * loads stay pending until the returned socket is closed (or Glide's 2.5 s timeout).
     */
    protected ServerSocket slowAvatars() throws IOException {
        slowAvatars = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        AppConfig.USER_LOGO_URI = "http://127.0.0.1:" + slowAvatars.getLocalPort() + "/logo/{uid}.png";
        return slowAvatars;
    }

    protected Context context() {
        return application;
    }

    /**
     * Runs the main looper until the condition holds (answers from the server's replacement arrive
     * on OkHttp's threads and are posted to the main thread), failing after twenty seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected Event lastEvent(String name) {
        Event found = null;
        for (Event event : events) {
            if (event.name().equals(name)) {
                found = event;
            }
        }
        return found;
    }
}

/*
 * Robolectric tests of plugin start-up: what LivekitHookProxy.onCreate sets up, what
 * setupAppConfig stores, and how the contact and group-member lists change. They rely on
 * PluginTestBase for application, module, server and the ID constants. The second and third tests
 * check values before making any call of their own, so they also check the base's setup.
 */
package com.galvanix.livekit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;

import com.galvanix.livekit.app.App;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.app.FriendDatabase;
import com.galvanix.livekit.app.Global;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.testing.PluginTestBase;
import com.galvanix.meeting.plugin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class PluginStartTest extends PluginTestBase {

    @Test
    public void onCreateMakesChannelsResetsStatesAndTracksActivities() {
        // Nonzero states, so the resets to 0 after onCreate can be seen.
        Global.setPhoneCallState(application, 1);
        Global.setIncomingCallState(application, 2);
        LivekitHookProxy proxy = new LivekitHookProxy();
        proxy.onCreate(application);
        // onCreate registers this proxy as the shared instance.
        assertSame(proxy, LivekitHookProxy.getInstance());
        assertEquals(0, Global.getPhoneCallState(application));
        assertEquals(0, Global.getIncomingCallState(application));
        NotificationManager nm = application.getSystemService(NotificationManager.class);
        for (String id : new String[]{"REALTIME_CALL_NOTIFICATION", "REALTIME_CALL_INCOMING_NOTIFICATION", "SCREEN_CAPTURE_NOTIFICATION"}) {
            assertNotNull(id, nm.getNotificationChannel(id));
        }
        // create alone marks the activity as started but leaves the app in the background; only
        // resume counts as foreground, stop returns to background, and destroy drops the activity
        // from tracking.
        assertFalse(proxy.isActivityStarted(Activity.class));
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create();
        assertTrue(proxy.isActivityStarted(Activity.class));
        assertTrue(proxy.isAppInBackground());
        screen.start().resume();
        assertFalse(proxy.isAppInBackground());
        screen.pause().stop();
        assertTrue(proxy.isAppInBackground());
        screen.destroy();
        assertFalse(proxy.isActivityStarted(Activity.class));
    }

    @Test
    public void setupAppConfigStoresSettingsAndWarnsWhenNotificationsOff() {
        // These values come from the base setup before the test body runs.
        assertEquals(server.baseUrl(), AppConfig.API_SERVER_URL);
        assertEquals(LIVEKIT_URI, AppConfig.LIVEKIT_URI);
        assertEquals(SELF_ID, AppConfig.CURR_UID);
        assertEquals("Me", AppConfig.CURR_NAME);
        assertSame(module.mUniSDKInstance, AppConfig.UNI_SDK_INSTANCE);
        assertEquals("http://127.0.0.1:9/logo/1001.png", App.getLogo(ALICE_ID));
        assertEquals(0, ShadowToast.shownToastCount());

        // With notifications disabled, setupAppConfig shows a warning toast; none had been shown
        // before.
        shadowOf(application.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        module.setupAppConfig(json("{'api.host':'h','self.id':7,'self.name':'N','logo.uri':'u/{uid}'}"));
        assertEquals(7, AppConfig.CURR_UID);
        // The {uid} placeholder in logo.uri is replaced by the uid: u/{uid} gives u/7.
        assertEquals("u/7", App.getLogo(7));
        assertEquals(application.getString(R.string.tips_core_notifications_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactsAreAddedRemovedReplacedAndMembersListed() {
        assertEquals("Alice", App.getFriend(ALICE_ID).name);
        // A uid with no contact falls back to the uid as its name.
        assertEquals("7", App.getFriend(7).name);
        // Adding an id that already exists keeps the existing name, while a new id is added.
        module.addContact(json("{'id':1001,'name':'Other'}"));
        module.addContact(json("{'id':1003,'name':'Carol'}"));
        assertEquals("Alice", App.getFriend(ALICE_ID).name);
        assertEquals("Carol", App.getFriend(1003).name);
        assertEquals(List.of(1001L, 1002L, 1003L), ids(FriendDatabase.findList(false)));
        module.removeContact(json("{'id':1001}"));
        // After removal, the lookup falls back to the uid string, and other contacts stay.
        assertEquals("1001", App.getFriend(ALICE_ID).name);
        assertEquals("Bob", App.getFriend(BOB_ID).name);
        // setupContactList replaces the whole contact list, leaving only 1004; group members are
        // listed separately under findList(true).
        module.setupContactList(json("{'friends':[{'id':1004,'name':'Dan'}]}"));
        assertEquals(List.of(1004L), ids(FriendDatabase.findList(false)));
        module.setupGroupMemberList(json("{'members':[{'id':2001,'name':'Ann'},{'id':2002,'name':'Ben'}]}"));
        assertEquals(List.of(2001L, 2002L), ids(FriendDatabase.findList(true)));
    }

    /**
     * Keeps list order, so the assertions check order as well as content.
     */
    static List<Long> ids(List<Friend> list) {
        return list.stream().map(f -> f.id).toList();
    }
}

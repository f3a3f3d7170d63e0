package com.galvanix.livekit.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvanix.livekit.LivekitHookProxy;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.entity.LivekitRoom;
import com.galvanix.livekit.tools.AppTools;
import com.galvanix.livekit.ui.CreateFastMeetingActivity;
import com.galvanix.livekit.ui.LivekitMeetingCalleeActivity;
import com.galvanix.livekit.ui.LivekitMeetingCallerActivity;
import com.galvanix.livekit.ui.VideoCallingActivity;
import com.galvanix.livekit.ui.VideoIncomingCallActivity;
import com.galvanix.livekit.ui.VoiceCallingActivity;
import com.galvanix.livekit.ui.VoiceIncomingCallActivity;
import com.galvanix.meeting.plugin.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the screens from the application context and holds the app-wide helpers.
 */
public class App {

    /**
     * Screens of a one-to-one call or a meeting: while one is open, a new call is busy.
     */
    private static final List<Class<? extends Activity>> CALL_SCREENS = Arrays.asList(
            VoiceCallingActivity.class, VideoCallingActivity.class,
            VoiceIncomingCallActivity.class, VideoIncomingCallActivity.class,
            LivekitMeetingCallerActivity.class, LivekitMeetingCalleeActivity.class);

    private static Intent newIntent(Class<? extends Activity> cls) {
        Intent intent = new Intent(AppConfig.APPLICATION, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * data is the contact to call, as addContact receives it: {"id":..., "name":...}.
     */
    public static void startCallAudioActivity(JSONObject data) {
        Intent intent = newIntent(VoiceCallingActivity.class);
        intent.putExtra(Friend.class.getName(), data.toJavaObject(Friend.class));
        AppConfig.APPLICATION.startActivity(intent);
    }

    public static void startCallVideoActivity(JSONObject data) {
        Intent intent = newIntent(VideoCallingActivity.class);
        intent.putExtra(Friend.class.getName(), data.toJavaObject(Friend.class));
        AppConfig.APPLICATION.startActivity(intent);
    }

    /**
     * options (all optional): "groupMode" picks from the group-member list; "selectedIds",
     * "optionalIds" and "excludedIds" are arrays of user ids the picker preselects, only offers or
     * leaves out.
     */
    public static void startCreateMeetingActivity(JSONObject options) {
        Intent intent = newIntent(CreateFastMeetingActivity.class);
        intent.putExtra("ATTR_GROUP_MODE", options.getBooleanValue("groupMode"));
        intent.putExtra("ATTR_SELECTED_UID_LIST", getIds(options, "selectedIds"));
        intent.putExtra("ATTR_OPTIONAL_UID_LIST", getIds(options, "optionalIds"));
        intent.putExtra("ATTR_EXCLUDED_UID_LIST", getIds(options, "excludedIds"));
        AppConfig.APPLICATION.startActivity(intent);
    }

    private static long[] getIds(JSONObject options, String key) {
        JSONArray array = options.getJSONArray(key);
        return array == null ? null : AppTools.getLongArray(array.toJavaList(Long.class));
    }

    /**
     * options is the existing meeting as LivekitRoom's properties: "tag" (required), "uid" and
     * "name" of the host, "title", "exactTitle", "member" ({"uid": "name", ...}), "muted",
     * "localMicrophoneOn", "localCameraOn".
     */
    public static void startJoinRoomActivity(JSONObject options) {
        Intent intent = newIntent(LivekitMeetingCalleeActivity.class);
        intent.putExtra(LivekitRoom.class.getName(), options.toJavaObject(LivekitRoom.class));
        AppConfig.APPLICATION.startActivity(intent);
    }

    public static void startMeetRingActivity(LivekitRoom room) {
        Intent intent = newIntent(LivekitMeetingCallerActivity.class);
        intent.putExtra(LivekitRoom.class.getName(), room);
        intent.putExtra("TITLE", room.getExactTitle());
        AppConfig.APPLICATION.startActivity(intent);
    }

    /**
     * The contact with this id, else the group member with it, else a Friend with just the id
     * (its name the id as text).
     */
    public static Friend getFriend(long uid) {
        for (List<Friend> list : Arrays.asList(AppConfig.getFriendList(), AppConfig.getMemberList())) {
            for (Friend friend : list) {
                if (friend.id == uid) {
                    return friend;
                }
            }
        }
        Friend friend = new Friend();
        friend.id = uid;
        friend.name = String.valueOf(uid);
        return friend;
    }

    public static String getLogo(long uid) {
        return getLogo(String.valueOf(uid));
    }

    /**
     * USER_LOGO_URI is a template in which "{uid}" stands for the user id, e.g.
     * "https://host/avatar/{uid}.png". Null when no template was set.
     */
    public static String getLogo(String uid) {
        return AppConfig.USER_LOGO_URI == null ? null : AppConfig.USER_LOGO_URI.replace("{uid}", uid);
    }

    public static void sendGlobalEvent(String event) {
        sendGlobalEvent(event, new HashMap<>());
    }

    public static void sendGlobalEvent(String event, Map<String, Object> params) {
        if (AppConfig.UNI_SDK_INSTANCE != null) {
            AppConfig.UNI_SDK_INSTANCE.fireGlobalEventCallback(event, params);
        }
    }

    public static void finish(Class<? extends Activity> cls) {
        LivekitHookProxy proxy = LivekitHookProxy.getInstance();
        if (proxy != null) {
            proxy.finish(cls);
        }
    }

    /**
     * True while a call or meeting screen is open, a call rings, or a phone call is on.
     */
    public static boolean isPhoneCallBusy(Context context) {
        LivekitHookProxy proxy = LivekitHookProxy.getInstance();
        if (proxy != null) {
            for (Class<? extends Activity> cls : CALL_SCREENS) {
                if (proxy.isActivityStarted(cls)) {
                    return true;
                }
            }
        }
        return Global.getPhoneCallState(context) != 0 || Global.getIncomingCallState(context) != 0;
    }

    public static void checkNotificationsEnabled(Context context) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            AppTools.showToastView(context, R.string.tips_core_notifications_disabled);
        }
    }
}

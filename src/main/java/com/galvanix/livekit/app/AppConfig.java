package com.galvanix.livekit.app;

import android.app.Application;

import com.galvanix.livekit.entity.Friend;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/**
 * The settings setupAppConfig stores, and the contact and group-member lists the app's JavaScript
 * hands over. The lists are read on the main thread and written from the module's worker thread.
 */
public class AppConfig {

    public static AbsSDKInstance UNI_SDK_INSTANCE;
    public static Application APPLICATION;
    public static String API_SERVER_URL;
    public static String API_TOKEN;
    public static String LIVEKIT_URI;
    public static long CURR_UID;
    public static String CURR_NAME;
    public static String USER_LOGO_URI;

    private static final List<Friend> FRIEND_LIST = new CopyOnWriteArrayList<>();
    private static final List<Friend> MEMBER_LIST = new CopyOnWriteArrayList<>();

    public static List<Friend> getFriendList() {
        return FRIEND_LIST;
    }

    public static void setFriendList(List<Friend> list) {
        FRIEND_LIST.addAll(list);
    }

    public static void clearFriendList() {
        FRIEND_LIST.clear();
    }

    public static void addFriend(Friend friend) {
        FRIEND_LIST.add(friend);
    }

    /**
     * Removes the contact with the friend's id.
     */
    public static void removeFriend(Friend friend) {
        FRIEND_LIST.remove(friend);
    }

    public static boolean containsFriend(Friend friend) {
        return FRIEND_LIST.contains(friend);
    }

    public static List<Friend> getMemberList() {
        return MEMBER_LIST;
    }

    public static void setMemberList(List<Friend> list) {
        MEMBER_LIST.addAll(list);
    }

    public static void clearMemberList() {
        MEMBER_LIST.clear();
    }
}

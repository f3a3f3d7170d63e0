package com.galvanix.livekit.app;

import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.tools.AppTools;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Queries over the contact list, or the group-member list when fromGroupMode. Each returns a new
 * list, which the caller may sort.
 */
public class FriendDatabase {

    private static List<Friend> findList(boolean fromGroupMode, Predicate<Friend> filter) {
        List<Friend> list = new ArrayList<>();
        for (Friend friend : fromGroupMode ? AppConfig.getMemberList() : AppConfig.getFriendList()) {
            if (filter.test(friend)) {
                list.add(friend);
            }
        }
        return list;
    }

    public static List<Friend> findList(boolean fromGroupMode) {
        return findList(fromGroupMode, friend -> true);
    }

    /**
     * Those whose name contains the keyword.
     */
    public static List<Friend> findList(boolean fromGroupMode, String keyword) {
        return findList(fromGroupMode, friend -> friend.name != null && friend.name.contains(keyword));
    }

    /**
     * Those with one of the ids when keep is true, all but those when false.
     */
    public static List<Friend> findList(boolean fromGroupMode, long[] ids, boolean keep) {
        return findList(fromGroupMode, friend -> AppTools.contains(ids, friend.id) == keep);
    }
}

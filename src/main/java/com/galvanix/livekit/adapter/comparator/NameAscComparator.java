package com.galvanix.livekit.adapter.comparator;

import com.galvanix.livekit.entity.Friend;

import java.util.Comparator;

/**
 * Orders friends by firstPinyin, with '#' after the letters A-Z, then by name.
 */
public class NameAscComparator implements Comparator<Friend> {

    private static final String OTHER = "#";

    @Override
    public int compare(Friend a, Friend b) {
        // '#' sorts before 'A' in ASCII, so it is moved to the end explicitly.
        boolean aOther = OTHER.equals(a.firstPinyin);
        boolean bOther = OTHER.equals(b.firstPinyin);
        if (aOther != bOther) {
            return aOther ? 1 : -1;
        }
        int result = a.firstPinyin.compareTo(b.firstPinyin);
        return result != 0 ? result : a.name.compareTo(b.name);
    }
}

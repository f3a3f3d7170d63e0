package com.galvanix.livekit.tools;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Index letters of names for the contact picker.
 */
public class CharacterParser {

    /**
     * The upper-case first letter of the name's pinyin (a Latin letter as it is), '#' for
     * anything else, such as a digit, a symbol or an empty name.
     */
    public static String getFirstPinYinChar(String name) {
        if (name == null || name.isEmpty()) {
            return "#";
        }
        char first = name.charAt(0);
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(first);
        if (pinyin != null && pinyin.length > 0) {
            first = pinyin[0].charAt(0);
        }
        first = Character.toUpperCase(first);
        return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
    }
}

/*
 * Unit tests of three pure helpers: pinyin initials from CharacterParser, duration text from
 * AppTools, and FriendDatabase lookups over the friend list held in AppConfig.
 */
package com.galvanix.livekit.tools;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.app.FriendDatabase;
import com.galvanix.livekit.entity.Friend;

import org.junit.Test;

import java.util.List;

public class AppRulesTest {

    @Test
    public void firstPinyinChar() {
        // Chinese characters map to their pinyin initial and Latin letters are upper-cased.
        // Digits, symbols, the empty string and null all fall back to "#".
        String[][] cases = {{"张三", "Z"}, {"李", "L"}, {"alice", "A"}, {"Bob", "B"}, {"123", "#"}, {"@x", "#"}, {"", "#"}, {null, "#"}};
        for (String[] c : cases) {
            // The input is passed as the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], CharacterParser.getFirstPinYinChar(c[0]));
        }
    }

    @Test
    public void durationTime() {
        // Milliseconds are cut to whole seconds: 999 gives 00:00, and 65000 is 65 s, giving 01:05.
        assertEquals("00:00", AppTools.formatToDurationTime(999));
        assertEquals("00:59", AppTools.formatToDurationTime(59_999));
        assertEquals("01:05", AppTools.formatToDurationTime(65_000));
        assertEquals("59:59", AppTools.formatToDurationTime(3_599_999));
        // From one hour on, an unpadded hour field appears: 36125000 ms is 36125 s, that is 10 h 2
        // min 5 s, shown as "10:02:05".
        assertEquals("1:00:00", AppTools.formatToDurationTime(3_600_000));
        assertEquals("10:02:05", AppTools.formatToDurationTime(36_125_000));
    }

    @Test
    public void friendDatabaseFilters() {
        // The friend list is static, so it is emptied first to keep other tests' friends out.
        AppConfig.clearFriendList();
        AppConfig.setFriendList(JSON.parseArray("[{\"id\":1,\"name\":\"Alice\"},{\"id\":2,\"name\":\"Bob\"},{\"id\":3}]", Friend.class));
        assertEquals(List.of(1L), ids(FriendDatabase.findList(false, "li")));
        // An empty keyword returns only friends with names, and friend 3, which has none, is left
        // out.
        assertEquals(List.of(1L, 2L), ids(FriendDatabase.findList(false, "")));
        // With true only listed ids are kept, and id 9 matches no friend. With false the listed
        // ids are excluded, and the nameless friend 3 is kept.
        assertEquals(List.of(2L), ids(FriendDatabase.findList(false, new long[]{2, 9}, true)));
        assertEquals(List.of(1L, 3L), ids(FriendDatabase.findList(false, new long[]{2, 9}, false)));
        // A null id array yields nothing when keeping and every friend when excluding.
        assertEquals(List.of(), ids(FriendDatabase.findList(false, null, true)));
        assertEquals(List.of(1L, 2L, 3L), ids(FriendDatabase.findList(false, null, false)));
    }

    private static List<Long> ids(List<Friend> list) {
        return list.stream().map(f -> f.id).toList();
    }
}

/*
 * Plain JUnit checks, run without the Robolectric runner, of the pure rules in Channel,
 * ChannelFilter, ChannelSources and DiagLog. Each test builds its Channels through ch. ch passes
 * every URL through addUrl, so blank, null and repeated URLs are dropped just as the app drops
 * them.
 */
package com.pelrotec.livetv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The rules the channel lists, favourites, filter, source merge and diagnostics rest on. */
public class ChannelRulesTest {

    private static Channel ch(String id, String name, String sub, String... urls) {
        Channel c = new Channel(id, name, sub, null, 0);
        for (String u : urls) c.addUrl(u);
        return c;
    }

    @Test
    public void sourcesCycleWrapAndStayInRange() {
        // The space entry and null are skipped and the second u1 is a duplicate, which leaves
        // three URLs.
        Channel c = ch("", "A", "", "u1", " ", "u2", "u1", null, "u3");
        assertEquals(Arrays.asList("u1", "u2", "u3"), c.urls);
        assertEquals("u1", c.activeUrl());
        assertEquals("u2", c.nextUrlAlways());
        assertEquals("u3", c.nextUrlAlways());
        assertEquals("u1", c.nextUrlAlways());
        // Two more steps move the cursor to index 2 (u3). Removing index 2 then leaves the cursor
        // out of range, and activeUrl falls back to index 0.
        c.nextUrlAlways();
        c.nextUrlAlways();
        c.urls.remove(2);                       // the list shrank under the current source
        assertEquals("u1", c.activeUrl());
        // The cursor is now 1; resetSource brings it back to the first URL.
        c.nextUrlAlways();
        c.resetSource();
        assertEquals("u1", c.primaryUrl());
        assertEquals("u1", c.activeUrl());
        Channel empty = ch("", "B", "");
        // An empty channel gives null from each accessor; nextUrlAlways returns before the modulo,
        // so there is no division by zero.
        assertNull(empty.activeUrl());
        assertNull(empty.nextUrlAlways());
        assertNull(empty.primaryUrl());
    }

    @Test
    public void lastKeyTakesIdThenGroupThenName() {
        assertEquals("id:nbtv1", ch(" nbtv1 ", "宁波民生休闲", "宁波频道").stableKey());
        // With no id, the group key is used, and the expectation shows norm removing the inner
        // space from both group and name.
        assertEquals("g:央视频道::CCTV1", ch("", "CCTV 1", "央视 频道").stableKey());
        assertEquals("n:CCTV1", ch(null, "CCTV 1", " ").stableKey());
        assertEquals("", ch("", " ", "").stableKey());
        // tag shows the host and port of the active URL without its user part.
        assertEquals("来自「h.example:81」", ch("", "A", "", "http://u@h.example:81/a.m3u8").tag());
    }

    @Test
    public void filterModesHideOrLockByChannelAndCategoryKeys() {
        Channel one = ch("", "测试一台", "测试频道");
        Channel other = ch("", "别台", "其它");
        List<String> byChannel = Collections.singletonList(ChannelFilter.keyOf(one));
        // catKeyOf trims the spaces, so this key still matches the channel's group.
        List<String> byGroup = Collections.singletonList(ChannelFilter.catKeyOf(" 测试频道 "));
        // The same expectations hold for a per-channel key and a category key, which covers both
        // branches of the match.
        for (List<String> keys : Arrays.asList(byChannel, byGroup)) {
            assertTrue(ChannelFilter.visible(1, keys, one));
            assertFalse(ChannelFilter.visible(1, keys, other));
            assertFalse(ChannelFilter.visible(2, keys, one));
            assertTrue(ChannelFilter.visible(2, keys, other));
            assertTrue(ChannelFilter.visible(3, keys, one));
            assertTrue(ChannelFilter.needPass(3, keys, one));
            assertFalse(ChannelFilter.needPass(3, keys, other));
            // Mode 1 never asks for a passcode; only mode 3 does.
            assertFalse(ChannelFilter.needPass(1, keys, one));
            assertTrue(ChannelFilter.visible(0, keys, other));
        }
        assertTrue(ChannelFilter.isCatKey(byGroup.get(0)));
        assertFalse(ChannelFilter.isCatKey(byChannel.get(0)));
        assertEquals("", ChannelFilter.catKeyOf("  "));
        assertTrue(ChannelFilter.isValidMode(3));
        assertFalse(ChannelFilter.isValidMode(4));
        assertFalse(ChannelFilter.isValidMode(-1));
    }

    @Test
    public void keysSurviveJoinAndSplit() {
        // Keys containing commas and spaces must come back whole, so the line format must not
        // split on either.
        List<String> keys = Arrays.asList("g:体育, 赛事::CCTV 5+", "n:A,B", "id:x", ChannelFilter.catKeyOf("宁波 频道"));
        List<String> back = new ArrayList<>();
        ChannelFilter.split(ChannelFilter.join(keys), back);
        assertEquals(keys, back);
        List<String> none = new ArrayList<>();
        ChannelFilter.split("  ", none);
        ChannelFilter.split(null, none);
        assertTrue(none.isEmpty());
    }

    @Test
    public void passwordIsFourToEightDigitsMatchedByItsHash() {
        assertFalse(ChannelFilter.isValidPass("123"));
        assertTrue(ChannelFilter.isValidPass("1234"));
        assertTrue(ChannelFilter.isValidPass("12345678"));
        assertFalse(ChannelFilter.isValidPass("123456789"));
        assertFalse(ChannelFilter.isValidPass("12a4"));
        // Digits from other scripts are rejected.
        assertFalse(ChannelFilter.isValidPass("١٢٣٤"));
        String h = ChannelFilter.sha256Hex("1234");
        // The fixed expected digest pins both the hash and its lowercase hex form.
        assertEquals("03ac674216f3e15c761ee1a5e255f067953623c8b388b4459e13f978d7c846f4", h);
        assertTrue(ChannelFilter.passMatches(h, "1234"));
        assertFalse(ChannelFilter.passMatches(h, "4321"));
        // A blank stored hash never matches, even for a valid passcode.
        assertFalse(ChannelFilter.passMatches("", "1234"));
    }

    @Test
    public void sourcesBuildFromMainOrFallbackThenEnabledExtrasWithoutDuplicates() {
        Channel m = ch("", "M", "g", "http://m/1");
        Channel home = ch("nbtv1", "H", "宁波频道", "http://h/1");
        Channel dupOfMain = ch("", "M2", "x", "http://m/1");
        Channel e1 = ch("", "E1", "x", "http://e/1");
        Channel e2 = ch("", "E2", "y", "http://e/2");
        Map<String, List<Channel>> ledger = ChannelSources.newLedger();
        ledger.put("http://b", Collections.singletonList(e2));
        // The ledger holds b before a, but the result follows the enabled order a then b; the
        // third entry is never enabled and never appears.
        ledger.put("http://a", Arrays.asList(dupOfMain, e1));
        ledger.put("http://off", Collections.singletonList(ch("", "OFF", "z", "http://o/1")));
        List<String> enabled = Arrays.asList("http://a", "http://b");
        List<Channel> main = Collections.singletonList(m);
        List<Channel> fallback = Collections.singletonList(home);

        List<Channel> all = ChannelSources.build(main, ledger, enabled, true, fallback);
        // dupOfMain is dropped because its URL equals m's; with the fallback, whose URL differs,
        // it stays.
        assertEquals(Arrays.asList(m, e1, e2), all);
        assertSame(m, all.get(0));
        assertEquals(Arrays.asList(home, dupOfMain, e1, e2),
                ChannelSources.build(new ArrayList<Channel>(), ledger, enabled, true, fallback));
        // With the main source off, neither the main list nor the fallback is used.
        assertEquals(Arrays.asList(dupOfMain, e1, e2),
                ChannelSources.build(main, ledger, enabled, false, fallback));
        // build copies from the main list and does not modify it.
        assertEquals(1, main.size());
        assertTrue(ChannelSources.build(null, null, null, true, null).isEmpty());
    }

    @Test
    public void diagLogKeepsTheNewestTwoHundredOldestFirst() {
        DiagLog.clear();
        // 250 writes pass the 200-line cap by 50, so n0 to n49 are dropped and the oldest line
        // kept is n50.
        for (int i = 0; i < 250; i++) DiagLog.net("n" + i);
        List<String> lines = DiagLog.snapshot();
        assertEquals(200, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith("n50"));
        assertTrue(lines.get(199).endsWith("n249"));
        DiagLog.clear();
        assertTrue(DiagLog.snapshot().isEmpty());
    }
}

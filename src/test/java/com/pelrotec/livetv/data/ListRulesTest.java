/*
 * Robolectric checks of the rules for the channel list, home cards, favourites, recent watching,
 * proxy scope, remote config and updates. The tests run inside the app's process, so a setting
 * written by one call is read back by the next. The fetch tests call the local test server and
 * poll the main looper until the asynchronous callbacks arrive.
 */
package com.pelrotec.livetv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelrotec.livetv.AppTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the channel list, home cards, favourites, proxy scope, remote config and update rest on. */
public class ListRulesTest extends AppTest {

    /** The list address is process-wide: the next test starts as a fresh process would. */
    @After
    public void freshProcess() {
        ChannelRepository.setRemoteListUrl(null);
    }

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private static String names(List<Channel> list) {
        StringBuilder sb = new StringBuilder();
        // Each channel is rendered as group/name[urls], so a single string comparison checks
        // grouping, naming and URL merging together.
        for (Channel c : list) sb.append(c.sub).append('/').append(c.name).append(c.urls).append(';');
        return sb.toString();
    }

    @Test
    public void listParsesTextM3uAndJson() {
        ChannelRepository repo = new ChannelRepository(ctx());
        // In the text format, a #genre# line opens a group and repeated names merge their URLs. A
        // name line followed by a bare URL line also forms a channel.
        assertEquals("体育/CCTV5[http://a/5, http://b/5];体育/CCTV5+[http://a/6];新闻/CCTV13[http://a/13];",
                names(repo.parse("体育,#genre#\nCCTV5,http://a/5\nCCTV5,http://b/5\nCCTV5+\nhttp://a/6\n"
                        + "新闻,#genre#\nCCTV13,http://a/13\n")));
        // M3U entries come out with an empty group here, even when group-title is set.
        assertEquals("/一台[http://m/1];/二台[http://m/2];",
                names(repo.parse("#EXTM3U\n#EXTINF:-1 group-title=\"x\",一台\nhttp://m/1\n#EXTINF:-1,二台\nhttp://m/2\n")));
        // JSON accepts name or title, and url, url2 or src; an entry with no URL is dropped.
        assertEquals("/J1[http://j/1, http://j/1b];/J2[http://j/2];",
                names(repo.parse("{\"channels\":[{\"name\":\"J1\",\"url\":\"http://j/1\",\"url2\":\"http://j/1b\"},"
                        + "{\"title\":\"J2\",\"src\":\"http://j/2\"},{\"name\":\"no url\"}]}")));
        assertTrue(repo.parse("  ").isEmpty());
    }

    @Test
    public void listFallsBackToTheCacheWhenTheFetchFails() throws Exception {
        ChannelRepository.setRemoteListUrl("http://127.0.0.1:18080/channels.txt");
        final List<String> seen = new ArrayList<>();
        ChannelRepository.Callback cb = new ChannelRepository.Callback() {
            @Override public void onReady(List<Channel> home) {}
            @Override public void onRemote(List<Channel> list, String msg) { seen.add(list.size() + " " + msg); }
        };
        new ChannelRepository(ctx()).loadRemote(cb);
        // Polls up to 50 rounds of 100 ms for the asynchronous callback instead of relying on one
        // fixed wait.
        for (int i = 0; i < 50 && seen.isEmpty(); i++) runFor(100);
        ChannelRepository.setRemoteListUrl("http://127.0.0.1:18080/missing.txt");
        new ChannelRepository(ctx()).loadRemote(cb);
        for (int i = 0; i < 50 && seen.size() < 2; i++) runFor(100);
        // The second load fails, yet it still delivers the seven channels cached by the first
        // load, together with the cache message.
        assertEquals(Arrays.asList("7 共 7 个频道", "7 列表刷新失败，使用上次缓存"), seen);
    }

    @Test
    public void homeTakesTheFirstFourAndNingboInterfacesBelongToTheirOwnChannel() {
        ChannelRepository repo = new ChannelRepository(ctx());
        List<Channel> list = repo.parse("g,#genre#\nA,http://x/a\nB,http://x/b\nC,http://x/c\nD,http://x/d\nE,http://x/e\n");
        List<Channel> home = repo.buildHomeFrom(list);
        // Only the first four channels reach home, and the fourth is numbered 04. Home holds new
        // objects, not the list's own.
        assertEquals(4, home.size());
        assertEquals("04", home.get(3).num);
        assertTrue(home.get(0).accentColor != 0);
        assertTrue(home.get(0) != list.get(0));
        // belongsTo ties an interface URL to a channel id: entry 0 belongs to nbtv1 and entry 1
        // does not, and a URL naming nbtv2 belongs to nbtv2.
        assertTrue(ChannelRepository.belongsTo("nbtv1", ChannelRepository.NINGBO_URL[0]));
        assertFalse(ChannelRepository.belongsTo("nbtv1", ChannelRepository.NINGBO_URL[1]));
        assertTrue(ChannelRepository.belongsTo("nbtv2", "http://cdn.example/live/nbtv2.m3u8"));
        assertFalse(ChannelRepository.belongsTo("nbtv2", "http://cdn.example/live/other.m3u8"));
        assertEquals(4, repo.buildNingboHome().size());
    }

    @Test
    public void favouritesAndRecentFindTheSameChannelUnderItsAliases() {
        Channel home = new Channel("nbtv2", "宁波新闻综合", "新闻 · 资讯", null, 0);
        Channel listed = new Channel("", "宁波新闻综合", "宁波频道", null, 0);
        Channel other = new Channel("", "CCTV1", "央视", null, 0);
        List<Channel> pool = Arrays.asList(other, listed);
        // A favourite saved under the home channel's id key still finds the listed channel that
        // has no id, so resolve matches on more than the exact stable key.
        assertEquals(Collections.singletonList(listed),
                Favorites.resolve(pool, new java.util.HashSet<>(Collections.singletonList(home.stableKey()))));
        // decorate reduces a trailing run of hearts to a single heart, and strip removes it
        // entirely.
        assertEquals("宁波新闻综合 ❤️", Favorites.decorate("宁波新闻综合 ❤️❤", true));
        assertEquals("宁波新闻综合", Favorites.strip("宁波新闻综合 ❤️❤"));
        List<String> recent = new ArrayList<>();
        // After twelve pushes and a repeat of n:5, the list holds CAP entries with n:5 at the
        // front.
        for (int i = 0; i < 12; i++) recent = RecentWatch.push(recent, "n:" + i);
        recent = RecentWatch.push(recent, "n:5");
        assertEquals(RecentWatch.CAP, recent.size());
        assertEquals("n:5", recent.get(0));
        assertEquals(recent, RecentWatch.parse(RecentWatch.join(recent)));
        assertEquals(Collections.singletonList(other),
                RecentWatch.resolve(pool, Arrays.asList("gone", other.stableKey()), 0));
    }

    @Test
    public void proxyScopeAndRules() {
        Channel c = new Channel("", "测试一台", "测试频道", null, 0);
        List<String> picked = ProxyRule.split(ProxyRule.join(Arrays.asList(ProxyRule.keyOf(c), "n:别台")));
        assertEquals(2, picked.size());
        // Proxying applies only when it is on. MODE_ALL covers any channel, even null, while
        // MODE_SELECTED needs the channel's key among the picked keys.
        assertTrue(ProxyRule.shouldProxy(true, ProxyRule.MODE_SELECTED, picked, c));
        assertFalse(ProxyRule.shouldProxy(true, ProxyRule.MODE_SELECTED, Collections.<String>emptyList(), c));
        assertTrue(ProxyRule.shouldProxy(true, ProxyRule.MODE_ALL, Collections.<String>emptyList(), null));
        assertFalse(ProxyRule.shouldProxy(false, ProxyRule.MODE_ALL, picked, c));
        // matches accepts a bare name, and a group key whose name part matches even though the
        // group differs. An id key can also match a channel that has no id.
        assertTrue(ProxyRule.matches("测试一台", c));
        assertTrue(ProxyRule.matches("g:别组::测试一台", c));
        assertTrue(ProxyRule.matches("id:nbtv1", new Channel("", "宁波民生休闲", "宁波频道", null, 0)));
        // With nothing picked and no channel, shouldProxyResolve still returns true when its last
        // argument is true.
        assertTrue(ProxyRule.shouldProxyResolve(true, ProxyRule.MODE_SELECTED, Collections.<String>emptyList(), null, true));
        DirectFirst.clearAll();                                   // smart routing learns per host
        // Routing state is kept per host. A mark made through one URL applies to a different
        // scheme, port, user or letter case of the same host, and markDirectOk given the bare host
        // clears it.
        assertFalse(DirectFirst.needsProxy("http://cdn.example:8080/a.m3u8"));
        DirectFirst.markNeedsProxy("http://user@CDN.example:81/b.ts");
        assertTrue(DirectFirst.needsProxy("https://cdn.example/c"));
        DirectFirst.markDirectOk("cdn.example");
        assertFalse(DirectFirst.needsProxy("http://cdn.example/c"));
    }

    @Test
    public void remoteConfigKeepsOnlyValidKeysAndFillsExtraSourcesOnlyWhenEmpty() throws Exception {
        runFor(1500);   // the App's own start chain has applied the stand-in's remote.json by now
        RemoteConfig.Plan plan = RemoteConfig.parse("{\"ua\":\"X/1\",\"min_buffer\":50,\"max_buffer\":20000,"
                + "\"scale_mode\":9,\"show_clock\":\"yes\",\"list_url\":\"http://l/x.txt\","
                + "\"extra_sources\":[\"http://e/1.txt\",\"ftp://bad\",\"http://e/2.txt\"]}");
        // Values come back as strings: max_buffer reads as 20000, while min_buffer 50 and
        // scale_mode 9 are dropped from the plan.
        assertEquals("X/1", plan.get("ua"));
        assertFalse(plan.has("min_buffer"));
        assertEquals("20000", plan.get("max_buffer"));
        assertFalse(plan.has("scale_mode"));
        // Only the http entries survive; the ftp entry is dropped.
        assertEquals(Arrays.asList("http://e/1.txt", "http://e/2.txt"), RemoteConfig.splitList(plan.get("extra_sources")));
        assertEquals("新版", RemoteConfig.parse("{\"apk_note\":\"\\u65b0\\u7248\"}").get("apk_note"));
        // Both a JSON array and malformed text give null.
        assertNull(RemoteConfig.parse("[1,2]"));
        assertNull(RemoteConfig.parse("{broken"));
        RemoteConfigApplier.apply(ctx(), plan);
        assertEquals("X/1", PlayerConfig.UA());
        assertEquals(20000, PlayerConfig.LIVE_MAX_BUFFER());
        assertEquals("http://l/x.txt", ChannelRepository.LIST_URL());
        // extra_sources fills the list only while it is empty; once the user has saved a list of
        // their own, a second apply leaves it unchanged.
        assertEquals(Arrays.asList("http://e/1.txt", "http://e/2.txt"), ExtraSources.list(ctx()));
        ExtraSources.save(ctx(), Collections.singletonList("http://mine/1.txt"));
        RemoteConfigApplier.apply(ctx(), plan);
        assertEquals(Collections.singletonList("http://mine/1.txt"), ExtraSources.list(ctx()));
    }

    @Test
    public void updatePlanNeedsANewerVersionAndAResolvableUrl() {
        RemoteConfig.Plan plan = RemoteConfig.parse("{\"apk_version\":5,\"apk_url\":\"pkg/new.apk\",\"apk_name\":\"v5.0\"}");
        UpdatePlan.Result r = UpdatePlan.decide(plan, 4, "http://h/dir/remote.json");
        // A relative apk_url is resolved against the directory of the config URL, the same way a
        // relative link is.
        assertTrue(r.needUpdate);
        assertEquals("http://h/dir/pkg/new.apk", r.url);
        assertEquals(5, r.versionCode);
        // An equal version, no config URL, or no apk_url each mean no update, and an ftp URL does
        // not resolve.
        assertFalse(UpdatePlan.decide(plan, 5, "http://h/dir/remote.json").needUpdate);
        assertFalse(UpdatePlan.decide(plan, 4, null).needUpdate);
        assertFalse(UpdatePlan.decide(RemoteConfig.parse("{\"apk_version\":9}"), 4, "http://h/r.json").needUpdate);
        assertNull(UpdatePlan.resolveUrl("ftp://h/x.apk", "http://h/r.json"));
    }
}

package com.pelrotec.livetv.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 频道仓库：远程列表拉取与解析、宁波四台固定首页、缓存与收藏。 */
public class ChannelRepository {

    public interface Callback {
        void onReady(List<Channel> home);            // 按缓存构建的首页（很快）
        void onRemote(List<Channel> home, String msg); // 远程完成后刷新
    }

    public interface ExtraCallback {
        void onDone(List<Channel> channels, String error);
    }

    private static final String TAG = "ChannelRepo";
    private static final String PREF = "nbtv_pref";
    private static final String KEY_CACHE = "channel_cache";
    private static final String KEY_FAV_PREFIX = "fav_";
    public static final int HOME_SIZE = 4;
    // 内置默认主列表。实际拉取入口必须用 LIST_URL()，它会优先用 setRemoteListUrl() 设置的地址。
    private static final String BUILTIN_LIST_URL = "https://lists.example/raw/channels";

    // 运行期覆盖的远端主列表地址；null 时走内置地址。
    private static volatile String sRemoteListUrl = null;
    
    // 远端配置文件名（位于列表地址同目录）
    public static final String REMOTE_CFG_FILE = "remote.json";
    
    /** 设置远端列表地址：传 null/空 则恢复内置默认列表；地址变化时作废上一次预热结果。 */
    public static void setRemoteListUrl(String url) {
        String newUrl = (url != null && !url.trim().isEmpty()) ? url.trim() : null;
        if (!sameUrl(sRemoteListUrl, newUrl)) sPrewarmedUrl = null;   // 列表地址变了 → 作废预热
        sRemoteListUrl = newUrl;
    }

    private static boolean sameUrl(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** 内置默认列表地址。 */
    public static String builtinListUrl() { return BUILTIN_LIST_URL; }
    
    private static final String LEGACY_HOST = "legacy.example";  // 历史域名：belongsTo 中一律拒收

    /** 出厂宁波接口所在主机键；取不到时返回空串。 */
    public static String factoryHost() {
        try {
            return DirectFirst.hostKey(NINGBO_URL[0]);
        } catch (Throwable e) {
            return "";
        }
    }
    
    @Nullable
    private static volatile String sPrewarmedUrl;   // 已预热成功的列表地址：非空且未变 → 幂等跳过

    /**
     * 阻塞式预热远端列表并写入缓存；同一列表地址预热成功后不再重复。
     * 返回本次是否完成预热。
     */
    public static boolean prewarmListCache(@Nullable Context context) {
        if (context == null) return false;
        final String listUrl = LIST_URL();
        if (sameUrl(sPrewarmedUrl, listUrl)) return false;   // 本次运行已预热过该地址 → 幂等跳过
        try {
            context = context.getApplicationContext();
        } catch (Throwable ignored) {
        }
        final ChannelRepository repo = new ChannelRepository(context);
        final String body = repo.httpGet(listUrl, repo.hasListFallback());
        if (body == null || body.trim().isEmpty()) {
            repo.logSkip(listUrl);
            return false;
        }
        final List<Channel> remote = repo.parse(body);
        if (remote.isEmpty()) return false;
        // 只写缓存，不碰 UI。
        List<Channel> home = repo.buildHome();
        repo.saveCache(home, remote);
        sPrewarmedUrl = listUrl;
        Log.i(TAG, "列表预热完成（并行启动）: " + remote.size() + " 个频道");
        return true;
    }

    private void logSkip(String listUrl) {
        Log.i(TAG, "列表预热未取到数据（用缓存兜底）: " + listUrl);
    }
    
    /**
     * 若当前生效的列表地址与已预热的地址不同，则作废预热结果，让新地址能被再拉一次。
     * 返回是否发生了地址变化。
     */
    public static boolean notifyListUrlMaybeChanged() {
        String now = LIST_URL();
        if (sPrewarmedUrl != null && !sameUrl(sPrewarmedUrl, now)) {
            sPrewarmedUrl = null;      // 清掉旧预热记录，让新列表地址能真正被拉一次
            Log.i(TAG, "列表地址已变，预热结果作废: " + now);
            return true;
        }
        return false;
    }

    /** 列表缓存是否已就绪（已预热成功且地址未变）。 */
    public static boolean isPrewarmed() {
        return sameUrl(sPrewarmedUrl, LIST_URL());
    }

    /** 内置宁波四台固定身份：id、名称、副标题、海报。 */
    public static final String[][] BASE = {
            {"nbtv1", "宁波民生休闲", "民生 · 休闲 · 生活", "poster_nbtv1"},
            {"nbtv2", "宁波新闻综合", "新闻 · 资讯 · 综合", "poster_nbtv2"},
            {"nbtv3", "宁波影视娱乐", "影视 · 娱乐 · 综艺", "poster_nbtv3"},
            {"nbtv4", "宁波经济生活", "经济 · 财经 · 生活", "poster_nbtv4"}};

    /** 宁波四台的固定接口地址（系统属性 livetv.host 可改指别处，如本机的替身服务器）。 */
    private static final String HOST = System.getProperty("livetv.host", "203.0.113.10:12345");
    public static final String[] NINGBO_URL = {
            "http://" + HOST + "/ningboTV.php?id=nbtv1",
            "http://" + HOST + "/ningboTV.php?id=nbtv2",
            "http://" + HOST + "/ningboTV.php?id=nbtv3",
            "http://" + HOST + "/ningboTV.php?id=nbtv4"};

    // 顺序与 BASE 一致；远端 name 命中任一别名即挂到对应台。
    private static final String[][] ALIAS = {
            {"宁波民生休闲", "宁波电视台民生休闲", "宁波民生"},
            {"宁波新闻综合", "宁波电视台新闻综合", "宁波新闻"},
            {"宁波影视娱乐", "宁波电视台影视娱乐", "宁波影视"},
            {"宁波经济生活", "宁波电视台经济生活", "宁波经济"}};


    // 全量频道缓存（内存），远程拉取成功后写入。
    @Nullable private static volatile List<Channel> sAllChannels = null;

    @Nullable private static volatile List<Channel> sActiveChannels = null;
    private static volatile boolean sSourcesChanged = false;
    /** 标记订阅源已变更，由 consumeSourcesChanged() 读取。 */
    public static void markSourcesChanged() { sSourcesChanged = true; }
    /** 读后清零。 */
    public static boolean consumeSourcesChanged() { boolean was = sSourcesChanged; sSourcesChanged = false; return was; }
    /** 作废全局频道表。 */
    public static void clearAllChannels() { sAllChannels = null; }
    public static void setActiveChannels(@Nullable List<Channel> list) { sActiveChannels = list != null ? list : new ArrayList<>(); }
    @Nullable public static List<Channel> activeChannelsOrNull() { return sActiveChannels; }
    /** 清掉活动频道表。 */
    public static void clearActiveChannels() { sActiveChannels = null; }
    /** 是否已设置活动频道表。 */
    public static boolean hasActiveChannels() { return sActiveChannels != null; }
    @Nullable private static volatile List<Channel> sRawActive = null;
    public static void setRawActiveChannels(@Nullable List<Channel> list) { sRawActive = list != null ? list : new ArrayList<>(); }
    @Nullable public static List<Channel> rawActiveOrNull() { return sRawActive; }
    public static boolean hasRawActive() { return sRawActive != null; }

    /** 原始活动表优先；否则主源开启时取远程列表或磁盘缓存的副本。 */
    public List<Channel> rawUniverse() {
        List<Channel> raw = sRawActive;
        if (raw != null) return new ArrayList<>(raw);
        if (!ExtraSources.isMainOn(ctx)) return new ArrayList<>();
        List<Channel> r = lastRemote;
        if (r == null || r.isEmpty()) r = readCachedList();
        return r != null ? new ArrayList<>(r) : new ArrayList<>();
    }
    public static void clearCache() { sAllChannels = null; }
    /** 按分类（sub）首次出现的顺序返回分类名。 */
    public static List<String> categoriesOf(@Nullable List<Channel> all) {
        List<String> out = new ArrayList<>();
        if (all == null) return out;
        for (Channel c : all) { String s = groupOf(c); if (!out.contains(s)) out.add(s); }
        return out;
    }
    /** 取分类下的频道，保持原列表顺序。 */
    public static List<Channel> channelsOf(@Nullable List<Channel> all, String cat) {
        List<Channel> out = new ArrayList<>();
        if (all == null) return out;
        for (Channel c : all) if (groupOf(c).equals(cat)) out.add(c);
        return out;
    }
    private static String groupOf(@Nullable Channel c) {
        if (c == null) return "其它";
        if (c.sub == null) return "其它";
        String s = c.sub.trim();
        return s.isEmpty() ? "其它" : s;
    }
    /** 把 extra 中未在 home 出现过的频道追加进 home（去重）。返回追加数。 */
    public static int mergeInto(@Nullable List<Channel> home, @Nullable List<Channel> extra) {
        if (home == null || extra == null || extra.isEmpty()) return 0;
        Set<String> seen = new HashSet<>();
        for (Channel c : home) seen.add(sequenceKey(c));
        int added = 0;
        for (Channel c : extra) {
            if (c.urls.isEmpty()) continue;
            // 能被宁波台吸收的不再追加
            if (absorbIntoHome(home, c)) continue;
            if (isNingboChannelGroup(c.sub) && looseDupInSequence(home, c)) continue;   // 宁波分组宽松名兜底
            if (dupByUrl(home, c)) continue;                                            // 同 URL 即视为重复（分组不同也拦）
            String key = sequenceKey(c); if (key.isEmpty() || seen.contains(key)) continue;
            Channel nc = new Channel(c.id, c.name, c.sub, null, 0);
            nc.urls.addAll(c.urls);
            nc.num = String.format("%02d", home.size() + 1);
            home.add(nc); seen.add(key); added++;
        }
        return added;
    }

    /** 分组+名称的序列键；名称为空返回空串。 */
    private static String sequenceKey(@Nullable Channel c) {
        if (c == null) return "";
        String name = channelKey(c.name);
        if (name.isEmpty()) return "";
        String sub = channelKey(c.sub);
        return sub.isEmpty() ? "g\u0001" + name : sub + "\u0001" + name;
    }

    /** 分组+名称的去重键（解析时用）。 */
    private static String dupKey(@Nullable String sub, String name) {
        return channelKey(sub) + "\u0001" + channelKey(name);
    }

    /** 从一行中取 URL 子串与其前面的名称；无名称时由 URL 截取。 */
    @Nullable private static String[] parseNameUrl(@Nullable String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        int idx = indexOfUrl(s);
        if (idx < 0) return null;
        String u = s.substring(idx).trim();
        int sp = u.indexOf(' ');
        if (sp > 0) u = u.substring(0, sp).trim();
        if (!isUrl(u)) return null;
        String name = s.substring(0, idx).trim();
        name = name.replaceAll("[,|\\s]+$", "").trim();
        if (name.isEmpty()) name = cutName(u);
        return new String[]{name, u};
    }

    /**
     * 是否像频道名（用于两行一组：名一行、址一行）。
     * 名行不含 URL、不含 #genre#、不以 # 开头、长度不超过 24。
     */
    private static boolean looksLikeName(@Nullable String line) {
        if (isBlank(line)) return false;
        if (isUrl(line)) return false;              // 是地址不是名
        if (line.contains("#genre#")) return false; // 分组行另处理
        if (line.startsWith("#")) return false;     // 指令/注释
        if (line.length() > 24) return false;       // 太长更像分组或脏行
        return true;
    }

    /** 按分组+名称归并到频道（挂当前分组）；allowEmptyUrl 为真时无 URL 也建频道。 */
    private void addChannel(Map<String, Channel> byKey, String name, String url, String sub, boolean allowEmptyUrl) {
        if (isBlank(name)) return;
        if (name.endsWith("#genre#") || name.contains("#genre#")) return;
        if (isBlank(url) && !allowEmptyUrl) return;
        if (!isBlank(url) && !isUrl(url)) return;
        String key = dupKey(sub, name);
        Channel c = byKey.get(key);
        if (c == null) {
            c = new Channel("", name, sub == null ? "" : sub, null, 0);
            byKey.put(key, c);
        }
        if (!isBlank(url)) c.addUrl(url);
    }

    /** 宽松名键与 home 中任一频道相同即视为重复。 */
    private static boolean looseDupInSequence(List<Channel> home, Channel c) {
        String key = looseKey(c.name);
        if (key.isEmpty()) return false;
        for (Channel h : home) if (looseKey(h.name).equals(key)) return true;
        return false;
    }

    /** url 规范化后命中 home 任一频道即视为重复（分组不同也算）。 */
    private static boolean dupByUrl(List<Channel> home, @Nullable Channel c) {
        if (c == null || c.urls.isEmpty()) return false;
        for (Channel h : home) {
            if (h == null || h.urls.isEmpty()) continue;
            for (String cu : c.urls) {
                String nu = normUrl(cu); if (nu.isEmpty()) continue;
                for (String hu : h.urls) if (normUrl(hu).equals(nu)) return true;
            }
        }
        return false;
    }

    private static String normUrl(@Nullable String u) { return u == null ? "" : u.trim().toLowerCase(); }

    /** 分组名（去空白小写）含“宁波”即为宁波分组。 */
    private static boolean isNingboChannelGroup(@Nullable String sub) {
        return channelKey(sub).contains("宁波");
    }

    /** 宁波宽松名键：channelKey 后去掉“宁波”前缀与画质后缀。 */
    private static String looseKey(@Nullable String name) {
        String s = channelKey(name);
        if (s.startsWith("宁波") && s.length() > 2) s = s.substring(2);   // 去地域前缀
        String prev;
        do { prev = s;
            s = s.replaceAll("(hd|fhd|uhd|4k|8k|高清|超清|标清|蓝光|极清)$", ""); } while (!s.equals(prev));
        return s;
    }

    /**
     * 远端候选能否被 home 里某个宁波台吸收：名称归一后相同（宁波分组可用宽松名）或有 url 属于该台(belongsTo)。
     * 命中时把属于该台的 url 并入并返回 true；否则 false。
     */
    private static boolean absorbIntoHome(List<Channel> home, @Nullable Channel c) {
        if (c == null || c.urls.isEmpty()) return false;
        for (Channel h : home) {
            if (!isNingboHome(h.id)) continue;
            String name = channelKey(c.name);
            boolean nameHit = !name.isEmpty() && name.equals(channelKey(h.name));
            if (!nameHit && isNingboChannelGroup(c.sub) && looseKey(h.name).equals(looseKey(c.name))) nameHit = true;
            boolean urlHit = false;
            for (String u : c.urls) {
                if (belongsTo(h.id, u)) { urlHit = true; break; }
            }
            if (nameHit || urlHit) {
                for (String u : c.urls) if (belongsTo(h.id, u)) h.addUrl(u);
                return true;
            }
        }
        return false;
    }

    /** 频道所属分类：非宁波台直接用自身分组；否则在全集中按 url 交集、再按名称查找。 */
    public static String categoryOf(@Nullable List<Channel> universe, @Nullable Channel c) {
        if (c == null) return "其它";
        if (c.sub != null && !c.sub.trim().isEmpty() && !isNingboHome(c.id)) return c.sub.trim();
        if (universe != null && !universe.isEmpty()) {
            String u = scanByUrlIntersect(universe, c);
            if (u != null) return u;
            String key = channelKey(c.name);
            if (!key.isEmpty()) {
                String p = scanByExactName(universe, c, key);
                if (p != null) return p;
                if (isNingboHome(c.id) && key.startsWith("宁波")) {
                    String p2 = scanByExactName(universe, c, key.substring(2));
                    if (p2 != null) return p2;
                }
            }
        }
        String s = c.sub == null ? "" : c.sub.trim();
        return s.isEmpty() ? "其它" : s;
    }

    /** 分组 tab 默认选项：上次的分组在集合内则用它；否则用当前频道所属分组；再否则取第一个。空集合返回 ""。 */
    public static String defaultCategory(@Nullable List<String> cats, @Nullable String lastKey,
                                          @Nullable List<Channel> universe, @Nullable Channel current) {
        if (cats == null || cats.isEmpty()) return "";
        if (lastKey != null && !lastKey.isEmpty() && cats.contains(lastKey)) return lastKey;
        String hit = categoryOf(universe, current);
        if (hit != null && !hit.isEmpty() && cats.contains(hit)) return hit;
        return cats.get(0);
    }

    /** url 交集：universe 中任一频道与之共享 url 即取其分组（无分组为「其它」）；无则 null。 */
    private static String scanByUrlIntersect(List<Channel> universe, @Nullable Channel c) {
        if (c == null || c.urls.isEmpty()) return null;
        Set<String> urls = new HashSet<>();
        for (String x : c.urls) { if (x != null && !x.trim().isEmpty()) urls.add(x.trim().toLowerCase()); }
        if (urls.isEmpty()) return null;
        for (Channel h : universe) {
            if (h == null || h.urls.isEmpty()) continue;
            for (String hu : h.urls) {
                if (hu != null && urls.contains(hu.trim().toLowerCase())) return isBlank(h.sub) ? "其它" : h.sub.trim();
            }
        }
        return null;
    }

    /** 名归一精确匹配取该候选分组（无分组为「其它」）；宁波台还要求候选含属于本台的 url。 */
    private static String scanByExactName(List<Channel> universe, @Nullable Channel c, String key) {
        if (key.isEmpty()) return null;
        for (Channel h : universe) {
            if (!channelKey(h.name).equals(key)) continue;
            if (isNingboHome(c.id)) {
                for (String hu : h.urls) if (belongsTo(c.id, hu)) return isBlank(h.sub) ? "其它" : h.sub.trim();
            } else {
                return isBlank(h.sub) ? "其它" : h.sub.trim();
            }
        }
        return null;
    }

    /** 候选在序列中的位置：先分组+名称精确，再宁波台 url 归属，再同名（宁波台优先）；找不到返回 -1。 */
    public static int locateInSequence(@Nullable List<Channel> res, Channel cand) {
        if (res == null || res.isEmpty() || cand == null) return -1;
        String k = channelKey(cand.name);
        if (k.isEmpty()) return -1;
        String cs = channelKey(cand.sub);
        if (!cs.isEmpty()) {
            for (int i = 0; i < res.size(); i++) { Channel h = res.get(i); if (k.equals(channelKey(h.name)) && cs.equals(channelKey(h.sub))) return i; }
        }
        for (int i = 0; i < res.size(); i++) { Channel h = res.get(i); if (isNingboHome(h.id)) { for (String u : cand.urls) if (belongsTo(h.id, u)) return i; } }
        int fb = -1;
        for (int i = 0; i < res.size(); i++) {
            Channel h = res.get(i);
            if (!k.equals(channelKey(h.name))) continue;
            if (isNingboHome(h.id)) return i; if (fb < 0) fb = i;
        }
        return fb;
    }

    /** 频道归并用统一键：去掉全部空白并小写；null→空串。 */
    public static String channelKey(@Nullable String name) {
        return name == null ? "" : name.replaceAll("\\s+", "").toLowerCase();
    }

    /** 首页：有活动表取其前几台；否则主源开启时取远程/缓存前几台；都没有则用宁波四台。 */
    public List<Channel> buildHome() {
        List<Channel> active = sActiveChannels;
        if (active != null) {
            if (!active.isEmpty()) return buildHomeFrom(active);
            return buildNingboHome();
        }
        if (!ExtraSources.isMainOn(ctx)) return buildNingboHome();
        List<Channel> r = lastRemote;
        if (r == null || r.isEmpty()) {
            List<Channel> cached = readCachedList();
            if (!cached.isEmpty()) r = cached;
        }
        if (r != null && !r.isEmpty()) return buildHomeFrom(r);
        return buildNingboHome();
    }

    public List<Channel> buildHomeFallback() {
        return buildNingboHome();
    }

    /** 取列表前 HOME_SIZE 台的副本并重新编号。 */
    public List<Channel> buildHomeFrom(@Nullable List<Channel> src) {
        List<Channel> out = new ArrayList<>();
        if (src != null && !src.isEmpty()) {
            int n = Math.min(HOME_SIZE, src.size());
            for (int i = 0; i < n; i++) {
                Channel c = src.get(i);
                if (c != null) out.add(copyOf(c, out.size()));
            }
        }
        return out;
    }

    /** 宁波四台：缓存的成功地址 → 缓存的各台地址 → 固定接口。 */
    public List<Channel> buildNingboHome() {
        JSONObject cache = readCacheObject();
        List<Channel> out = new ArrayList<>();
        for (int i = 0; i < BASE.length; i++) {
            String id = BASE[i][0];
            Channel c = new Channel(id, BASE[i][1], BASE[i][2], BASE[i][3], accent(i));
            c.num = String.format("%02d", i + 1);
            String ok = cache == null ? null : cache.optString("ok_" + id, null);
            if (!isBlank(ok) && belongsTo(id, ok)) c.addUrl(ok);
            if (cache != null) {
                String saved = cache.optString("url_" + id, null);
                if (!isBlank(saved)) {
                    for (String u : saved.split("\\|")) {
                        if (belongsTo(id, u)) c.addUrl(u);
                    }
                }
            }
            c.addUrl(NINGBO_URL[i]);
            out.add(c);
        }
        return out;
    }

    private Channel copyOf(Channel src, int i) {
        Channel c = new Channel(src.id, src.name, src.sub, src.poster,
                src.accentColor != 0 ? src.accentColor : accent(i));
        c.urls.addAll(src.urls);
        c.currentSource = src.currentSource;
        c.num = String.format("%02d", i + 1);
        if (c.name == null) c.name = "频道 " + (i + 1);
        return c;
    }

    /** 记录某台播放成功的地址；宁波台只接受属于本台的地址。 */
    public void rememberWorked(@Nullable String id, @Nullable String url) {
        if (isBlank(id) || isBlank(url)) return;
        if (isNingboHome(id) && !belongsTo(id, url)) {
            Log.w(TAG, "拒绝缓存不属于本台的地址: " + id + " -> " + url);
            return;
        }
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            JSONObject cache = readCacheObject();
            if (cache == null) cache = new JSONObject();
            cache.put("ok_" + id, url);
            sp.edit().putString(KEY_CACHE, cache.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    // 最近一次远程解析结果。
    @Nullable private volatile List<Channel> lastRemote;

    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context ctx;

    public ChannelRepository(Context context) {
        this.ctx = context.getApplicationContext();
    }

    /** 当前全量频道（空则空列表）。 */
    public static List<Channel> allChannels() {
        List<Channel> c = sAllChannels;
        return (c == null || c.isEmpty()) ? new ArrayList<>() : c;
    }

    /** 是否已有全量远程缓存。 */
    public static boolean hasFullList() {
        List<Channel> c = sAllChannels;
        return c != null && !c.isEmpty();
    }

    /** 空列表不覆盖全集。 */
    public static void setAllChannels(@Nullable List<Channel> all) {
        if (all != null && !all.isEmpty()) sAllChannels = all;
    }

    /** 当前列表地址：运行期覆盖优先，空 → 内置地址。 */
    public static String LIST_URL() {
        String override = sRemoteListUrl;
        return (override == null || override.trim().isEmpty()) ? BUILTIN_LIST_URL : override;
    }

    /** 宁波接口前缀：设置了远端列表时取其主机，否则用固定主机。 */
    private static String homeHost() {
        String base = sRemoteListUrl;
        if (base != null) {
            int sch = base.indexOf("://");
            if (sch > 0) {
                int slash = base.indexOf('/', sch + 3);
                String root = slash > 0 ? base.substring(0, slash) : base;
                return root + "/ningboTV.php";
            }
        }
        return HOST + "/ningboTV.php";
    }
    /** 地址是否指向宁波接口。 */
    private static boolean isHomeInterface(@Nullable String u) {
        return u != null && u.contains(homeHost());
    }

    public List<Channel> lastRemote() {
        return lastRemote == null ? new ArrayList<>() : lastRemote;
    }

    /** 远程列表（为空则首页）中已收藏的频道。 */
    public List<Channel> favorites() {
        List<Channel> out = new ArrayList<>();
        List<Channel> all = lastRemote();
        List<Channel> src = all.isEmpty() ? buildHome() : all;
        for (Channel c : src) if (isFav(c)) out.add(c);
        return out;
    }

    /** 收藏 key 全集（直接读本地收藏 prefs）。 */
    public Set<String> favKeys() {
        Set<String> keys = new HashSet<>();
        try {
            Map<String, ?> all = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getAll();
            if (all == null) return keys;
            for (Map.Entry<String, ?> e : all.entrySet()) {
                String k = e.getKey();
                if (k == null || !k.startsWith(KEY_FAV_PREFIX)) continue;
                Object v = e.getValue();
                if (v instanceof Boolean && (Boolean) v) {
                    String body = k.substring(KEY_FAV_PREFIX.length());
                    if (!body.isEmpty()) keys.add(body);
                }
            }
        } catch (Exception ignored) {}
        return keys;
    }

    /** 收藏按频道稳定键判断；兼容旧版按名称收藏的键。 */
    public boolean isFav(@Nullable Channel c) {
        if (c == null) return false;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String pid = Favorites.keyOf(c);
            if (!isBlank(pid) && sp.getBoolean(KEY_FAV_PREFIX + pid, false)) return true;
            // 兼容：按 norm(name) 收藏的键。
            String nn = Favorites.norm(c.name);
            if (!nn.isEmpty() && sp.getBoolean(KEY_FAV_PREFIX + nn, false)) return true;
            // 兼容：按原始 name 收藏的键。
            return !isBlank(c.name) && sp.getBoolean(KEY_FAV_PREFIX + c.name, false);
        } catch (Exception e) {
            return false;
        }
    }

    /** 按字符串判断收藏：规范化键与原始键均认。 */
    public boolean isFav(@Nullable String url) {
        if (isBlank(url)) return false;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            return sp.getBoolean(KEY_FAV_PREFIX + Favorites.norm(url), false)
                    || sp.getBoolean(KEY_FAV_PREFIX + url, false);   // 兼容按原始值收藏的
        } catch (Exception e) {
            return false;
        }
    }

    /** 按频道稳定键切换收藏；返回切换后是否收藏。 */
    public boolean toggleFav(@Nullable Channel c) {
        if (c == null) return false;
        try {
            String pid = Favorites.keyOf(c);
            if (isBlank(pid)) return false;           // 无稳定键 → 不收藏
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            boolean now = !sp.getBoolean(KEY_FAV_PREFIX + pid, false);
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean(KEY_FAV_PREFIX + pid, now);
            if (!now) {                               // 取消 → 清旧键残留，免再被判已收藏
                String nn = Favorites.norm(c.name);
                if (!nn.isEmpty()) ed.remove(KEY_FAV_PREFIX + nn);
                if (!isBlank(c.name)) ed.remove(KEY_FAV_PREFIX + c.name);
            }
            ed.apply();
            return now;
        } catch (Exception e) {
            return false;
        }
    }

    /** 按规范化键切换收藏。 */
    public void toggleFav(@Nullable String url) {
        if (isBlank(url)) return;
        try {
            String k = Favorites.norm(url);
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            sp.edit().putBoolean(KEY_FAV_PREFIX + k, !sp.getBoolean(KEY_FAV_PREFIX + k, false)).apply();
        } catch (Exception ignored) {}
    }


    /** 先回调首页，再在后台拉取远程列表并回调结果。 */
    public void loadRemote(Callback cb) {
        final List<Channel> home = buildHome();
        if (cb != null) main.post(new Runnable() {
            @Override
            public void run() {
                cb.onReady(home);
            }
        });
        pool.execute(new Runnable() {
            @Override
            public void run() {
                // 是否已有兜底列表（决定拉取超时）。
                boolean hasFallback = (lastRemote != null && !lastRemote.isEmpty()) || !readCachedList().isEmpty();
                String body = httpGet(LIST_URL(), hasFallback);
                if (body == null) {
                    // 远程失败：用上次缓存的远程全量（若有）兜底。
                    final List<Channel> cached = readCachedList();
                    if (!cached.isEmpty()) {
                        lastRemote = cached;
                        sAllChannels = cached;
                    }
                    if (cb != null) main.post(new Runnable() {
                        @Override
                        public void run() { cb.onRemote(cached.isEmpty() ? home : cached, "列表刷新失败，使用上次缓存"); }
                    });
                    return;
                }
                final List<Channel> remote = parse(body);
                lastRemote = remote;
                // 写入全量频道缓存；解析为空时保留上一份。
                if (!remote.isEmpty()) sAllChannels = remote;
                matchHome(home, remote); // 原地补首页各台的远端源。
                saveCache(home, remote);
                Log.i(TAG, "远端频道数=" + remote.size());
                if (cb != null) main.post(new Runnable() {
                    @Override
                    public void run() {
                        // 远程为空时回退到首页，不给空白。
                        cb.onRemote(remote.isEmpty() ? home : remote,
                                remote.isEmpty() ? "未解析到频道" : "共 " + remote.size() + " 个频道");
                    }
                });
            }
        });
    }

    /** 是否宁波四台之一。 */
    public static boolean isNingboHome(@Nullable String id) {
        return id != null && (id.equals("nbtv1") || id.equals("nbtv2") || id.equals("nbtv3") || id.equals("nbtv4"));
    }

    /**
     * 地址是否属于该台：宁波接口须带本台 id；其余宁波接口地址与历史域名拒收；
     * 其它地址按路径、id 参数或 m3u8 文件名判定。
     */
    public static boolean belongsTo(@Nullable String id, @Nullable String url) {
        if (isBlank(id) || isBlank(url)) return false;
        String value = url.trim().toLowerCase();
        if (!value.startsWith("http")) return false;
        for (int i = 0; i < BASE.length; i++) {
            if (BASE[i][0].equals(id) && isHomeInterface(value) && value.contains("id=" + id)) return true;
        }
        if (isHomeInterface(value)) return false;
        if (value.contains(LEGACY_HOST)) return false;
        return value.contains("/" + id)
                || value.contains("id=" + id)
                || value.contains(id + ".m3u8");
    }

    /** 把远端别名命中的频道中属于该台的地址插到首页各台前面。 */
    private void matchHome(List<Channel> home, List<Channel> remote) {
        for (int i = 0; i < home.size(); i++) {
            Channel h = home.get(i);
            for (Channel r : remote) {
                if (!matchesAlias(r.name, ALIAS[i])) continue;
                List<String> safeRemote = new ArrayList<>();
                for (String u : r.urls) {
                    if (belongsTo(h.id, u)) safeRemote.add(u);
                }
                for (int j = safeRemote.size() - 1; j >= 0; j--) {
                    h.urls.add(0, safeRemote.get(j));
                }
                break;
            }
            if (h.urls.isEmpty() && belongsTo(h.id, NINGBO_URL[i])) h.addUrl(NINGBO_URL[i]);   // 宁波台没有任何地址时，本台固定接口兜底
        }
    }

    private static boolean matchesAlias(@Nullable String name, String[] aliases) {
        if (isBlank(name)) return false;
        String n = name.replaceAll("\\s+", "").toLowerCase();
        for (String a : aliases) {
            String key = a.replaceAll("\\s+", "").toLowerCase();
            if (key.isEmpty()) continue;
            if (n.equals(key)) return true;   // 精确
            // 包含匹配，别名至少 3 字
            if (key.length() >= 3 && n.contains(key)) return true;
        }
        return false;
    }

    /** 后台抓取额外列表并解析；失败时给出错误信息。 */
    public void fetchExtra(String url, ExtraCallback cb) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                String body = httpGet(url);
                final List<Channel> got = (body == null) ? new ArrayList<Channel>() : parse(body);
                final String err = (body == null) ? "抓取失败（网络不可达 / 地址无响应）" : null;
                if (cb != null) main.post(new Runnable() { @Override public void run() { cb.onDone(got, err); } });
            }
        });
    }

    // ---------------- 列表解析（M3U格式/分类文本格式/JSON） ----------------

    /**
     * 按内容自动判定：JSON（以 [ 或 { 开头）/ M3U（含 #EXTM3U / #EXTINF）/ 分类文本（带 #genre#）。
     * 命中即用对应解析器；都不像就再兜底 M3U。
     */
    public List<Channel> parse(String content) {
        List<Channel> out = new ArrayList<>();
        if (isBlank(content)) return out;
        String body = content.trim();
        if (body.startsWith("[") || body.startsWith("{")) {
            parseJson(body, out);
            if (!out.isEmpty()) return out;
        }
        if (body.contains("#EXTM3U") || body.contains("#EXTINF")) {
            parseM3u(body, out);
            if (!out.isEmpty()) return out;
        }
        parseGroupedLines(body, out);
        if (out.isEmpty()) parseM3u(body, out);    // 最后再让 M3U 解析器兜一次
        return out;
    }

    /**
     * 解析逐行格式（#genre# 分组行 + 「名称,地址」，或名称一行、地址一行）。
     * 名称原样保留（含画质标签）。
     */
    private void parseGroupedLines(String body, List<Channel> out) {
        String[] lines = body.split("\r?\n");
        Map<String, Channel> byKey = new LinkedHashMap<>();
        String currentSub = "";
        String pendingName = null; // 名称行（仅含名称）等待下一行的地址

        for (String raw : lines) {
            if (raw == null) continue;
            String line = raw.trim().replace("\r", "");
            if (line.isEmpty()) continue;
            if (line.contains("#genre#")) {
                int gi = line.indexOf("#genre#");
                String g = line.substring(0, gi).replace(",", "").trim();
                if (!g.isEmpty()) currentSub = g;
                String rest = line.substring(gi + "#genre#".length()).trim();
                if (!rest.isEmpty()) {
                    while (rest.startsWith(",") || rest.startsWith("|")) rest = rest.substring(1).trim();
                    if (!rest.isEmpty()) {
                        String[] pair = parseNameUrl(rest);
                        if (pair != null) addChannel(byKey, pair[0], pair[1], currentSub, true);
                    }
                }
                pendingName = null;
                continue;
            }
            if (line.startsWith("#")) continue;
            String[] pair = parseNameUrl(line);
            if (pair != null) {
                // 上一行是名称行、当前行是裸地址 → 归对上一名称
                if (!isBlank(pendingName) && looksLikeBareUrl(pair[1], line)) {
                    addChannel(byKey, pendingName, pair[1], currentSub, true);
                    pendingName = null;
                    continue;
                }
                addChannel(byKey, pair[0], pair[1], currentSub, true);
                pendingName = null;
                continue;
            }
            // 非 #genre# 且非 URL 行：像名称则等待下一行地址，否则丢弃待定名称
            if (isBlank(pendingName) && looksLikeName(line)) {
                pendingName = line;
                continue;
            }
            pendingName = null;
        }
        if (!isBlank(pendingName)) {
            String pk = dupKey(currentSub, pendingName);
            if (!byKey.containsKey(pk)) {
                Channel c = new Channel("", pendingName, currentSub == null ? "" : currentSub, null, 0);
                byKey.put(pk, c);
            }
        }
        out.addAll(byKey.values());
    }

    /** 当前行是否就是这个裸地址。 */
    private static boolean looksLikeBareUrl(@Nullable String url, String currentLine) {
        if (isBlank(url) || isBlank(currentLine)) return false;
        String c = currentLine.trim();
        return c.equals(url.trim());
    }

    private void parseM3u(String body, List<Channel> out) {
        String[] lines = body.split("\r?\n");
        String pendingName = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTINF")) {
                // 取逗号后的名称
                int comma = line.indexOf(',');
                if (comma >= 0 && comma < line.length() - 1) {
                    pendingName = line.substring(comma + 1).trim();
                } else {
                    int last = line.lastIndexOf(',');
                    pendingName = last >= 0 ? line.substring(last + 1).trim() : null;
                }
                continue;
            }
            if (line.startsWith("#")) continue;
            if (isUrl(line)) {
                String name = (pendingName != null) ? pendingName : cutName(line);
                Channel c = new Channel("", name, "", null, 0);
                c.addUrl(line);
                out.add(c);
                pendingName = null;
            }
        }
    }

    /**
     * 支持 {"channels":[...]}、{"list":[...]} 或裸数组 [{"name":"...","url":"..."} , ...]。
     * 字段：name/title，url/src/address，可选 url2。
     */
    private void parseJson(String body, List<Channel> out) {
        try {
            JSONObject root = new JSONObject(body);
            JSONArray arr = null;
            if (root.has("channels")) arr = root.optJSONArray("channels");
            else if (root.has("list")) arr = root.optJSONArray("list");
            if (arr != null) {
                jsonArray(arr, out);
                return;
            }
        } catch (Exception ignored) {}
        try {
            jsonArray(new JSONArray(body), out);
        } catch (Exception ignored) {}
    }

    private void jsonArray(JSONArray arr, List<Channel> out) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String name = firstNotEmpty(o.optString("name", null), o.optString("title", null), "");
            String url = firstNotEmpty(o.optString("url", null),
                    o.optString("src", null), o.optString("address", null));
            if (isBlank(url)) continue;
            Channel c = new Channel("", name, "", null, 0);
            c.addUrl(url);
            String u2 = o.optString("url2", null);
            if (!isBlank(u2)) c.addUrl(u2);
            out.add(c);
        }
    }

    // ---------------- 网络与缓存 ----------------

    /** 由列表地址推导同目录下的 remote.json；不是带协议的地址时返回 null。 */
    @Nullable public static String remoteConfigUrl(@Nullable String listUrl) {
        if (listUrl == null) return null;
        String u = listUrl.trim();
        int sch = u.indexOf("://");
        if (sch <= 0) return null;
        int lastSlash = u.lastIndexOf('/');
        if (lastSlash < sch + 3) return u + "/" + REMOTE_CFG_FILE;   // 域名根、无路径 → 直接拼
        return u.substring(0, lastSlash + 1) + REMOTE_CFG_FILE;
    }

    /** 按当前远端列表地址推导配置地址；未设置远端列表时用固定主机的配置地址。 */
    public static String remoteConfigUrl() {
        String list = sRemoteListUrl;
        if (list == null || list.trim().isEmpty()) {
            return "http://" + HOST + "/" + REMOTE_CFG_FILE;
        }
        return remoteConfigUrl(list);
    }
    
    /** 拉取远端配置（3 秒超时）；非 2xx/3xx 或任何异常都返回 null。 */
    public String httpGetRemoteConfig(@Nullable String cfgUrl) {
        if (cfgUrl == null || cfgUrl.trim().isEmpty()) return null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(cfgUrl).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestProperty("User-Agent", PlayerConfig.UA());
            conn.setRequestProperty("Accept", "application/json, text/plain, */*");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 400) {
                Log.i(TAG, "远程配置不可用 HTTP " + code + " : " + cfgUrl);
                return null;
            }
            return readAll(conn.getInputStream(), conn.getContentType());
        } catch (Exception e) {
            Log.i(TAG, "远程配置拉取跳过: " + e);
            return null;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    private String httpGet(String urlString) {
        return httpGet(urlString, hasListFallback());
    }

    private String httpGet(String urlString, boolean hasFallback) {
        HttpURLConnection conn = null;
        try {
            Proxy proxy = proxyForList(urlString);
            conn = (proxy != null)
                    ? (HttpURLConnection) new URL(urlString).openConnection(proxy)
                    : (HttpURLConnection) new URL(urlString).openConnection();
            if (proxy != null) Log.i(TAG, "拉取列表走节点: " + urlString);
            int timeout = SpeedTune.listTimeoutMs(hasFallback);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestProperty("User-Agent", PlayerConfig.UA());
            conn.setRequestProperty("Accept", "*/*");
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 400) {
                Log.w(TAG, "拉取频道列表失败 HTTP " + code + ": " + urlString);
                return null;
            }
            String ct = conn.getContentType();
            return readAll(conn.getInputStream(), ct);
        } catch (Exception e) {
            Log.w(TAG, "拉取频道列表失败: " + e);
            return null;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }


    /** 仅 http(s) 地址且已启用代理时返回列表请求用的代理；否则 null（直连）。 */
    private Proxy proxyForList(String originalUrl) {
        try {
            if (!ProxyConfig.isHttpUrl(originalUrl) || !ProxyStore.active(ctx)) return null;
            ProxyList.Entry entry = ProxyStore.activeEntry(ctx);
            if (entry == null || !entry.isValid()) return null;
            String host = ProxyConfig.cleanHost(entry.host);
            if (host.isEmpty()) return null;
            // 类型 1 经本机 HTTP 端口转发。
            if (entry.type == ProxyConfig.TYPE_SOCKS5) {
                int local = LocalProxyServer.get().ensure(entry.type, host, entry.port, entry.user, entry.pass);
                if (local <= 0) return null;
                return new Proxy(Proxy.Type.HTTP,
                        InetSocketAddress.createUnresolved("127.0.0.1", local));
            }
            return ProxyConfig.buildProxy(entry.type, host, entry.port);
        } catch (Throwable thr) {
            Log.w(TAG, "列表代理判定失败，本次直连", thr);
            return null;
        }
    }

    private String readAll(InputStream in, @Nullable String contentType) throws Exception {
        Charset cs = Charset.forName(contentType != null && contentType.toLowerCase().contains("gb") ? "GBK" : "UTF-8");
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, cs));
        String line;
        int n = 0;
        while ((line = br.readLine()) != null && n < 6000) {
            sb.append(line).append('\n');
            n++;
        }
        br.close();
        return sb.toString();
    }

    private void saveCache(List<Channel> home, List<Channel> remote) {
        try {
            JSONObject cacheOld = readCacheObject();
            JSONObject cache = (cacheOld != null) ? cacheOld : new JSONObject();
            for (Channel h : home) {
                // 首页各台的地址列表，以 | 分隔
                StringBuilder sb = new StringBuilder();
                for (String u : h.urls) {
                    if (sb.length() > 0) sb.append('|');
                    sb.append(u);
                }
                cache.put("url_" + h.id, sb.toString());
            }
            // 完整远程列表：结构化存储
            JSONArray arr = new JSONArray();
            for (Channel c : remote) {
                if (c.urls.isEmpty()) continue;
                JSONObject o = new JSONObject();
                o.put("n", c.name);
                o.put("g", c.sub == null ? "" : c.sub);
                o.put("u", android.text.TextUtils.join("|", c.urls));   // 全部源，以 | 分隔
                arr.put(o);
            }
            cache.put("list", arr.toString());
            cache.put("time", System.currentTimeMillis());
            cache.put("count", remote.size());
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit().putString(KEY_CACHE, cache.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** 是否已有兜底列表：内存中的远程结果/全量表，或磁盘缓存。 */
    private boolean hasListFallback() {
        if (lastRemote != null && !lastRemote.isEmpty()) return true;
        if (sAllChannels != null && !sAllChannels.isEmpty()) return true;
        return !readCachedList().isEmpty();
    }

    private List<Channel> readCachedList() {
        List<Channel> out = new ArrayList<>();
        try {
            JSONObject cache = readCacheObject();
            if (cache == null) return out;
            String arrStr = cache.optString("list", null);
            if (isBlank(arrStr)) return out;
            JSONArray arr = new JSONArray(arrStr);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Channel c = new Channel("", o.optString("n", ""), o.optString("g", ""), null, 0);
                for (String u : o.optString("u", "").split("\\|")) c.addUrl(u);
                if (!c.urls.isEmpty()) out.add(c);
            }
        } catch (Exception ignored) {}
        return out;
    }


    @Nullable
    private JSONObject readCacheObject() {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String s = sp.getString(KEY_CACHE, null);
            return s == null ? null : new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------- 工具 ----------------

    /** 看起来像一个视频/流地址。 */
    public static boolean isUrl(@Nullable String s) {
        if (s == null) return false;
        String t = s.trim().toLowerCase();
        return t.startsWith("http://") || t.startsWith("https://")
                || t.startsWith("rtsp://") || t.startsWith("rtmp://")
                || t.startsWith("udp://") || t.startsWith("rtp://");
    }

    private static int indexOfUrl(String s) {
        String low = s.toLowerCase();
        int i = low.indexOf("http://");
        if (i < 0) i = low.indexOf("https://");
        if (i < 0) i = low.indexOf("rtsp://");
        if (i < 0) i = low.indexOf("rtmp://");
        if (i < 0) i = low.indexOf("udp://");
        if (i < 0) i = low.indexOf("rtp://");
        return i;
    }

    private static String cutName(String url) {
        try {
            int q = url.indexOf('?');
            String noQ = q > 0 ? url.substring(0, q) : url;
            int s = noQ.lastIndexOf('/');
            String tail = s >= 0 ? noQ.substring(s + 1) : noQ;
            return tail.isEmpty() ? "频道" : tail;
        } catch (Exception e) {
            return "频道";
        }
    }

    private static int accent(int i) {
        switch (i) {
            case 0: return 0xFF3E8EFF;
            case 1: return 0xFF19B7E6;
            case 2: return 0xFF8B6BFF;
            default: return 0xFF19C08B;
        }
    }

    private static String firstNotEmpty(String... vals) {
        for (String v : vals) if (!isBlank(v)) return v;
        return null;
    }

    private static boolean isBlank(@Nullable String s) {
        return s == null || s.trim().isEmpty() || "null".equalsIgnoreCase(s.trim());
    }

}

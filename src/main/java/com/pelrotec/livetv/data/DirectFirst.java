/*
 * Keeps a persisted set of lowercase hosts that this device must reach through a proxy node
 * instead of directly. Every lookup and mark first reduces the URL to a host with hostKey, so the
 * same host matches regardless of scheme, userinfo, port, path or letter case. init must run
 * first: it stores the application context and loads the saved set. Until then, sp() yields null,
 * so marks change only memory. Each change rewrites the whole set to shared preferences.
 */
package com.pelrotec.livetv.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 「直连优先」判定：按域名（host）记录这台设备直连不通、须走节点的源。
 *
 * 已学习的域名由 {@link #needsProxy(String)} 返回 true；未记录的域名返回 false（按直连）。
 * 本类不做任何网络探测，标记由上层通过 {@link #markNeedsProxy} / {@link #markDirectOk} 写回。
 *
 * 持久化：{@link SharedPreferences} 中的字符串集合（每项一个 host），{@link #init} 启动时一次性载入。
 * 使用独立 prefs 文件。
 */
public final class DirectFirst {

    private static final String PREF = "nbtv_direct_first";
    private static final String K_NEEDS_PROXY = "needs_proxy_hosts";

    /** 探测连接超时（ms）。 */
    public static final int PROBE_TIMEOUT_MS = 2000;
    /** 探测最多尝试次数。 */
    public static final int PROBE_MAX_TRIES = 2;


    /** host -&gt; Boolean(true=本机直连不通、须走节点)。线程安全。 */
    private static final ConcurrentHashMap<String, Boolean> NEEDS = new ConcurrentHashMap<>();

    /**
     * Set by init and null before it. It is volatile so that sp() on any thread sees the value
     * init stored.
     */
    private static volatile Context appCtx = null;

    private DirectFirst() {}

    public static void init(Context ctx) {
        if (ctx == null) return;
        appCtx = ctx.getApplicationContext();
        try {
            final SharedPreferences sp = sp();
            if (sp != null) {
                final Set<String> set = sp.getStringSet(K_NEEDS_PROXY, null);
                if (set != null) {
                    for (final String h : set) {
                        // Stored entries are trimmed and blank ones dropped. Marks already in
                        // memory are kept, so init adds to the map and never replaces it.
                        if (h != null && !h.trim().isEmpty()) NEEDS.put(h.trim(), Boolean.TRUE);
                    }
                }
            }
        } catch (final Throwable ignored) {}
    }

    private static SharedPreferences sp() {
        try {
            final Context c = appCtx;
            return c == null ? null : c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        } catch (final Throwable ignored) { return null; }
    }

    /**
     * 该地址是不是强制走节点代理。
     * true = 已学习标记为本机直连不通，或解析不出 host → 走节点；
     * false = 未记录的域名，按直连。
     */
    public static boolean needsProxy(final String url) {
        final String host = hostKey(url);
        if (host.isEmpty()) return true; // 解析不出 host：保守走节点
        return NEEDS.containsKey(host);
    }

    /** 学习：这个域名本机直连不通 → 以后强制走节点。持久化。 */
    public static void markNeedsProxy(final String url) {
        final String host = hostKey(url);
        // A URL with no parsable host is ignored, so nothing is ever stored under the empty key.
        if (host.isEmpty()) return;
        NEEDS.put(host, Boolean.TRUE);
        persist();
    }

    /** 学习：这个域名本机直连恢复通了 → 移除「须走节点」标记。持久化。 */
    public static void markDirectOk(final String url) {
        final String host = hostKey(url);
        if (host.isEmpty()) return;
        NEEDS.remove(host);
        persist();
    }

    /** 已学习「须走节点」的域名个数（诊断用）。 */
    public static int markedCount() {
        return NEEDS.size();
    }

    /** 清空全部「须走节点」学习记录，复位判定。持久化。 */
    public static void clearAll() {
        NEEDS.clear();
        persist();
    }

    /**
     * Synchronized so concurrent marks write their snapshots one at a time. The map is concurrent,
     * so a snapshot may already include another thread's change.
     */
    private static synchronized void persist() {
        try {
            final SharedPreferences sp = sp();
            if (sp == null) return;
            // A fresh set is filled from the keys, so later map changes do not alter what the
            // editor holds. apply writes asynchronously.
            final Set<String> set = new HashSet<>();
            set.addAll(NEEDS.keySet());
            sp.edit().putStringSet(K_NEEDS_PROXY, set).apply();
        } catch (final Throwable ignored) {}
    }

    /** 取小写 host（去 scheme / userinfo / 端口）。失败返回空串。 */
    public static String hostKey(final String url) {
        try {
            if (url == null) return "";
            String s = url.trim().toLowerCase(Locale.US);
            if (s.isEmpty()) return "";
            final int sc = s.indexOf("://");
            if (sc >= 0) s = s.substring(sc + 3);
            // 截断 path / query
            int cut = s.length();
            for (int i = 0; i < s.length(); i++) {
                final char c = s.charAt(i);
                if (c == '/' || c == '?' || c == '#') { cut = i; break; }
            }
            s = s.substring(0, cut);
            // 去 userinfo
            final int at = s.lastIndexOf('@');
            // The path and query are cut first, so an '@' in the query is never taken as userinfo.
            // lastIndexOf keeps only what follows the final '@'.
            if (at >= 0) s = s.substring(at + 1);
            // 去端口
            if (s.startsWith("[")) {
                final int rb = s.indexOf(']');
                // Bracketed literal: "[::1]:80" gives "::1". A '[' with no ']' gives the empty
                // string, which needsProxy treats as unparsable.
                return rb >= 0 ? s.substring(1, rb) : "";
            }
            final int colon = s.indexOf(':');
            if (colon >= 0) s = s.substring(0, colon);
            return s.trim();
        } catch (final Throwable ignored) { return ""; }
    }

}

/*
 * Stores proxy settings in one private SharedPreferences file: an on flag, a JSON node list with
 * its active id, a routing mode, whitelist keywords and a smart flag. load reads the node list.
 * When no node-list key exists yet, it falls back to migrateIfNeeded, which turns the older single
 * host/port/user/pass keys into a one-entry list and writes the new keys. active combines the on
 * flag with the active entry's validity, and shouldProxy passes that, the mode and the keywords to
 * ProxyRule. Reading mode or smart also pushes the smart flag into the LocalProxyServer singleton.
 * Most accessors catch Throwable and return false, 0 or an empty value instead of failing.
 */
package com.pelrotec.livetv.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * 代理配置持久化。
 */
public final class ProxyStore {

    private static final String PREF = "nbtv_proxy";
    private static final String K_ON = "proxy_on";
    private static final String K_TYPE = "proxy_type";
    private static final String K_HOST = "proxy_host";
    private static final String K_PORT = "proxy_port";
    private static final String K_USER = "proxy_user";
    private static final String K_PASS = "proxy_pass";
    private static final String K_NODES = "proxy_nodes";
    private static final String K_ACTIVE = "proxy_active_id";
    private static final String K_MIGRATED = "proxy_nodes_migrated";
    /** 代理模式：0=全部 1=白名单 2=旧值（读取时自动降级为 0）。 */
    private static final String K_MODE = "proxy_mode";
    /** 白名单关键词。 */
    private static final String K_KEYS = "proxy_keys";
    /** 自动判定开关。 */
    private static final String K_SMART = "proxy_smart";

    private ProxyStore() {}

    /**
     * Resolves through the application context, so any Context passed in reaches the same
     * preferences file.
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static boolean isOn(Context ctx) {
        try {
            return sp(ctx).getBoolean(K_ON, false);
        } catch (Throwable t) {
            return false;
        }
    }

    /** 加载节点列表；首次读取时从旧版单代理键平移一次。 */
    public static ProxyList load(Context ctx) {
        try {
            SharedPreferences sp = sp(ctx);
            // Whether the nodes key is present, not the migrated flag, decides if migration runs;
            // once migrateIfNeeded has written that key, this branch is skipped on later loads.
            if (!sp.contains(K_NODES)) {
                // 首次访问本版本：从旧键迁移（同时写入新键以免反复读旧）
                return migrateIfNeeded(ctx);
            }
            ProxyList list = ProxyList.fromJson(sp.getString(K_NODES, "[]"));
            String active = sp.getString(K_ACTIVE, null);
            // A stored id that no longer matches any node is replaced by the first node's id, so a
            // non-empty list comes back with an entry marked active.
            if (active != null && list.byId(active) != null) list.setActive(active);
            else if (!list.isEmpty()) list.setActive(list.get(0).id);
            return list;
        } catch (Throwable t) {
            return new ProxyList();
        }
    }

    /** 旧键平移：未迁移过 → 写新键、置标志、返回单节点列表（active）。 */
    static ProxyList migrateIfNeeded(Context ctx) {
        ProxyList list = new ProxyList();
        try {
            SharedPreferences sp = sp(ctx);
            // The flag is already set only if the nodes key was later removed; in that case an
            // empty list is returned and nothing is rewritten.
            if (sp.getBoolean(K_MIGRATED, false)) return list;
            int type = sp.getInt(K_TYPE, 1);
            String host = sp.getString(K_HOST, "");
            int port = sp.getInt(K_PORT, 0);
            String user = sp.getString(K_USER, "");
            String pass = sp.getString(K_PASS, "");
            // Unset legacy keys default to type 1, empty host and port 0; when fromLegacy returns
            // null, an empty list is still persisted below.
            ProxyList.Entry e = ProxyList.fromLegacy(type, host, port, user, pass);
            if (e != null) {
                list.adopt(e);
            }
            // The flag and the nodes key are written even when no legacy node was found, so the
            // next load takes the normal path instead of migrating again.
            sp.edit().putBoolean(K_MIGRATED, true).apply();
            // 写新键，关掉下次重复迁移
            sp.edit().putString(K_NODES, list.toJson()).apply();
            if (list.activeId() != null) sp.edit().putString(K_ACTIVE, list.activeId()).apply();
        } catch (Throwable ignored) {}
        return list;
    }

    /** 当前激活节点。 */
    public static ProxyList.Entry activeEntry(Context ctx) {
        return load(ctx).activeEntry();
    }

    /** 仅 on && 有可用激活节点时才认为真正生效。 */
    public static boolean active(Context ctx) {
        // Checking the on flag first avoids parsing the node list while the proxy is off.
        if (!isOn(ctx)) return false;
        ProxyList.Entry e = activeEntry(ctx);
        return e != null && e.isValid();
    }

    /**
     * 代理模式：0=全部，1=白名单；旧值 2 读取时自动迁移为 0=全部。
     */
    public static int mode(Context ctx) {
        try {
            int m = sp(ctx).getInt(K_MODE, 0);
            // A stored 2 is rewritten as 0 with smart enabled, and the running LocalProxyServer is
            // told at once, so the upgrade happens on the first read without a separate step.
            if (m == 2) {
                // 旧模式已弃用：读取时自动迁移为“全部”，并开启 smart。
                sp(ctx).edit().putInt(K_MODE, 0).apply();
                sp(ctx).edit().putBoolean(K_SMART, true).apply();
                LocalProxyServer.get().setSmart(true);
                return 0;
            }
            return m;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static void setMode(Context ctx, int mode) {
        try {
            // Any value other than 1 is stored as 0, so 2 or a negative number can never be
            // written back.
            int m = (mode == 1) ? 1 : 0;
            sp(ctx).edit().putInt(K_MODE, m).apply();
        } catch (Throwable ignored) {}
    }

    /** 自动判定开关（默认 false）。 */
    public static boolean smart(Context ctx) {
        boolean v;
        try {
            v = sp(ctx).getBoolean(K_SMART, false);
        } catch (Throwable t) {
            v = false;
        }
        // Each read also pushes the value to LocalProxyServer, so the server follows the stored
        // flag, or false if the read threw.
        LocalProxyServer.get().setSmart(v);
        return v;
    }

    public static void setSmart(Context ctx, boolean on) {
        try {
            sp(ctx).edit().putBoolean(K_SMART, on).apply();
        } catch (Throwable ignored) {}
        // The server is updated even if the preference write threw.
        LocalProxyServer.get().setSmart(on);
    }

    /** 原始关键词文本。 */
    public static String keysRaw(Context ctx) {
        try {
            String raw = sp(ctx).getString(K_KEYS, "");
            return raw == null ? "" : raw;
        } catch (Throwable t) {
            return "";
        }
    }

    /** 解析后的关键词列表。 */
    public static List<String> keys(Context ctx) {
        return ProxyRule.split(keysRaw(ctx));
    }

    public static void setKeys(Context ctx, List<String> keys) {
        try {
            sp(ctx).edit().putString(K_KEYS, ProxyRule.join(keys)).apply();
        } catch (Throwable ignored) {}
    }

    /** 该频道是否应经代理。策略见 {@link ProxyRule#shouldProxy}。 */
    public static boolean shouldProxy(Context ctx, Channel ch) {
        // mode(ctx) may rewrite a legacy mode value as a side effect of this check.
        return ProxyRule.shouldProxy(active(ctx), mode(ctx), keys(ctx), ch);
    }

    public static void setOn(Context ctx, boolean on) {
        try {
            sp(ctx).edit().putBoolean(K_ON, on).apply();
        } catch (Throwable ignored) {}
    }

    /** 保存节点列表（含 active）。 */
    public static void save(Context ctx, ProxyList list) {
        if (list == null) return;
        try {
            sp(ctx).edit()
                    .putString(K_NODES, list.toJson())
                    .putString(K_ACTIVE, list.activeId() == null ? "" : list.activeId())
                    .apply();
        } catch (Throwable ignored) {}
    }
}

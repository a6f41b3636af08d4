package com.pelrotec.livetv.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 最近观看：记录最近播放过的频道（上限 {@link #CAP} 个，最新在前，去重）。
 * 以频道 {@link Channel#stableKey()} 持久化；
 * 是否显现、显现哪些由 {@link #resolve} 在当前可用频道里匹配决定。
 */
public final class RecentWatch {

    /** 上限：10 个，超出丢最旧。 */
    public static final int CAP = 10;

    /** SharedPreferences key（与 UI 读写对齐）。 */
    public static final String PREF_KEY = "recent_keys";

    /** 置顶分类标志：渲染成该项时识别为「最近观看」。 */
    public static final String CAT_LABEL = "\uD83D\uDD58 最近观看";

    /** 持久化字符串中的 key 分隔符。 */
    static final String SEP = "\u0001";

    private RecentWatch() {}

    /** 字符串 → key 列表（兼容 null/空）。 */
    public static List<String> parse(String s) {
        List<String> out = new ArrayList<>();
        if (s == null || s.isEmpty()) return out;
        String[] parts = s.split(SEP);
        for (String p : parts) {
            if (p != null && !p.isEmpty() && !out.contains(p)) out.add(p);
        }
        return out;
    }

    /** key 列表 → 字符串。 */
    public static String join(List<String> keys) {
        if (keys == null || keys.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            if (k == null || k.isEmpty()) continue;
            if (sb.length() > 0) sb.append(SEP);
            sb.append(k);
        }
        return sb.toString();
    }

    /** 置顶：key 去重后放到最前，并裁剪到 {@link #CAP}。空 key 忽略。 */
    public static List<String> push(List<String> cur, String key) {
        List<String> r = cur == null ? new ArrayList<String>() : new ArrayList<>(cur);
        if (key == null || key.isEmpty()) return r;
        r.remove(key);
        r.add(0, key);
        while (r.size() > CAP) r.remove(r.size() - 1);
        return r;
    }

    /** key 列表 → 当前频道池里仍存在的频道条目（去重保序）。范围由 cap 决定（默认 {@link #CAP}）。 */
    public static List<Channel> resolve(List<Channel> channels, List<String> keys, int cap) {
        List<Channel> out = new ArrayList<>();
        if (channels == null || channels.isEmpty() || keys == null || keys.isEmpty()) return out;
        if (cap <= 0) cap = CAP;
        Map<String, Channel> byKey = new HashMap<>();
        for (Channel c : channels) {
            if (c == null) continue;
            String k = c.stableKey();
            if (k != null && !k.isEmpty() && !byKey.containsKey(k)) byKey.put(k, c);
        }
        for (String k : keys) {
            if (out.size() >= cap) break;
            if (k == null || k.isEmpty()) continue;
            Channel c = byKey.get(k);
            if (c != null && !out.contains(c)) out.add(c);
        }
        return out;
    }

    /** 当前池里是否有任一可见最近（无可见 ⇔ 整个「最近观看」置顶项不显示）。 */
    public static boolean hasVisible(List<Channel> channels, List<String> keys) {
        return !resolve(channels, keys, 1).isEmpty();
    }
}

package com.pelrotec.livetv.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-channel "需要代理" routing rules.
 *
 * <p>A rule may be the channel key from {@link Favorites#keyOf}, or a spec such as {@code "id:nbtv2"},
 * {@code "n:<名称>"}, {@code "g:<分组>::<名称>"}, {@code "<分组>::<名称>"} or a bare name —
 * {@link #matches(String, Channel)} accepts all of these.
 */
public final class ProxyRule {

    /** proxy mode: only selected channels go through the node. */
    public static final int MODE_SELECTED = 0;
    /** proxy mode: ALL channels go through the node ("全部频道走节点"). */
    public static final int MODE_ALL = 1;

    /** @deprecated Legacy mode value; it no longer selects a distinct mode. */
    @Deprecated
    public static final int MODE_SMART = 2;

    /** id rule prefix. */
    private static final String P_ID = "id:";
    /** name rule prefix. */
    private static final String P_N = "n:";
    /** group-scoped name rule prefix ({@code "g:" + group + "::" + name}). */
    private static final String P_G = "g:";

    /** Home channel id → its current name (norm'd). */
    private static final java.util.Map<String, String> HOME_ID_NAME = buildHomeIdName();

    private ProxyRule() {}

    /** Single matching key for a channel — delegates to {@link Favorites#keyOf} (never reimplement). */
    public static String keyOf(Channel c) {
        // Stored keys are compared by exact equality, so any change in Favorites.keyOf output
        // stops existing stored keys from matching.
        return Favorites.keyOf(c);
    }

    /**
     * Parse {@code CSV ("," or ";" or whitespace) → cleaned distinct list}, preserving first-seen order.
     * Empty/blank entries dropped.
     */
    public static List<String> split(String csv) {
        List<String> out = new ArrayList<>();
        if (csv == null) return out;
        String s = csv.trim();
        if (s.isEmpty()) return out;
        // The leading trim keeps split from producing an empty first part. Any whitespace
        // separates rules, so a rule containing a space becomes several rules. Example: " a, b;;a
        // c" gives [a, b, c].
        String[] parts = s.split("[,;\\s]+");
        for (String p : parts) {
            String t = p.trim();
            // The first occurrence wins, and later duplicates are dropped.
            if (!t.isEmpty() && !out.contains(t)) out.add(t);
        }
        return out;
    }

    /** Join a list (order preserved, blanks skipped) back to a comma-separated string. */
    public static String join(List<String> list) {
        if (list == null || list.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if (s == null) continue;
            String t = s.trim();
            if (t.isEmpty()) continue;
            // The output uses only commas, which split reads back, so the list round-trips for
            // rules without whitespace.
            if (sb.length() > 0) sb.append(',');
            sb.append(t);
        }
        return sb.toString();
    }

    /**
     * Does {@code rule} select channel {@code c}? Accepts:
     * <ul>
     *   <li>the canonical key from {@link #keyOf} — exact;</li>
     *   <li>a spec {@code "id:xxx"} → match the channel's id, or the id's current home-channel name;</li>
     *   <li>a spec {@code "n:名称"} or a bare name → match {@code norm(channelName)};</li>
     *   <li>{@code "g:分组::名称"} or {@code "分组::名称"} → match by name.</li>
     * </ul>
     */
    public static boolean matches(String rule, Channel c) {
        if (rule == null || c == null) return false;
        String r = rule.trim();
        if (r.isEmpty()) return false;

        // exact canonical key
        String key = keyOf(c);
        // An empty key never matches, so channels without a key rely on the loose matching below.
        if (!key.isEmpty() && r.equals(key)) return true;

        // loose match by name / id
        String nm = Favorites.norm(c.name);
        String sub = Favorites.norm(c.sub);
        String id = c.id == null ? "" : c.id.trim();

        String bare = r;
        // Only the n: and id: prefixes are stripped. A g: rule keeps its prefix in bare, so step 2
        // cannot match it by name.
        if (r.startsWith(P_N)) bare = r.substring(P_N.length());
        else if (r.startsWith(P_ID)) bare = r.substring(P_ID.length());
        bare = Favorites.norm(bare);

        // 1) id rules: directly against the channel id, OR vs the id's current name.
        if (r.startsWith(P_ID)) {
            String want = normalizeId(r.substring(P_ID.length()));
            if (!want.isEmpty()) {
                // Both sides pass through normalizeId, so "id:NBTV2" and "id:nbtv2" select the
                // same channel.
                if (want.equals(normalizeId(id))) return true;
                // The alias lets an id rule still hit a channel whose id differs, as long as the
                // channel's normalized name equals the mapped name.
                String curName = HOME_ID_NAME.get(want);
                if (curName != null && curName.equals(nm)) return true;
            }
        }
        // 2) name-rule equality (covers "n:名称" and a bare-name rule).
        if (!bare.isEmpty() && bare.equals(nm)) return true;
        // 3) "g:<group>::<normName>" group-scoped name rule.
        if (r.startsWith(P_G)) {
            String rest = r.substring(P_G.length());
            int gi = rest.indexOf("::");
            // gi > 0 requires a non-empty group part, so "g:::name" skips this block and falls
            // through to step 4.
            if (gi > 0) {
                String rg = rest.substring(0, gi);
                String rn = Favorites.norm(rest.substring(gi + 2));
                // norm(rn) is compared against norm(c.name), and rg against norm(c.sub). The
                // group test adds nothing, because name equality alone returns true below.
                if (rn.equals(nm) && rg.equals(sub)) return true;
                // the group may differ: name equality alone still matches
                if (rn.equals(nm)) return true;
                // A well-formed g: rule stops here, so step 4 never re-reads the prefixed text.
                return false;
            }
        }
        // 4) "<group>::<normName>" without prefix, matched the same way.
        int gi = r.indexOf("::");
        // This applies to any rule containing "::" after its first character, including n: rules.
        if (gi > 0) {
            String rg = r.substring(0, gi);
            String rn = Favorites.norm(r.substring(gi + 2));
            if (rn.equals(nm) && rg.equals(sub)) return true;
            if (rn.equals(nm)) return true;
        }
        return false;
    }

    /** Alias map: home channel id → its current name (norm'd), used to match id rules by name. */
    private static java.util.Map<String, String> buildHomeIdName() {
        java.util.Map<String, String> m = new java.util.HashMap<>();
        String[][] kv = {
                {"nbtv1", "宁波民生休闲"},
                {"nbtv2", "宁波新闻综合"},
                {"nbtv3", "宁波影视娱乐"},
                {"nbtv4", "宁波经济生活"}
        };
        // Names are normalized once, during static initialization, so Favorites.norm is called
        // when this class loads.
        for (String[] p : kv) m.put(p[0], Favorites.norm(p[1]));
        return java.util.Collections.unmodifiableMap(m);
    }

    /** Current name for an id ("" if unknown). */
    static String idToName(String rawId) {
        String k = normalizeId(rawId);
        if (k.isEmpty()) return "";
        String n = HOME_ID_NAME.get(k);
        return n == null ? "" : n;
    }

    /** id-match key normalization. */
    private static String normalizeId(String s) {
        if (s == null) return "";
        // The text is lower-cased after norm, so the lowercase map keys match whatever case the
        // rule uses.
        return Favorites.norm(s).toLowerCase(java.util.Locale.ROOT);
    }

    /** Is the channel selected by any rule in {@code rules}? */
    public static boolean inRules(List<String> rules, Channel c) {
        if (rules == null || rules.isEmpty() || c == null) return false;
        for (String r : rules) {
            if (matches(r, c)) return true;
        }
        return false;
    }

    /** The first rule that matches {@code c}, as stored ("" if none). */
    public static String hitKey(List<String> rules, Channel c) {
        if (rules == null || rules.isEmpty() || c == null) return "";
        for (String r : rules) {
            if (matches(r, c)) {
                return r;
            }
        }
        return "";
    }

    /** Exact membership test of {@code key} in {@code rules}. */
    public static boolean hasKey(List<String> rules, String key) {
        if (rules == null || key == null) return false;
        for (String r : rules) {
            if (key.equals(r)) return true;
        }
        return false;
    }

    /**
     * Prune of saved rules against the merged source. A (trimmed) rule is KEPT iff it still
     * {@link #matches} some in-source channel OR its bare name equals an in-source channel name.
     * Blank rules are dropped. An empty/null source keeps the rules verbatim.
     */
    public static List<String> pruneSafely(List<String> rules, List<Channel> src) {
        List<String> out = new ArrayList<>();
        if (rules == null || rules.isEmpty()) return out;
        if (src == null || src.isEmpty()) {
            // An empty or pending source keeps everything verbatim, including blank and untrimmed
            // rules.
            out.addAll(rules);
            return out;
        }
        // Build the set of in-source bare NAMES for the liveness check.
        java.util.LinkedHashSet<String> srcNames = new java.util.LinkedHashSet<>();
        for (Channel c : src) {
            if (c == null) continue;
            String n = Favorites.norm(c.name);
            if (!n.isEmpty()) srcNames.add(n);
        }
        for (String r : rules) {
            if (r == null || r.trim().isEmpty()) continue;
            String trimmed = r.trim();
            // KEEP if it matches a live in-source channel…
            boolean matchesLive = false;
            for (Channel c : src) {
                if (matches(trimmed, c)) { matchesLive = true; break; }
            }
            // …OR its bare name is an in-source channel name.
            String bare = bareName(trimmed);
            // This gives a second chance to rules whose normalized name part equals a channel
            // name, whatever matches said of them.
            boolean nameLive = !bare.isEmpty() && srcNames.contains(bare);
            // Unlike prune, kept rules are stored trimmed.
            if (matchesLive || nameLive) out.add(trimmed);
        }
        return out;
    }

    /**
     * Normalized bare name a rule points at: an {@code id:} rule maps through {@link #idToName} (or the
     * norm'd id when unknown); {@code n:} / {@code g:f::n} / {@code f::n} rules yield their name portion.
     */
    static String bareName(String rule) {
        if (rule == null) return "";
        String t = rule.trim();
        if (t.isEmpty()) return "";
        if (t.startsWith(P_ID)) {
            String nm = idToName(t.substring(P_ID.length()));
            return nm.isEmpty() ? Favorites.norm(t.substring(P_ID.length())) : nm;
        }
        if (t.startsWith(P_N)) return Favorites.norm(t.substring(P_N.length()));
        if (t.startsWith(P_G)) t = t.substring(P_G.length());
        int gi = t.indexOf("::");
        String name = gi > 0 ? t.substring(gi + 2) : t;
        return Favorites.norm(name);
    }

    /**
     * Prune against the current merged source. A rule is KEPT only if it {@link #matches} at least one
     * in-source channel; rules that match nothing (e.g. {@code id:nbtv1} when nbtv1 is absent) are DROPPED.
     * An empty/null source keeps the rules verbatim. Order of kept rules is preserved.
     */
    public static List<String> prune(List<String> rules, List<Channel> src) {
        List<String> out = new ArrayList<>();
        if (rules == null || rules.isEmpty()) return out;
        if (src == null || src.isEmpty()) {   // don't wipe on empty/pending source
            out.addAll(rules);
            return out;
        }
        for (String r : rules) {
            if (r == null || r.trim().isEmpty()) continue;
            for (Channel c : src) {
                // The rule is kept as stored, untrimmed; matches trims internally.
                if (matches(r, c)) { out.add(r); break; }
            }
        }
        return out;
    }

    /** Effective (prune) count — rules still pointing at a live source channel. */
    public static int countEffective(List<String> rules, List<Channel> src) {
        // This builds the whole pruned list, costing rules × channels calls to matches.
        return prune(rules, src).size();
    }

    /** One group found while grouping the live source by {@link Channel#sub}. */
    public static final class Group {
        public final String name;                     // group (raw); "" = 未分组
        public final List<Channel> channels = new ArrayList<>();
        Group(String name) { this.name = name == null ? "" : name; }

        /** Display name — empty group name surfaces as 「未分组」. */
        public String displayName() { return name.isEmpty() ? "未分组" : name; }

        /** Distinct rule KEYS of this group's channels, in order (a channel with no key can't be set). */
        public List<String> keys() {
            List<String> out = new ArrayList<>();
            for (Channel c : channels) {
                String k = keyOf(c);
                // Channels with an empty key are skipped, so they never count toward totals or
                // checks.
                if (!k.isEmpty() && !out.contains(k)) out.add(k);
            }
            return out;
        }

        /** How many of this group's keys are present in {@code rules} (exact, like hasKey). */
        public int countChecked(List<String> rules) {
            int n = 0;
            // Only exact key membership counts. An "n:名称" rule that matches a channel does not
            // mark that channel checked.
            for (String k : keys()) if (hasKey(rules, k)) n++;
            return n;
        }

        /** All of this group's channels checked? (false for an empty group). */
        public boolean allChecked(List<String> rules) {
            List<String> ks = keys();
            if (ks.isEmpty()) return false;
            for (String k : ks) if (!hasKey(rules, k)) return false;
            return true;
        }

        /** Not a single channel of this group checked? (true for an empty group). */
        public boolean noneChecked(List<String> rules) {
            for (String k : keys()) if (hasKey(rules, k)) return false;
            return true;
        }

        /** Toggling this group CHECKS it if anything in it is unchecked, else UNCHECKS it. */
        public boolean toggleTarget(List<String> rules) { return !allChecked(rules); }
    }

    /**
     * Set (check=true) or clear (check=false) ONE group's channels into the rules list by their
     * per-channel KEY. Checking appends missing keys (order preserved, no dupes); unchecking removes ONLY
     * the group's keys. Returns the same (mutated) {@code rules} list, or a new one if it was null.
     */
    public static List<String> setGroup(List<String> rules, Group g, boolean check) {
        if (rules == null) rules = new ArrayList<>();
        if (g == null) return rules;
        for (String k : g.keys()) {
            if (check) {
                if (!rules.contains(k)) rules.add(k);
            } else {
                // remove deletes only the first equal element; lists built by setGroup hold no
                // duplicates. Other rule forms that match these channels are kept, so those
                // channels can still go through the node after unchecking.
                rules.remove(k);                        // remove ONLY this group's keys
            }
        }
        return rules;
    }

    /**
     * Row sub-title text for a group: 「已选 k/n」 when some-but-not-all are checked,
     * 「已全选 n 个」 when all are checked, plain 「n 个」 when none. Empty group → 「无频道」.
     */
    public static String groupStateText(Group g, List<String> rules) {
        if (g == null) return "";
        int total = g.keys().size();
        if (total == 0) return "无频道";
        // All-checked is tested before counting, so a full group shows 已全选 rather than 已选 n/n.
        if (g.allChecked(rules)) return "已全选 " + total + " 个";
        int k = g.countChecked(rules);
        if (k == 0) return total + " 个";
        return "已选 " + k + "/" + total;
    }

    /** Summary line: 「n 个分组 / m 个频道 · 已选 k 个」 (or the no-groups fallback). */
    public static String groupsSummary(List<Group> groups, List<String> rules) {
        if (groups == null || groups.isEmpty()) return "没有可选频道";
        int total = 0;
        for (Group g : groups) total += g.keys().size();
        int checked = 0;
        for (Group g : groups) checked += g.countChecked(rules);
        // checked sums per group, so a key shared by channels in two groups is counted once in
        // each.
        if (checked == 0) return groups.size() + " 个分组 / " + total + " 个频道 · 还没勾选（全部直连）";
        return groups.size() + " 个分组 / " + total + " 个频道 · 已选 " + checked + " 个";
    }

    /**
     * Group the live source by {@link Channel#sub} (trimmed). Returns groups in FIRST-SEEN order; an
     * empty/null group collects as 「未分组」. Null channels are skipped.
     */
    public static List<Group> groupBy(List<Channel> src) {
        List<Group> out = new ArrayList<>();
        if (src == null || src.isEmpty()) return out;
        java.util.LinkedHashMap<String, Group> map = new java.util.LinkedHashMap<>();
        for (Channel c : src) {
            if (c == null) continue;
            // Grouping uses the trimmed raw sub, while matches compares rule groups with
            // Favorites.norm(c.sub).
            String g = c.sub == null ? "" : c.sub.trim();
            Group grp = map.get(g);
            if (grp == null) { grp = new Group(g); map.put(g, grp); out.add(grp); }
            grp.channels.add(c);
        }
        return out;
    }

    // ---------------------------------------------------------------------
    // Mode + banner helpers
    // ---------------------------------------------------------------------
    /** Parse a mode name: "all"/「全部」/「全部频道」 → MODE_ALL, anything else (incl. null) → MODE_SELECTED. */
    public static int modeOf(String s) {
        if (s == null) return MODE_SELECTED;
        // Lower-casing with Locale.ROOT lets "ALL" or "Selected" parse and leaves the Chinese
        // spellings unchanged.
        String t = s.trim().toLowerCase(java.util.Locale.ROOT);
        if (t.equals("all") || t.equals("全部") || t.equals("全部频道")) return MODE_ALL;
        if (t.equals("selected") || t.equals("部分") || t.equals("仅勾选")) return MODE_SELECTED;
        // Unrecognized names fall back to MODE_SELECTED; this method never returns MODE_SMART.
        return MODE_SELECTED;
    }

    /**
     * Short display name for a proxy mode: 1 → 「全部频道」, anything else → 「仅勾选的频道」.
     */
    public static String modeName(int mode) {
        // MODE_SMART and any other value display as 仅勾选的频道.
        return mode == MODE_ALL ? "全部频道" : "仅勾选的频道";
    }

    /** One-line status summary for the proxy settings. */
    public static String summary(boolean masterEnabled, int mode, List<String> rules, boolean smartEnabled) {
        if (!masterEnabled) return "未启用";
        if (mode == MODE_ALL) {
            return smartEnabled ? "已开启 · 全部频道走节点 · 智能直连（播放直连优先）" : "全部频道走节点";
        }
        if (smartEnabled) {
            return "已开启 · 智能直连（解析走节点 · 播放直连 · 失败自动回落）";
        }
        int n = rules == null ? 0 : rules.size();
        // This counts stored rules, not pruned ones, so rules that match no channel still raise
        // the number.
        int sel = n;
        if (sel == 0) return "已开启 · 还没选频道（当前全部直连）";
        return "已开启 · " + sel + " 个频道走节点";
    }

    /**
     * Per-channel hint. Master off: 「直连」. Proxied in MODE_ALL: 「走节点（全部频道）」, or with smart
     * 「走节点 · 智能直连（…）」. Proxied otherwise: 「走节点」. Not proxied: with smart
     * 「直连（播放直连优先 · 解析仍走节点）」, else 「直连（未勾选走节点）」.
     */
    public static String channelHint(boolean masterEnabled, int mode, List<String> rules, Channel c,
                                     boolean smartEnabled) {
        // shouldProxy already returns false when master is off, so computing it first cannot proxy
        // a channel by mistake.
        boolean proxies = shouldProxy(masterEnabled, mode, rules, c);
        if (!masterEnabled) return "直连";
        if (proxies) {
            return mode == MODE_ALL
                    ? (smartEnabled ? "走节点 · 智能直连（播放直连优先，失败回落）" : "走节点（全部频道）")
                    : "走节点";
        }
        return smartEnabled ? "直连（播放直连优先 · 解析仍走节点）" : "直连（未勾选走节点）";
    }

    /** Pick-chip label: all checked → 「取消全选」, else 「全选」. */
    public static String pickChipLabel(boolean allChecked) {
        return allChecked ? "取消全选" : "全选";
    }

    /**
     * Does the channel go through the node? Master off → false; MODE_ALL → true (even for a null channel);
     * MODE_SELECTED → a non-null channel matched by {@code rules}; any other mode → false.
     */
    public static boolean shouldProxy(boolean masterEnabled, int mode, List<String> rules, Channel c) {
        if (!masterEnabled) return false;
        if (mode == MODE_ALL) return true;   // ALL: every channel through the node, no rules, even c==null
        if (c == null) return false;         // SELECTED needs a real channel to test rules
        if (mode == MODE_SELECTED) return inRules(rules, c);
        return false;                        // unknown/legacy mode → never proxy
    }

    /**
     * Like {@link #shouldProxy}, but resolving also goes through the node whenever smart routing is on.
     */
    public static boolean shouldProxyResolve(boolean masterEnabled, int mode, List<String> rules, Channel c,
                                             boolean smartEnabled) {
        if (!masterEnabled) return false;
        if (mode == MODE_ALL) return true;
        // Smart routing sends resolving through the node for every channel, under any mode value
        // and even for a null channel. That is why this test comes before the null check.
        if (smartEnabled) return true;
        if (c == null) return false;
        if (mode == MODE_SELECTED) return inRules(rules, c);
        return false;
    }
}

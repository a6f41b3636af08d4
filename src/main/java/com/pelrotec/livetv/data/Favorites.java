/*
 * Marks favorite channels by appending MARK to their names, and decides which channels match a set
 * of saved favorite keys. hitFast tries keys in this order: the channel's stableKey, an alias from
 * altKeyOf, group keys of the form "g:宁波频道::suffix", and finally plain name keys. resolve walks
 * the channels in order and collects the matches, optionally stopping at a limit.
 */
package com.pelrotec.livetv.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Favorites {
    private Favorites() {}

    public static final String MARK = "❤️";
    public static final String CAT_LABEL = "❤️ 我的收藏";
    private static final String SEP = " ";
    public static final String NINGBO_GROUP = "宁波频道";

    public static String keyOf(Channel c) {
        if (c == null) return "";
        return c.stableKey();
    }

    /**
     * Removes all whitespace, not only at the ends, so "CCTV 1" and "CCTV1" normalize the same.
     */
    public static String norm(String s) {
        return s == null ? "" : s.replaceAll("\\s+", "");
    }

    /**
     * Stripping first means repeated calls never stack marks. A blank name stays "" even when fav
     * is true.
     */
    public static String decorate(String name, boolean fav) {
        String base = strip(name);
        if (!fav) return base;
        if (base.isEmpty()) return "";
        return base + SEP + MARK;
    }

    /**
     * Removes trailing marks one at a time, trimming between them, until the text stops changing;
     * "News ❤️ ❤" becomes "News". The bare single-char "❤" is removed as well as MARK.
     */
    public static String strip(String name) {
        if (name == null) return "";
        String s = name.trim();
        while (true) {
            String old = s;
            s = s.trim();
            if (s.endsWith(MARK)) s = s.substring(0, s.length() - MARK.length());
            else if (s.endsWith("❤")) s = s.substring(0, s.length() - 1);
            else { if (s.equals(old)) break; continue; }
        }
        return s.trim();
    }

    public static boolean isMarked(String name) {
        if (name == null) return false;
        String s = name.trim();
        return s.endsWith(MARK) || s.endsWith("❤");
    }

    /**
     * Only Ningbo home ids, or channels whose category normalizes to NINGBO_GROUP, get an alias;
     * every other channel gets "". A home id maps to a group key built from its BASE name suffix.
     * A category channel maps to "id:" plus the first BASE id whose suffix equals the name without
     * its leading "宁波", or whose full name equals the name.
     */
    public static String altKeyOf(Channel c) {
        if (c == null) return "";
        String id = c.id == null ? "" : c.id.trim();
        String sub = c.sub == null ? "" : c.sub;
        boolean ningbo = ChannelRepository.isNingboHome(id) || (!sub.isEmpty() && sub.contains("宁波"));
        if (!ningbo) return "";
        if (ChannelRepository.isNingboHome(id)) return "g:" + NINGBO_GROUP + "::" + norm(homeSuffix(id));
        if (!NINGBO_GROUP.equals(norm(sub))) return "";
        String n = norm(c.name);
        if (n.isEmpty()) return "";
        String suffix = n.startsWith("宁波") ? n.substring("宁波".length()) : n;
        for (int i = 0; i < ChannelRepository.BASE.length; i++) {
            if (norm(homeSuffix(ChannelRepository.BASE[i][0])).equals(suffix)
                    || norm(ChannelRepository.BASE[i][1]).equals(n)) {
                return "id:" + ChannelRepository.BASE[i][0];
            }
        }
        return "";
    }

    /**
     * Looks up the BASE row by exact id and drops a leading two-char "宁波" from its name. An
     * unknown id gives "".
     */
    private static String homeSuffix(String id) {
        for (String[] b : ChannelRepository.BASE) {
            if (b[0].equals(id)) {
                String nm = b[1] == null ? "" : b[1];
                return nm.startsWith("宁波") ? nm.substring(2) : nm;
            }
        }
        return "";
    }

    public static boolean matchesKey(Channel c, String key, Set<String> favKeys) {
        // key is only checked for being non-empty; the match itself uses favKeys alone.
        if (c == null || key == null || key.isEmpty()) return false;
        if (favKeys == null || favKeys.isEmpty()) return false;
        return hitFast(c, favKeys);
    }

    // Matches by exact key, by Ningbo group aliases, then by plain name keys.
    static boolean hitFast(Channel c, Set<String> favKeys) {
        String k = c.stableKey();
        if (k != null && !k.isEmpty() && favKeys.contains(k)) return true;
        String ak = altKeyOf(c);
        if (!ak.isEmpty() && favKeys.contains(ak)) return true;
        boolean home = ChannelRepository.isNingboHome(c.id);
        String sub = c.sub == null ? "" : c.sub;
        boolean catNing = sub.contains("宁波") && NINGBO_GROUP.equals(norm(sub));
        if (home) {
            // Both the bare suffix and the "宁波"-prefixed form are tried, so a group key saved in
            // either form matches.
            String suf = norm(homeSuffix(c.id));
            if (favKeys.contains("g:" + NINGBO_GROUP + "::" + suf)) return true;
            if (favKeys.contains("g:" + NINGBO_GROUP + "::宁波" + suf)) return true;
        }
        if (catNing) {
            String n = norm(c.name);
            if (!n.isEmpty()) {
                if (favKeys.contains("g:" + NINGBO_GROUP + "::" + n)) return true;
                String dec = n.startsWith("宁波") ? n : "宁波" + n;
                if (favKeys.contains("g:" + NINGBO_GROUP + "::" + dec)) return true;
                String undec = n.startsWith("宁波") ? n.substring(2) : n;
                if (favKeys.contains("g:" + NINGBO_GROUP + "::" + undec)) return true;
            }
        }
        // Only the first non-empty key without ':' matters: if one exists, the channel's
        // normalized and raw names are looked up, then the loop ends. A set holding only prefixed
        // keys never matches by name.
        for (String fk : favKeys) {
            if (fk == null || fk.isEmpty()) continue;
            if (fk.indexOf(':') >= 0) continue;
            String nn = norm(c.name);
            if (!nn.isEmpty() && favKeys.contains(nn)) return true;
            if (c.name != null && favKeys.contains(c.name)) return true;
            break;
        }
        return false;
    }

    /**
     * Keeps channel order and skips entries already added (by equals). A limit of 0 or less means
     * no limit.
     */
    public static List<Channel> resolve(List<Channel> channels, Set<String> favKeys, int limit) {
        List<Channel> out = new ArrayList<Channel>();
        if (channels == null || channels.isEmpty()) return out;
        if (favKeys == null || favKeys.isEmpty()) return out;
        for (Channel c : channels) {
            if (c == null) continue;
            if (limit > 0 && out.size() >= limit) break;
            if (hitFast(c, favKeys) && !out.contains(c)) out.add(c);
        }
        return out;
    }

    public static List<Channel> resolve(List<Channel> channels, Set<String> favKeys) {
        return resolve(channels, favKeys, 0);
    }

    public static boolean hasVisible(List<Channel> channels, Set<String> favKeys) {
        // A limit of 1 stops the scan at the first match.
        return !resolve(channels, favKeys, 1).isEmpty();
    }
}

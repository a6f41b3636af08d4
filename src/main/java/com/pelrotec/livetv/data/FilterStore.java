/*
 * Persists the channel filter settings (a mode number, a key list and a password hash) in the
 * "nbtv_filter" preferences and evaluates them through ChannelFilter. Reads fall back to mode 0,
 * an empty list or no password whenever storage throws. Password checks are skipped while
 * PassSession reports unlocked, and whenever no hash is stored. Modes 0 and 3 leave channel and
 * category lists unfiltered; in mode 3 the keys decide which categories need the password instead.
 */
package com.pelrotec.livetv.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public final class FilterStore {
    private FilterStore() {}

    private static final String PREF = "nbtv_filter";
    private static final String K_MODE = "filter_mode";
    private static final String K_KEYS = "filter_keys";
    private static final String K_HASH = "pass_hash";

    /**
     * Uses the application context, so any Context of the app reaches the same file. A null c
     * throws here, and callers catch that and return their default.
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static int mode(Context c) {
        try {
            int m = sp(c).getInt(K_MODE, 0);
            // An invalid stored value reads as 0, which filterVisible treats as showing
            // everything.
            return ChannelFilter.isValidMode(m) ? m : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static void setMode(Context c, int m) {
        try {
            if (!ChannelFilter.isValidMode(m)) m = 0;
            sp(c).edit().putInt(K_MODE, m).apply();
        } catch (Throwable ignore) {
        }
    }

    public static List<String> keys(Context c) {
        List<String> out = new ArrayList<String>();
        try {
            // ChannelFilter.split parses the stored text into out; any failure leaves whatever was
            // parsed so far.
            ChannelFilter.split(sp(c).getString(K_KEYS, ""), out);
        } catch (Throwable ignore) {
        }
        return out;
    }

    public static void setKeys(Context c, List<String> list) {
        try {
            sp(c).edit().putString(K_KEYS, ChannelFilter.join(list)).apply();
        } catch (Throwable ignore) {
        }
    }

    public static boolean hasPass(Context c) {
        try {
            String h = sp(c).getString(K_HASH, "");
            return h != null && !h.isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Stores only the SHA-256 hex of the password. A pass rejected by isValidPass, or an empty
     * hash, leaves storage unchanged and returns false.
     */
    public static boolean setPass(Context c, String pass) {
        if (!ChannelFilter.isValidPass(pass)) return false;
        String h = ChannelFilter.sha256Hex(pass);
        if (h.isEmpty()) return false;
        try {
            sp(c).edit().putString(K_HASH, h).apply();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean checkPass(Context c, String input) {
        try {
            String stored = sp(c).getString(K_HASH, "");
            // With no password set, stored is "" and the match is left to passMatches.
            return ChannelFilter.passMatches(stored, input);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Removing the hash turns off every prompt, because needPass and needPassForCat both check
     * hasPass first.
     */
    public static void clearPass(Context c) {
        try {
            sp(c).edit().remove(K_HASH).apply();
        } catch (Throwable ignore) {
        }
    }

    public static boolean visible(Context c, Channel ch) {
        return ChannelFilter.visible(mode(c), keys(c), ch);
    }

    public static boolean needPass(Context c, Channel ch) {
        // Checked in this order: session unlock, then a stored password, then the filter rule for
        // this channel.
        if (PassSession.isUnlocked()) return false;
        if (!hasPass(c)) return false;
        return ChannelFilter.needPass(mode(c), keys(c), ch);
    }

    public static boolean needPassForCat(Context c, String category) {
        if (PassSession.isUnlocked()) return false;
        if (!hasPass(c)) return false;
        // Category gating applies only in mode 3, where the key list can hold category keys from
        // catKeyOf.
        if (mode(c) != 3) return false;
        String ck = ChannelFilter.catKeyOf(category);
        return keys(c).contains(ck);
    }

    public static List<Channel> filterVisible(Context c, List<Channel> source) {
        return filterVisible(mode(c), keys(c), source);
    }

    // Modes 0 and 3 keep every channel visible.
    public static List<Channel> filterVisible(int mode, List<String> keys, List<Channel> source) {
        if (mode == 0 || mode == 3) {
            // Returns a copy even when nothing is filtered, so changing the result never touches
            // source.
            return source == null ? new ArrayList<Channel>() : new ArrayList<Channel>(source);
        }
        List<Channel> out = new ArrayList<Channel>();
        if (source == null) return out;
        for (Channel ch : source) {
            if (ch == null) continue;
            if (ChannelFilter.visible(mode, keys, ch)) out.add(ch);
        }
        return out;
    }

    public static List<String> visibleCategories(Context c, List<String> cats, List<Channel> source) {
        return visibleCategories(mode(c), keys(c), cats, source);
    }

    /**
     * A null or empty cats is returned as a copy. Otherwise a category is kept, in its original
     * order, if hasVisibleChannel finds at least one visible channel in it.
     */
    public static List<String> visibleCategories(int mode, List<String> keys, List<String> cats,
                                                 List<Channel> source) {
        if (mode == 0 || mode == 3
                || cats == null || cats.isEmpty()) {
            return cats == null ? new ArrayList<String>() : new ArrayList<String>(cats);
        }
        List<String> out = new ArrayList<String>();
        for (String cat : cats) {
            if (hasVisibleChannel(mode, keys, source, cat)) out.add(cat);
        }
        return out;
    }

    private static boolean hasVisibleChannel(int mode, List<String> keys,
                                             List<Channel> source, String cat) {
        if (source == null) return false;
        for (Channel ch : source) {
            if (ch == null) continue;
            String sub = ch.sub == null ? "" : ch.sub.trim();
            // A channel with a blank sub counts as category "其它", so a category with that name
            // matches it.
            if (sub.isEmpty()) sub = "其它";
            if (!sub.equals(cat)) continue;
            if (ChannelFilter.visible(mode, keys, ch)) return true;
        }
        return false;
    }
}

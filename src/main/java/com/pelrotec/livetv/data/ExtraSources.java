/*
 * Keeps three settings in the "nbtv_pref" preferences: the user's extra source URLs, the sources
 * switched off, and a flag for the main source. Lists are stored as newline-joined text, with join
 * on write and parseLines on read. decodeForm turns the "urls" field of a url-encoded form body
 * into the same kind of list. appendDedup merges extra channels after the main ones, using
 * sameChannel to drop repeats. Every Context-based accessor returns a default (main on, or an
 * empty list) and ignores errors when ctx is null or the preferences call fails.
 */
package com.pelrotec.livetv.data;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class ExtraSources {
    private ExtraSources() {}

    public static final String KEY = "extra_sources";
    public static final String KEY_OFF = "extra_sources_off";
    public static final String KEY_MAIN_OFF = "main_source_off";
    public static final String SEP = "\n";

    /**
     * A missing key reads as false, so the main source counts as on until setMainOn(ctx, false)
     * stores true.
     */
    public static boolean isMainOn(Context ctx) {
        if (ctx == null) return true;
        try {
            return !ctx.getSharedPreferences("nbtv_pref", Context.MODE_PRIVATE)
                    .getBoolean(KEY_MAIN_OFF, false);
        } catch (Throwable ignore) {
            return true;
        }
    }

    /**
     * Stores the inverse of on, so that the default of false for a missing key means on.
     */
    public static void setMainOn(Context ctx, boolean on) {
        if (ctx == null) return;
        try {
            ctx.getSharedPreferences("nbtv_pref", Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_MAIN_OFF, !on).apply();
        } catch (Throwable ignore) {
        }
    }

    public static boolean isValidUrl(String s) {
        if (s == null) return false;
        String t = s.trim();
        if (t.length() <= 8) return false;
        if (t.contains(" ") || t.contains("\t")) return false;
        return t.startsWith("http://") || t.startsWith("https://");
    }

    /**
     * Trimming also removes a trailing '\r' from CRLF text. The first occurrence of each line wins
     * and order is kept: "a\n b\n\na" gives [a, b].
     */
    public static List<String> parseLines(String text) {
        List<String> out = new ArrayList<String>();
        if (text == null) return out;
        String[] parts = text.split(SEP);
        for (String p : parts) {
            if (p == null) continue;
            String t = p.trim();
            if (t.isEmpty()) continue;
            if (!out.contains(t)) out.add(t);
        }
        return out;
    }

    /**
     * Gives the entries of prov that user lacks, skipping null or empty ones. For prov [a, b] and
     * user [b] the result is [a]; a null user returns all of prov.
     */
    public static List<String> diffRemoved(List<String> prov, List<String> user) {
        List<String> out = new ArrayList<String>();
        if (prov == null) return out;
        for (String s : prov) {
            if (s == null || s.isEmpty()) continue;
            if (user == null || !user.contains(s)) out.add(s);
        }
        return out;
    }

    public static List<String> diffAdded(List<String> prov, List<String> user) {
        // With the arguments swapped, the result is the entries of user that prov lacks.
        return diffRemoved(user, prov);
    }

    static String normUrl(String u) {
        // A null URL becomes "", which sameChannel skips, so missing URLs never match each other.
        return u == null ? "" : u.trim().toLowerCase();
    }

    /**
     * Two channels match if any non-empty URL is equal after trim and lower-casing. Otherwise they
     * match on an equal, non-empty stableKey.
     */
    public static boolean sameChannel(Channel a, Channel b) {
        if (a == null || b == null) return false;
        if (a == b) return true;
        for (String ua : a.urls) {
            String na = normUrl(ua);
            if (na.isEmpty()) continue;
            for (String ub : b.urls) {
                if (na.equals(normUrl(ub))) return true;
            }
        }
        String ka = a.stableKey();
        String kb = b.stableKey();
        return ka != null && !ka.isEmpty() && ka.equals(kb);
    }

    /**
     * Works on a new list, so main is not modified. Each extra is compared against everything
     * accepted so far, extras included, so repeats inside extra are also dropped and the first one
     * wins.
     */
    public static List<Channel> appendDedup(List<Channel> main, List<Channel> extra) {
        List<Channel> out = new ArrayList<Channel>(main == null ? 0 : main.size());
        if (main != null) out.addAll(main);
        if (extra == null || extra.isEmpty()) return out;
        for (Channel e : extra) {
            if (e == null) continue;
            boolean dup = false;
            for (Channel m : out) {
                if (sameChannel(m, e)) {
                    dup = true;
                    break;
                }
            }
            if (!dup) out.add(e);
        }
        return out;
    }

    /**
     * src is compared and added exactly as given, not trimmed. A blank src returns an unchanged
     * copy.
     */
    public static List<String> toggleOff(List<String> off, String src) {
        List<String> out = off == null ? new ArrayList<String>() : new ArrayList<String>(off);
        if (src == null || src.trim().isEmpty()) return out;
        if (out.contains(src)) out.remove(src);
        else out.add(src);
        return out;
    }

    public static boolean isEnabled(List<String> off, String src) {
        // A null off list means every source is enabled.
        return off == null || !off.contains(src);
    }

    public static List<String> offList(Context ctx) {
        if (ctx == null) return new ArrayList<String>();
        try {
            String raw = ctx.getSharedPreferences("nbtv_pref", Context.MODE_PRIVATE)
                    .getString(KEY_OFF, "");
            // Going through parseLines drops blanks and duplicates from the stored text.
            return parseLines(raw);
        } catch (Throwable ignore) {
            return new ArrayList<String>();
        }
    }

    public static void saveOff(Context ctx, List<String> list) {
        if (ctx == null) return;
        try {
            ctx.getSharedPreferences("nbtv_pref", Context.MODE_PRIVATE)
                    .edit().putString(KEY_OFF, join(list)).apply();
        } catch (Throwable ignore) {
        }
    }

    // Extracts the url-encoded "urls" field of a form body and splits it into lines.
    public static List<String> decodeForm(String body) {
        if (body == null || body.isEmpty()) return new ArrayList<String>();
        String urlsVal = null;
        // Only the first pair whose trimmed name is "urls" is used. A bare "urls" with no '='
        // gives an empty value.
        for (String pair : body.split("&")) {
            if (pair == null) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            if ("urls".equals(name.trim())) {
                urlsVal = eq < 0 ? "" : pair.substring(eq + 1);
                break;
            }
        }
        if (urlsVal == null) return new ArrayList<String>();
        // Decoding into bytes lets percent-escaped multi-byte UTF-8 sequences rebuild whole
        // characters. "%0A" becomes byte 10, which later splits the field into separate lines.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int i = 0; i < urlsVal.length(); i++) {
            char c = urlsVal.charAt(i);
            if (c == '+') {
                bo.write(' ');
            } else if (c == '%' && i + 2 < urlsVal.length()) {
                int hi = hexVal(urlsVal.charAt(i + 1));
                int lo = hexVal(urlsVal.charAt(i + 2));
                if (hi >= 0 && lo >= 0) {
                    bo.write((hi << 4) | lo);
                    i += 2;
                } else {
                    bo.write((byte) c);
                }
            } else {
                bo.write((byte) c);
            }
        }
        try {
            // If UTF-8 decoding throws, the bytes are decoded again with the platform default
            // charset.
            return parseLines(new String(bo.toByteArray(), "UTF-8"));
        } catch (Throwable ignore) {
            return parseLines(new String(bo.toByteArray()));
        }
    }

    private static int hexVal(char c) {
        // Returns -1 for any char that is not a hex digit, which makes decodeForm keep the escape
        // as literal text.
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    public static List<String> list(Context ctx) {
        if (ctx == null) return new ArrayList<String>();
        try {
            String raw = ctx.getSharedPreferences("nbtv_pref", Context.MODE_PRIVATE)
                    .getString(KEY, "");
            // Parsed by the same rules as offList.
            return parseLines(raw);
        } catch (Throwable ignore) {
            return new ArrayList<String>();
        }
    }

    public static void save(Context ctx, List<String> list) {
        if (ctx == null) return;
        try {
            ctx.getSharedPreferences("nbtv_pref", Context.MODE_PRIVATE)
                    .edit().putString(KEY, join(list)).apply();
        } catch (Throwable ignore) {
        }
    }

    /**
     * join does not remove duplicates; parseLines removes them when the text is read back. A null
     * or empty list gives "".
     */
    static String join(List<String> list) {
        if (list == null || list.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if (s == null) continue;
            String t = s.trim();
            if (t.isEmpty()) continue;
            if (sb.length() > 0) sb.append(SEP);
            sb.append(t);
        }
        return sb.toString();
    }
}

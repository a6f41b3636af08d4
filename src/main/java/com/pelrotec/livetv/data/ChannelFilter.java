/*
 * Decides, for a filter mode and a list of saved keys, whether a channel is shown and whether
 * opening it needs a passcode. A channel matches when its own key (from Favorites.keyOf) or the
 * category key built from its sub field is in the list. Mode 1 shows only matches, mode 2 hides
 * matches, and mode 3 shows everything but locks matches. Any other mode shows all channels.
 * Passcodes are compared as SHA-256 hex after their format is checked.
 */
package com.pelrotec.livetv.data;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

/**
 * 「频道显示过滤」纯逻辑：模式 0 关闭 / 1 白名单 / 2 黑名单 / 3 口令；
 * 键串的拆分与拼接、口令格式与哈希、单频道键与整类键、可见 / 需口令判定。
 * 键由 FilterStore 保存。
 */
public final class ChannelFilter {

    private ChannelFilter() {}

    /** 整类键前缀；单频道键以 "id:" / "g:" / "n:" 开头，不会与之相同。 */
    private static final String CAT = "cat:";

    public static boolean isValidMode(int mode) {
        return mode >= 0 && mode <= 3;
    }

    /** 键串按行保存，与附加源列表同一格式（ExtraSources.parseLines / join）：键里不会出现换行。 */
    public static void split(String raw, List<String> out) {
        out.addAll(ExtraSources.parseLines(raw));
    }

    public static String join(List<String> keys) {
        return ExtraSources.join(keys);
    }

    /** 口令：4–8 位数字。 */
    public static boolean isValidPass(String pass) {
        // The class [0-9] admits only ASCII digits, so the same number written in other scripts'
        // digits is rejected.
        return pass != null && pass.matches("[0-9]{4,8}");
    }

    public static String sha256Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each byte is masked so negative bytes do not sign-extend, then written as two
            // lowercase hex characters; a 32-byte digest gives 64 characters.
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Throwable t) {
            // This empty result can never match, because passMatches rejects a blank stored hash
            // before comparing.
            return "";
        }
    }

    public static boolean passMatches(String storedHash, String input) {
        if (storedHash == null || storedHash.trim().isEmpty() || !isValidPass(input)) return false;
        return sha256Hex(input).equals(storedHash.trim());
    }

    public static String keyOf(Channel c) {
        return Favorites.keyOf(c);
    }

    public static String catKeyOf(String category) {
        String c = category == null ? "" : category.trim();
        // A blank category yields an empty key rather than the bare prefix, so it matches no saved
        // category.
        return c.isEmpty() ? "" : CAT + c;
    }

    public static boolean isCatKey(String key) {
        return key != null && key.startsWith(CAT);
    }

    private static boolean hit(List<String> keys, Channel ch) {
        if (keys == null || ch == null) return false;
        if (keys.contains(keyOf(ch))) return true;
        // The raw sub is passed because catKeyOf trims it; a group of " x " therefore matches the
        // saved key cat:x.
        return ch.sub != null && !ch.sub.trim().isEmpty() && keys.contains(catKeyOf(ch.sub));
    }

    public static boolean visible(int mode, List<String> keys, Channel ch) {
        if (mode == 1) return hit(keys, ch);
        if (mode == 2) return !hit(keys, ch);
        return true;
    }

    public static boolean needPass(int mode, List<String> keys, Channel ch) {
        return mode == 3 && hit(keys, ch);
    }

    public static String modeName(int mode) {
        switch (mode) {
            case 1: return "白名单";
            case 2: return "黑名单";
            case 3: return "口令";
            default: return "关闭";
        }
    }

    public static String modeDesc(int mode) {
        switch (mode) {
            case 1: return "只显示勾选的频道";
            case 2: return "隐藏勾选的频道";
            case 3: return "勾选的频道打开要输口令";
            default: return "全部频道照常显示";
        }
    }
}

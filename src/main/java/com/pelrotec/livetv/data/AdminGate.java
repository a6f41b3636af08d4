/*
 * Keeps an admin passcode and per-button guard flags in the nbtv_admin SharedPreferences.
 * Passcodes are compared as SHA-256 hex, computed by ChannelFilter, against the stored hash, or
 * against a built-in default hash when no valid stored hash exists. Guard flags are saved as the
 * strings "1" and "0" under keys guard_<field>, and unset fields fall back to a default that
 * guards only proxy. Unlock state is one volatile in-memory flag, set by verify and cleared by
 * lock, so a new process always starts locked.
 */
package com.pelrotec.livetv.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 管理密码 + 卡片按钮的守卫开关。
 *
 * <ul>
 *   <li>admin = 管理 — 永远显示（它就是入口）
 *   <li>proxy = 线路优选 — 默认被守卫（隐藏）
 * </ul>
 *
 * <p><b>密码机制</b>：未设置自定义密码时以默认密码的 SHA-256 作为凭证；
 * 调 {@link #setPass} 后把新密码的哈希存到 SP，之后一律按 SP 中的哈希校验。
 *
 * <p>解锁状态只在进程内有效，{@link #lock()} 后重新上锁。
 */
public final class AdminGate {

    private AdminGate() {}

    /**
     * Button keys; filter has no special case here, so it is unguarded unless a guard flag is
     * stored.
     */
    public static final String F_ADMIN = "admin";
    public static final String F_FILTER = "filter";
    public static final String F_PROXY = "proxy";

    /**
     * 未持久化设置时是否默认守卫：只有「线路优选」默认守卫。
     */
    private static boolean defaultGuarded(String field) {
        // Only proxy defaults to guarded; admin and filter default to visible.
        return F_PROXY.equals(field);
    }

    /** 是否处于守卫状态；持久化过则以持久化为准，否则按 defaultGuarded。 */
    public static boolean isGuarded(Context ctx, String field) {
        // A null or empty field is never guarded and never read from storage.
        if (field == null || field.length() == 0) return false;
        try {
            // Any stored value other than "1" or "0", including the empty default, falls through
            // to defaultGuarded.
            String v = sp(ctx).getString(K_GUARD_PREFIX + field, "");
            if ("1".equals(v)) return true;
            if ("0".equals(v)) return false;
        } catch (Throwable ignored) {}
        return defaultGuarded(field);
    }

    /** 持久化某按钮的守卫状态。 */
    public static void setGuarded(Context ctx, String field, boolean guarded) {
        if (field == null || field.length() == 0) return;
        // Stored as a string, not a boolean, so isGuarded can tell "never set" apart from "set to
        // unguarded".
        try { sp(ctx).edit().putString(K_GUARD_PREFIX + field, guarded ? "1" : "0").apply(); } catch (Throwable ignored) {}
    }

    /**
     * 该按钮当前是否应显示。admin 永远显示；其他按钮被守卫时隐藏。
     */
    public static boolean cardVisible(Context ctx, String field) {
        // Admin is checked before the guard flag, so even a stored guard_admin="1" cannot hide the
        // entry button.
        if (F_ADMIN.equals(field)) return true;
        return !isGuarded(ctx, field);
    }

    // ---- 守卫存储 ----
    private static final String PREF = "nbtv_admin";
    private static final String K_HASH = "admin_hash";
    private static final String K_GUARD_PREFIX = "guard_";
    /**
     * Volatile so an unlock made on one thread is seen on others; it is never persisted.
     */
    private static volatile boolean unlocked = false;

    private static SharedPreferences sp(Context ctx) {
        // Uses the application context, so every caller reaches the same prefs file whatever
        // Context it passes.
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static String defaultHash() {
        // 复用 ChannelFilter 的 SHA-256 实现
        return ChannelFilter.sha256Hex("9527");
    }

    private static String storedHash(Context ctx) {
        try {
            String h = sp(ctx).getString(K_HASH, "");
            // Accepts only exactly 64 lowercase hex characters; an empty, uppercase or corrupt
            // value falls back to the default hash.
            if (h != null && h.length() == 64 && h.matches("[0-9a-f]{64}")) return h;
        } catch (Throwable ignored) {}
        return defaultHash();
    }

    /** 判断输入密码的哈希是否与当前存储哈希一致（不修改状态）。 */
    public static boolean check(Context ctx, String input) {
        try {
            // Input that fails the format rule is rejected before any hashing.
            if (!ChannelFilter.isValidPass(input)) return false;
            String h = ChannelFilter.sha256Hex(input);
            // An empty hash is treated as a failure so it can never match.
            if (h.isEmpty()) return false;
            return h.equals(storedHash(ctx));
        } catch (Throwable ignored) { return false; }
    }

    /** 校验输入密码，正确则标记已解锁（内存级，{@link #lock()} 再锁）。 */
    public static boolean verify(Context ctx, String input) {
        boolean ok = check(ctx, input);
        // A wrong input leaves an existing unlock in place; only lock() clears it.
        if (ok) unlocked = true;
        return ok;
    }

    public static boolean isUnlocked() { return unlocked; }

    public static void lock() { unlocked = false; }

    /** 设自定义密码：格式校验通过后把哈希持久化到 SP。 */
    public static boolean setPass(Context ctx, String pass) {
        // The new passcode must pass the same format rule that check applies, or nothing is
        // stored.
        if (!ChannelFilter.isValidPass(pass)) return false;
        String h = ChannelFilter.sha256Hex(pass);
        if (h.isEmpty()) return false;
        // apply() writes asynchronously, so true means the edit was queued.
        try { sp(ctx).edit().putString(K_HASH, h).apply(); return true; }
        catch (Throwable ignored) { return false; }
    }

    /** 清除自定义密码，回退到默认密码。 */
    public static void resetPass(Context ctx) {
        // With the key gone, storedHash returns the default hash on the next check.
        try { sp(ctx).edit().remove(K_HASH).apply(); } catch (Throwable ignored) {}
    }

    public static boolean hasCustomPass(Context ctx) {
        try {
            String h = sp(ctx).getString(K_HASH, "");
            // Uses the same validity test as storedHash, so "custom" means exactly the case where
            // the stored hash is used.
            return h != null && h.length() == 64 && h.matches("[0-9a-f]{64}");
        } catch (Throwable ignored) { return false; }
    }
}

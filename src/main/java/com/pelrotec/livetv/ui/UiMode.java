/*
 * Decides whether the app runs in TV (remote-driven) or touch mode and offers small view and
 * configuration helpers. isTv first checks UiModeManager's mode type, then falls back to the
 * absence of both the touchscreen and the fingerprint features; an exception in either check is
 * swallowed and the next step runs. isTouch and stripFocusableOnTouch are derived from isTv, so
 * each call queries the system services again. The screen helpers read the current Configuration
 * and map a null context or a failure to a fixed default.
 */
package com.pelrotec.livetv.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;

/**
 * UI 模式检测 —— TV（遥控器）/ 手机触屏 自动分流。
 *
 * 检测顺序：
 *   1. UiModeManager.getCurrentModeType() == UI_MODE_TYPE_TELEVISION → TV
 *   2. PackageManager 上既没有 touchscreen 也没有 fingerprint 特性 → TV
 *   3. 其余 → 触屏
 */
public final class UiMode {

    private UiMode() {}

    /** 是否运行在电视 / 大屏；false 走触屏逻辑。 */
    public static boolean isTv(Context ctx) {
        // A null context counts as TV, which is the opposite of isPortrait's null default.
        if (ctx == null) return true;
        try {
            UiModeManager mgr = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
            if (mgr != null && mgr.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
        } catch (Throwable ignore) {}
        try {
            PackageManager pm = ctx.getPackageManager();
            // Both features must be missing, so a device that reports a fingerprint reader but no
            // touchscreen is treated as touch.
            if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
                && !pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) return true;
        } catch (Throwable ignore) {}
        // Reached when neither check matched or both threw.
        return false;
    }

    public static boolean isTouch(Context ctx) { return !isTv(ctx); }

    /**
     * 统一开关焦点：true 时 focusable 与 focusableInTouchMode 都打开，false 时都关闭。
     */
    public static void setFocusable(View v, boolean tvFocusable) {
        if (v == null) return;
        if (tvFocusable) {
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
        } else {
            v.setFocusable(false);
            v.setFocusableInTouchMode(false);
        }
    }

    /** 给已经在 XML 里设好 focusable 的控件做"触屏去焦点"，TV 上是 no-op。 */
    public static void stripFocusableOnTouch(View v, Context ctx) {
        if (v == null) return;
        // Returning before any change on TV leaves the focus settings from XML untouched.
        if (isTv(ctx)) return;  // 保持 TV 既有焦点行为
        v.setFocusable(false);
        v.setFocusableInTouchMode(false);
    }

    /** 让控件始终可点击 */
    public static void setClickableAlways(View v) {
        if (v == null) return;
        v.setClickable(true);
    }

    /**
     * 是否宽屏（smallestScreenWidthDp ≥ 600）。取不到配置时按宽屏处理。
     */
    public static boolean isWideScreen(Context ctx) {
        if (ctx == null) return true;
        try {
            android.content.res.Resources r = ctx.getResources();
            Configuration cfg = r.getConfiguration();
            // smallestScreenWidthDp does not depend on orientation, so 600 counts as wide in both
            // orientations while 599 does not.
            return cfg.smallestScreenWidthDp >= 600;
        } catch (Throwable ignore) { return true; }
    }

    /** 是否竖屏（手机常见方向） */
    public static boolean isPortrait(Context ctx) {
        if (ctx == null) return false;
        // Landscape, square and undefined orientations all return false.
        try { return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT; }
        catch (Throwable ignore) { return false; }
    }

    /** 触屏最小按钮尺寸（dp） */
    public static final int MIN_TOUCH_DP = 48;

    public static int dp(Context ctx, float v) {
        // Without a context the value is returned unscaled and truncated, so 48.7 becomes 48.
        if (ctx == null) return (int) v;
        // The cast truncates the float, unlike the +0.5 rounding in the dialogs, e.g. 1.5 dp at
        // density 1.5 gives 2.25, which becomes 2.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, ctx.getResources().getDisplayMetrics());
    }
}

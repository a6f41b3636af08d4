/*
 * Pure helpers for the on-screen clock setting: flipping the flag, the toast text for each state,
 * and zero-padded hour:minute text; for example, 9 and 5 give 09:05.
 */
package com.pelrotec.livetv.data;

/**
 * 「时间显示」纯逻辑：开关 / Toast 文案 / 时分格式（EgressConfig 的时钟版）。
 */
public final class ClockSwitch {

    private ClockSwitch() {}

    public static boolean toggle(final boolean current) {
        return !current;
    }

    /** 切换瞬时 Toast（沿用「已开启/已关闭」风格）。 */
    public static String toast(final boolean on) {
        return on ? "已开启：右上角显示当前时间" : "已关闭：右上角不显示时间";
    }

    /** "HH:mm"，补零。 */
    public static String format(final int hourOfDay, final int minute) {
        return String.format(java.util.Locale.US, "%02d:%02d", hourOfDay, minute);
    }
}

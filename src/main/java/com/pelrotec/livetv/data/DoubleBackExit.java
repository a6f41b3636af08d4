package com.pelrotec.livetv.data;

/**
 * 按一次返回键不直接退出：首次按下进入「再按一次退出」，窗口内再按才真正退出。
 *
 * 纯 JVM 可测：布尔决策只收时间戳与窗口，不触碰任何 Android API。
 * 调用方按返回值决定提示还是退出。
 */
public final class DoubleBackExit {

    /** 两次按下的最大间隔（ms）；超过则第二次按视为「重新开始计数」 */
    public static final long WINDOW_MS = 5000L;

    private DoubleBackExit() {}

    /**
     * @param firstBackAtMs 上一次返回键时间戳（ms）；0 表示从未按过
     * @param nowMs         本次返回键时间戳（ms）
     * @param windowMs      有效窗口（ms）
     * @return true = 在窗口内按过，应真正退出；false = 首次按下，应提示「再按一次退出」
     */
    public static boolean shouldExit(final long firstBackAtMs, final long nowMs, final long windowMs) {
        // A timestamp of 0 or below means there was no earlier press, so only prompt.
        if (firstBackAtMs <= 0) return false;
        if (nowMs < firstBackAtMs) return false; // 时钟回拨：归入新一轮计数
        // The boundary is inclusive: presses exactly windowMs apart still exit.
        return nowMs - firstBackAtMs <= windowMs;
    }
}

/*
 * Lays out the three settings cards in reading order, two per row, from a caller-supplied array of
 * hidden flags. order() builds the visible sequence, and rowCount, next, prev, first and summary
 * each rebuild it on every call, so no state is kept between calls. Card 2 is visible whatever its
 * flag says, and navigation stops at the ends instead of wrapping.
 */
package com.pelrotec.livetv.data;

/**
 * 设置页 · 卡片布局小模型（纯函数，无 Android / 控件依赖）。
 *
 * <p>3 张卡（0=频道显示与口令 1=代理节点 2=管理员解锁）按列表顺序铺成每行 2 格。
 * 调用方传入各卡的隐藏标记 {@code boolean[]}，本模型只排可见项，不切换任何卡的显隐。
 */
public final class SetCards {
    public static final int COUNT = 3;
    public static final int CARD_FILTER = 0;
    public static final int CARD_PROXY = 1;
    public static final int CARD_ADMIN = 2;
    public static final int MAX_PER_ROW = 2;
    public static final int NONE = -1;

    private SetCards() {}

    /** 能见卡的行数（≥1）：可见卡按每行 2 格铺，奇数多占一行；全不可见也占 1 行。 */
    public static int rowCount(boolean[] hidden) {
        // Ceiling division over the visible count: 3 visible gives (3+1)/2 = 2 rows, and 0 visible
        // gives 0, which max raises to 1.
        return Math.max(1, (order(hidden).length + MAX_PER_ROW - 1) / MAX_PER_ROW);
    }

    /** 卡的行号。 */
    public static int rowOf(int card) { return card / MAX_PER_ROW; }
    /** 行内列号（0/1）。 */
    public static int colOf(int card) { return card % MAX_PER_ROW; }

    /** 卡标题文案（越界返回空串）。 */
    public static String title(int card) {
        switch (card) {
            case CARD_FILTER: return "频道显示与口令";
            case CARD_PROXY: return "代理节点";
            case CARD_ADMIN: return "管理员解锁";
            default: return "";
        }
    }

    /** 卡说明文案（越界返回空串）。 */
    public static String desc(int card) {
        switch (card) {
            case CARD_FILTER: return "白名单 · 黑名单 · 口令保护";
            case CARD_PROXY: return "加速线路 · 按频道分流";
            case CARD_ADMIN: return "管理密码与功能显示";
            default: return "";
        }
    }

    /** 自上而下（= 从左到右）的可见序；hidden 缺项视为未隐藏。 */
    public static int[] order(boolean[] hidden) {
        // The first pass only counts so the array is sized exactly, and the second fills it; both
        // passes must use the same test or the fill overruns.
        int n = 0;
        for (int i = 0; i < COUNT; i++) if (visible(i, flag(hidden, i))) n++;
        int[] out = new int[n];
        int k = 0;
        for (int i = 0; i < COUNT; i++) if (visible(i, flag(hidden, i))) out[k++] = i;
        return out;
    }

    /**
     * 右移：返回排在 cur 之后的第一张可见卡；末张可见卡返回 {@value #NONE}（不环绕）。
     * cur 不在可见序中时返回第一张可见卡，都没有返回 {@value #NONE}。
     */
    public static int next(int cur, boolean[] hidden) {
        int[] ord = order(hidden);
        for (int k = 0; k < ord.length; k++) {
            // With hidden = {false, true, false} the order is {0, 2}, so next(0) is 2 and next(2)
            // is -1.
            if (ord[k] == cur) return k + 1 < ord.length ? ord[k + 1] : NONE;
        }
        // An unknown cur, such as -1, falls through to the first visible card.
        return ord.length != 0 ? ord[0] : NONE;
    }

    /** 左移：首张可见卡返回 {@value #NONE}；cur 不在可见序中也返回 {@value #NONE}。 */
    public static int prev(int cur, boolean[] hidden) {
        int[] ord = order(hidden);
        for (int k = 0; k < ord.length; k++) {
            if (ord[k] == cur) return k - 1 >= 0 ? ord[k - 1] : NONE;
        }
        // Unlike next, an unknown cur gets no fallback here.
        return NONE;
    }

    /** 焦点落点：第一张可见卡；全不可见返回 {@value #NONE}。 */
    public static int first(boolean[] hidden) {
        int[] ord = order(hidden);
        return ord.length == 0 ? NONE : ord[0];
    }

    /** 状态条文案：几项可见 / 共几项。 */
    public static String summary(boolean[] hidden) {
        return order(hidden).length + " / " + COUNT + " 项可见";
    }

    /**
     * A null or short array, or an index outside it, reads as not hidden.
     */
    private static boolean flag(boolean[] v, int i) { return v != null && i >= 0 && i < v.length && v[i]; }

    /**
     * 卡可见性谓词：管理员解锁（{@link #CARD_ADMIN}）恒可见，
     * 其余卡在 {@code hidden} 为 true 时隐藏；越界卡不可见。
     */
    public static boolean visible(int card, boolean hidden) {
        // Tested before the range check, so the hidden flag never affects this card.
        if (card == CARD_ADMIN) return true;
        if (card < 0 || card >= COUNT) return false;
        return !hidden;
    }
}

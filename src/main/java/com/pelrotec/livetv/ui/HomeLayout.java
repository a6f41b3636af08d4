/*
 * Decides how up to four home cards are arranged, based on a single check: whether the activity
 * has a bottom-row view. If it does, cards go in two rows of two; otherwise they go in one row of
 * four. rowCount and perRow derive from bottomRow, and relayout, rowGroups, rowOf, colOf and
 * verticalNeighbor all compute from perRow, so they agree on the row each card index occupies.
 * relayout rebuilds the row containers from an ordered list of holders, and cardHeightFor sizes
 * cards from the available height and the screen height.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelrotec.livetv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页卡片布局（四宫格），拆出来做成纯决策，避免逻辑散落在 Activity 里。
 *
 * <p>两套形态：
 * <ul>
 *   <li>2 行 × 2 列 —— 竖屏/手机</li>
 *   <li>1 行 × 4 列 —— 横屏/电视</li>
 * </ul>
 * 本类用 R.id.card_row_bottom 是否存在判断当前形态；其余决策（每行几列、卡片高度、
 * 卡片该归哪个 row、宫格索引映射）都是纯函数。
 */
final class HomeLayout {

    /** 主页固定最多 4 张卡片。 */
    static final int MAX_CARDS = 4;

    private HomeLayout() {}

    /** 底部行 LinearLayout；仅 2 行布局中存在，否则返回 null。 */
    static LinearLayout bottomRow(Activity a) {
        if (a == null) return null;
        // Any failure in the lookup is treated like a missing row, which leads to the one-row
        // form.
        try {
            return a.findViewById(R.id.card_row_bottom);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 卡片呈 1 还是 2 行（竖屏 2、横屏/电视 1） */
    static int rowCount(Activity a) {
        return bottomRow(a) == null ? 1 : 2;
    }

    /** 每行几列（横屏 4、竖屏 2） */
    static int perRow(Activity a) {
        // Never zero: 4 for one row and 2 for two rows, so division and modulo by it are defined.
        return rowCount(a) == 1 ? MAX_CARDS : MAX_CARDS / 2;
    }

    /**
     * 第 {@code index} 张卡片应放在哪一行容器。
     * 竖屏：index 0-1 在顶行、2-3 在底行；横屏：全在顶行。
     * {@code defaultRow} 为顶行，缺 card_row_bottom 时一律落这里。
     */
    static LinearLayout holderFor(Activity a, LinearLayout defaultRow, int index) {
        if (defaultRow == null) return null;
        LinearLayout bottom = bottomRow(a);
        if (bottom == null) return defaultRow;
        // Indexes 0-1 stay in the top row and 2 and above go to the bottom row; MAX_CARDS / 2
        // equals perRow in the two-row form.
        return index >= MAX_CARDS / 2 ? bottom : defaultRow;
    }

    /**
     * 按当前形态把每张卡片重新归位到顶/底行并均分宽度（LinearLayout weight）。
     * 横屏时全部放在顶行；竖屏时顶 2 底 2。幂等，可反复调用。
     *
     * @param topRow 顶行容器（缺底行时承载全部卡片）
     * @param holders 按顺序排列的卡片容器
     */
    static void relayout(Activity a, LinearLayout topRow, List<LinearLayout> holders) {
        if (a == null || topRow == null || holders == null) return;
        LinearLayout bottom = bottomRow(a);
        // Both rows are emptied first, so repeated calls do not add cards twice.
        topRow.removeAllViews();
        if (bottom != null) bottom.removeAllViews();
        int perRow = perRow(a);
        for (int i = 0; i < holders.size(); i++) {
            LinearLayout holder = holders.get(i);
            if (holder == null) continue;
            ViewGroup parent = (ViewGroup) holder.getParent();
            // A view that already has a parent cannot be added to another ViewGroup, so each
            // holder is first detached from its current parent.
            if (parent != null) parent.removeView(holder);
            LinearLayout row;
            if (bottom == null || i < perRow) {
                row = topRow;
            } else {
                row = bottom;
            }
            // Width 0 with weight 1 gives every card an equal share of the row width.
            row.addView(holder, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    /**
     * 卡片目标高度（px）。
     * 非 twoRow：取 availableH×78% 与 screenH×42% 的较小者；
     * twoRow：availableH 减去 6dp，结果不为正时退回 availableH。
     */
    static int cardHeightFor(Activity a, int availableH, boolean twoRow, int screenH) {
        if (availableH <= 0) return 0;
        if (!twoRow) {
            // 4 卡铺在 1 行，行可用高 = availableH，同时受屏高限制
            return Math.min((int) (availableH * 0.78f), (int) (screenH * 0.42f));
        }
        int h = availableH - UiMode.dp(a, 6);
        // If the margin is as large as availableH or larger, the full availableH is used.
        return h <= 0 ? availableH : h;
    }

    /**
     * 每行应承载的卡片下标组（顺序收拢，不跳号），供焦点链表按行组织。
     * 竖屏 {0,1}、{2,3}，横屏 {0..3}。
     */
    static List<int[]> rowGroups(Activity a, int total) {
        List<int[]> groups = new ArrayList<>();
        int per = perRow(a);
        // The last group may be shorter: total 3 with two per row gives {0,1} and {2}, and total 0
        // gives an empty list.
        for (int start = 0; start < total; start += per) {
            int end = Math.min(start + per, total);
            int[] grp = new int[end - start];
            for (int k = 0; k < grp.length; k++) grp[k] = start + k;
            groups.add(grp);
        }
        return groups;
    }

    /** 宫格索引→行号（按 perRow 收拢，等价于卡片实际所在行）。 */
    static int rowOf(Activity a, int index) { return index / perRow(a); }

    /** 宫格索引→列号（0..perRow-1）。 */
    static int colOf(Activity a, int index) { return index % perRow(a); }

    /**
     * 焦点上下移：在同列上下移动；越界或无对应格返回 -1。
     * @param dir -1=上，+1=下
     */
    static int verticalNeighbor(Activity a, int index, int total, int dir) {
        if (a == null || total <= 0) return -1;
        int per = perRow(a);
        if (per <= 0) return -1;
        int col = index % per;
        int row = index / per + dir;
        // Ceiling division of total by per gives the number of occupied rows.
        int rows = (total + per - 1) / per;
        if (row < 0 || row >= rows) return -1;
        int target = row * per + col;
        // Example with two per row and total 3: index 0 moving down gives 2, while index 1 moving
        // down targets 3, which is past the end, so the result is -1.
        return target < total ? target : -1;
    }

    /** 调试观察：返回当前形态描述。 */
    static String describe(Activity a) {
        int rc = rowCount(a);
        return "卡片布局=" + rc + "行 × " + perRow(a) + "列（"
                + (rc == 1 ? "横屏/电视" : "竖屏/手机") + "）";
    }
}

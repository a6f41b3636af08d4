/*
 * Builds explicit D-pad focus links for a settings screen on TV, so that key presses move between
 * registered, visible rows in a fixed order rather than by layout geometry. Callers register rows
 * in order with add, optionally mark controls that must stay focusable with keepFocusable, and set
 * boundary views with edge. They then call apply, or rewire after row visibility changes, to
 * assign ids and nextFocus targets. The static chain method links one row's buttons horizontally.
 * All wiring is skipped when the tv flag is false, and first and last give the targets for initial
 * focus.
 */
package com.pelrotec.livetv.ui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置页遥控器"零死角"焦点管理器。
 *
 * <p>根因：XML/传统 View 的 focus search 依赖几何求下一个焦点，
 * 一旦焦点落在按钮之间的 padding/margin/Space 死区，或者目标是 GONE/不可聚焦的卡片，
 * 就会被吞键（MOVED_FOCUS_LOST_VIEW_FOCUS_LOST）。
 *
 * <p>做法：声明可导航行的顺序列表，进入 TV 视觉时用显式 nextFocus* id 做"纵向链表"，
 * 只允许焦点落在真正可见的行上。
 */
final class FocusNav {

    /**
     * Rows are kept in registration order, and that order defines up/down movement. Invisible rows
     * stay in the list, so they are linked again when rewire runs after they become visible.
     */
    private final List<View> rows = new ArrayList<>();
    /**
     * These controls are skipped when descendant focus is turned off. They are also never chosen
     * as up/down neighbours or as first/last targets.
     */
    private final List<View> keepFocus = new ArrayList<>();
    /**
     * Optional boundary views that catch focus beyond the first or last visible row; when null,
     * that end row points to itself instead.
     */
    private View upEdge;
    private View downEdge;
    private final boolean tv;

    FocusNav(boolean tv) { this.tv = tv; }

    /** 注册一行（任意容器：行 LinearLayout、Space 或面板；GONE 的行会被自动跳过）。 */
    void add(View v) {
        if (v != null) rows.add(v);
    }

    /** 标记某个子控件在可见的面板内需要继续保持可聚焦（如音量加减）。 */
    void keepFocusable(View v) {
        if (v != null && !keepFocus.contains(v)) keepFocus.add(v);
    }

    /** 注册顶端/底端的安全焦点边界（推荐放在 ScrollView 内部的 Space 上）。 */
    void edge(View top, View bottom) {
        upEdge = top;
        downEdge = bottom;
    }

    /** 按顺序把若干焦点 View 串成横向链表，消灭同一行内按钮之间 DPAD 的水平死角。 */
    static void chain(boolean tv, View... views) {
        // When not on TV the views are left unchanged and keep their default focus search.
        if (!tv || views == null) return;
        for (View view : views) {
            if (view == null) continue;
            // Ids are assigned in a separate first pass because the second pass reads the ids of
            // neighbours that come later in the array.
            if (view.getId() == View.NO_ID) {
                view.setId(View.generateViewId());
            }
        }
        for (int i = 0; i < views.length; i++) {
            View current = views[i];
            if (current == null) continue;
            View left = null;
            // Null slots are skipped. For example, with (a, null, b), a gets left=a (itself) and
            // right=b, while b gets left=a and right=b; up copies left and down copies right.
            for (int j = i - 1; j >= 0; j--) {
                if (views[j] != null) {
                    left = views[j];
                    break;
                }
            }
            View right = null;
            for (int j = i + 1; j < views.length; j++) {
                if (views[j] != null) {
                    right = views[j];
                    break;
                }
            }
            // 取左右相邻的非空 View，没有则指向自身（原地不动）
            int leftId = left != null ? left.getId() : current.getId();
            int rightId = right != null ? right.getId() : current.getId();
            current.setNextFocusLeftId(leftId);
            current.setNextFocusRightId(rightId);
            // 横向链表时，上下也各自链到左右相邻项，防止死角
            current.setNextFocusUpId(leftId);
            current.setNextFocusDownId(rightId);
        }
    }

    /** 进入 TV 视觉：禁用死区焦点，重建可见行的纵向链表。 */
    void apply() {
        if (tv) {
            // This runs before the empty-rows check, so kept controls become focusable even when
            // no rows were registered.
            for (View v : keepFocus) {
                if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
            }
        }
        if (!tv || rows.isEmpty()) return;
        for (View v : rows) {
            // Children lose focusability so focus cannot land inside a row, except on kept
            // controls, whose subtrees are not visited.
            disableDescendantFocus(v);
            if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
        }
        if (upEdge != null && upEdge.getId() == View.NO_ID) upEdge.setId(View.generateViewId());
        if (downEdge != null && downEdge.getId() == View.NO_ID) downEdge.setId(View.generateViewId());
        View first = firstVisible();
        View last = lastVisible();
        for (int i = 0; i < rows.size(); i++) {
            View v = rows.get(i);
            // Hidden rows get no links, and they are never targets either, because neighbor,
            // firstVisible and lastVisible skip them.
            if (v.getVisibility() != View.VISIBLE) continue;
            if (keepFocus.contains(v)) {
                // 音量等专用控件：四个方向都指向自身
                v.setNextFocusUpId(v.getId());
                v.setNextFocusDownId(v.getId());
                v.setNextFocusLeftId(v.getId());
                v.setNextFocusRightId(v.getId());
                continue;
            }
            // Example: rows A, B (GONE), C with no edges give A up=A, down=C, and C up=A, down=C.
            View up = neighbor(i, -1);
            View down = neighbor(i, +1);
            v.setNextFocusUpId(up != null ? up.getId() : (upEdge != null ? upEdge : v).getId());
            v.setNextFocusDownId(down != null ? down.getId() : (downEdge != null ? downEdge : v).getId());
            // Left and right point back to the row itself, so horizontal keys do not move focus
            // out of it.
            v.setNextFocusLeftId(v.getId());
            v.setNextFocusRightId(v.getId());
        }
        // Each edge points inward to the first or last visible row and outward to itself, so focus
        // stops at the edge.
        if (upEdge != null && first != null) {
            upEdge.setNextFocusDownId(first.getId());
            upEdge.setNextFocusUpId(upEdge.getId());
        }
        if (downEdge != null && last != null) {
            downEdge.setNextFocusUpId(last.getId());
            downEdge.setNextFocusDownId(downEdge.getId());
        }
    }

    /** 行可见性变化后重建链表。 */
    void rewire() { apply(); }

    private View neighbor(int from, int dir) {
        // Steps from the next index in direction dir until it finds a visible, non-kept row or
        // reaches the end of the list; a null result makes the caller fall back to the edge or to
        // the row itself.
        for (int i = from + dir; i >= 0 && i < rows.size(); i += dir) {
            View v = rows.get(i);
            if (v.getVisibility() == View.VISIBLE && !keepFocus.contains(v)) return v;
        }
        return null;
    }

    /** 设置页应落到的首个可聚焦目标（即首个可见的可聚焦行）。 */
    View first() {
        View v = firstVisible();
        // Falls back to the first registered row even when that row is not visible, and returns
        // null only for an empty list.
        return v != null ? v : (rows.isEmpty() ? null : rows.get(0));
    }

    /** 设置页应落到的末个可聚焦目标（即末个可见的可聚焦行）。 */
    View last() {
        View v = lastVisible();
        return v != null ? v : (rows.isEmpty() ? null : rows.get(rows.size() - 1));
    }

    private View firstVisible() {
        for (View v : rows) {
            if (v.getVisibility() == View.VISIBLE && !keepFocus.contains(v)) return v;
        }
        return null;
    }

    private View lastVisible() {
        for (int i = rows.size() - 1; i >= 0; i--) {
            View v = rows.get(i);
            if (v.getVisibility() == View.VISIBLE && !keepFocus.contains(v)) return v;
        }
        return null;
    }

    /**
     * Recurses depth-first through ViewGroups. Non-group views have no children, and the row view
     * passed in is never changed here.
     */
    private void disableDescendantFocus(View v) {
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (keepFocus.contains(c)) continue;
            c.setFocusable(false);
            c.setFocusableInTouchMode(false);
            disableDescendantFocus(c);
        }
    }
}

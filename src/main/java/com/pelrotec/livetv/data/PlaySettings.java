/*
 * Pure, stateless helpers for the playback settings panel. Scale presets cycle in a fixed order,
 * and each preset maps both to a resize mode and to a display ratio. A fixed GROUPS table assigns
 * menu items to groups. Group lookup, group sizes, per-position items and summaries are all read
 * from that table. Wrap and clamp helpers keep key-driven group and item indices in range. Every
 * member is static, so no call order is required.
 */
package com.pelrotec.livetv.data;

/**
 * 播放页设置面板的纯数据/纯逻辑层，完全不依赖 Android。
 *
 * <p>面板把右侧设置统一分为 4 组：【播放 / 暂停】【画面比例】【直播源管理】【设置】。
 * 分组 → 其下的具体功能项（MENU_*）一一映射，供在组内循环切换行、ENTER 执行。
 */
public final class PlaySettings {

    private PlaySettings() {
    }

    // ===== 导航键决策结果 =====

    /** 导航键：移动 */
    public static final int NAV_MOVE = 1;
    /** 导航键：退出 */
    public static final int NAV_EXIT = 2;

    // ===== 画面比例选项 =====

    public static final int SCALE_ORIGINAL = 0;
    public static final int SCALE_169 = 1;
    public static final int SCALE_43 = 2;
    public static final int SCALE_FILL = 3;
    public static final int SCALE_CROP = 4;

    public static final int SCALE_MIN = SCALE_ORIGINAL;
    public static final int SCALE_MAX = SCALE_CROP;

    /**
     * Out-of-range input restarts at SCALE_MIN; otherwise the code wraps after SCALE_MAX, e.g. 2 →
     * 3 and 4 → 5 % 5 = 0. This relies on the scale codes being contiguous from 0.
     */
    public static int nextScale(int mode) {
        if (mode < SCALE_MIN || mode > SCALE_MAX) {
            return SCALE_MIN;
        }
        return (mode + 1) % (SCALE_MAX + 1);
    }

    public static String scaleName(int mode) {
        // Unknown codes fall through to the same label as SCALE_ORIGINAL.
        switch (mode) {
            case SCALE_169: return "16:9";
            case SCALE_43: return "4:3";
            case SCALE_FILL: return "填充";
            case SCALE_CROP: return "裁剪";
            case SCALE_ORIGINAL:
            default: return "原始";
        }
    }

    // ===== 分组 / 功能项（顺序即显示与循环顺序） =====

    /** 设置分组数（与 groupItem 的 group 下标一一对应）：播放/暂停 · 画面比例 · 直播源管理 · 设置 */
    public static final int GROUP_COUNT = 4;

    /**
     * Group codes are row indices into both GROUPS and GROUP_NAMES, so their order must match both
     * arrays.
     */
    public static final int GROUP_PLAY = 0;
    public static final int GROUP_SCALE = 1;
    public static final int GROUP_DIAGSRC = 2;
    public static final int GROUP_SET = 3;

    /** 功能项总数 */
    public static final int MENU_COUNT = 8;

    /**
     * Item codes are indices into the names array given to groupSummary, and cycleMenu assumes
     * they run contiguously from 0 to MENU_COUNT-1.
     */
    public static final int MENU_PLAY = 0;
    public static final int MENU_SCALE = 1;
    public static final int MENU_CLOCK = 2;
    public static final int MENU_DIAG = 3;
    public static final int MENU_EGRESS = 4;
    public static final int MENU_SOURCE = 5;
    public static final int MENU_SETTING = 6;
    public static final int MENU_URLS = 7;
    // ===== 播放页 DPAD 映射（仅 PLAY/SCALE 两个可直达） =====

    /** 是否为直达快捷项：仅播放暂停、画面比例。 */
    public static boolean isDirect(int menu) {
        return menu == MENU_PLAY || menu == MENU_SCALE;
    }

    /** 导航键分派：可移动时返回 NAV_MOVE，否则 NAV_EXIT。 */
    public static int dispatchNavKey(boolean move) {
        return move ? NAV_MOVE : NAV_EXIT;
    }

    // ===== 分组 → 功能项 映射 =====

    /** 各分组含的功能项下标（一组多项时按顺序在组内循环高亮）。 */
    private static final int[][] GROUPS = {
            {MENU_PLAY},
            {MENU_SCALE},
            {MENU_DIAG, MENU_URLS},
            {MENU_CLOCK, MENU_EGRESS, MENU_SOURCE, MENU_SETTING},
    };

    /** 各组全名。 */
    private static final String[] GROUP_NAMES = {
            "\u64ad\u653e / \u6682\u505c",
            "\u753b\u9762\u6bd4\u4f8b",
            "\u76f4\u64ad\u6e90\u7ba1\u7406",
            "\u8bbe\u7f6e",
    };

    /** 各组图标；当前均为空串，非法下标返回空串。 */
    public static String groupIcon(int group) {
        switch (group) {
            case GROUP_PLAY: return "";
            case GROUP_SCALE: return "";
            case GROUP_DIAGSRC: return "";
            case GROUP_SET: return "";
            default: return "";
        }
    }

    /** 分组展示名 =「图标 组名」；图标为空时回退组名，非法下标返回空串。 */
    public static String groupLabel(int group) {
        // With a non-empty icon the label is the icon, a space, then the name. An out-of-range
        // group gets the default icon joined to an empty name.
        String icon = groupIcon(group);
        return icon.isEmpty() ? groupName(group) : icon + " " + groupName(group);
    }

    /** 某功能项所属的分组；不归属任何分组返回 -1。 */
    public static int groupOf(int menu) {
        // Groups are scanned in table order and the first match wins, so an item listed in two
        // rows reports the earlier one; e.g. MENU_URLS → 2.
        for (int g = 0; g < GROUP_COUNT; g++) {
            int[] m = GROUPS[g];
            for (int i = 0; i < m.length; i++) {
                if (m[i] == menu) {
                    return g;
                }
            }
        }
        return -1;
    }

    /**
     * 分组摘要：按组内顺序取各功能项的名字（names 以功能项下标索引），去掉首尾空白后以「 · 」连接，
     * 空名跳过；非法分组返回空串。
     */
    public static String groupSummary(int group, String[] names) {
        if (group < 0 || group >= GROUP_COUNT) {
            return "";
        }
        int[] m = GROUPS[group];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.length; i++) {
            int menu = m[i];
            // A null names array, an array too short for this item, or a null entry counts as
            // blank and is skipped rather than failing.
            String name = names != null && menu >= 0 && menu < names.length ? names[menu] : null;
            if (name != null && !name.trim().isEmpty()) {
                // The separator goes only between kept names, so for names "a" and "  " the
                // summary is just "a".
                if (sb.length() > 0) {
                    sb.append(" \u00b7 ");
                }
                sb.append(name.trim());
            }
        }
        return sb.toString();
    }

    /** 分组全名；非法下标返回空串。 */
    public static String groupName(int group) {
        // Bounds are checked against GROUPS while the lookup indexes GROUP_NAMES; both arrays have
        // four rows.
        return group >= 0 && group < GROUPS.length ? GROUP_NAMES[group] : "";
    }

    /** 功能项所属分组下标；不归属任何分组时返回 0。 */
    public static int groupIndexOfMenu(int menu) {
        // Items in no group map to group 0, so callers always get a usable index.
        int g = groupOf(menu);
        return g < 0 ? 0 : g;
    }

    /** 按 step 在功能键分组之间循环（+1 下一组 / -1 上一组，首尾相接）。 */
    public static int cycleGroup(int current, int step) {
        int n = GROUP_COUNT;
        // Adding n after the first modulo turns Java's negative remainder positive, e.g. current
        // 0, step -1 → (-1 % 4 + 4) % 4 = 3.
        return ((current + step) % n + n) % n;
    }

    // ===== 功能项显示名 =====

    /** 按 step 在功能项间循环（+1 下一项 / -1 上一项；首尾相接）。 */
    public static int cycleMenu(int current, int step) {
        int n = MENU_COUNT;
        // This wraps across all MENU_COUNT items regardless of grouping, e.g. 7 + 1 → 0 and 0 - 1
        // → 7.
        return ((current + step) % n + n) % n;
    }

    /** 直播源管理项副文案：无启用源时「未启用」，有则「已启用 X 个」。 */
    public static String sourcesSuffix(boolean custom, int total) {
        // The custom flag counts as one extra source and a negative total counts as zero, e.g.
        // custom true with total 2 gives 3.
        int n = (custom ? 1 : 0) + Math.max(0, total);
        return n > 0 ? ("\u5df2\u542f\u7528 " + n + " \u4e2a") : "\u672a\u542f\u7528";
    }

    /** 时间显示项名：带开/关。 */
    public static String clockName(boolean on) {
        return "\u65f6\u95f4\u663e\u793a \u00b7 " + (on ? "\u5f00" : "\u5173");
    }

    /** 出口 IP 项名：带开/关。 */
    public static String egressName(boolean on) {
        return "\u51fa\u53e3 IP \u00b7 " + (on ? "\u5f00" : "\u5173");
    }

    /** 设置项名：有改动时尾缀 *。 */
    public static String settingName(boolean dirty) {
        return "\u8bbe\u7f6e \u00b7 \u64ad\u653e\u53c2\u6570" + (dirty ? "*" : "");
    }

    // ===== 分组功能项映射（给定分组 + 组内下标 → 功能项下标；越界/组空返回 -1） =====

    /** 某分组含几个功能项；非法下标返回 0。 */
    public static int groupSize(int group) {
        return group >= 0 && group < GROUP_COUNT ? GROUPS[group].length : 0;
    }

    /** 某分组的第 k 个功能项下标；组空或越界返回 -1。 */
    public static int groupItem(int group, int k) {
        if (group < 0 || group >= GROUP_COUNT) {
            return -1;
        }
        int[] m = GROUPS[group];
        // k is a position inside the group, e.g. groupItem(GROUP_SET, 2) → MENU_SOURCE. An
        // out-of-range k returns -1, which matches no item code.
        return (k >= 0 && k < m.length) ? m[k] : -1;
    }

    // ===== 渲染/循环用的纯决策工具 =====

    /** 把分组下标钳到合法范围 [0, GROUP_COUNT)。 */
    public static int clampGroup(int group) {
        // Unlike cycleGroup this clamps rather than wraps: -3 → 0 and 9 → 3.
        if (group < 0) {
            return 0;
        }
        if (group >= GROUP_COUNT) {
            return GROUP_COUNT - 1;
        }
        return group;
    }

    /** 某分组是否显示摘要：除「设置」组外都显示。 */
    public static boolean pillShowsSummary(int groupIdx) {
        return groupIdx != GROUP_SET;
    }

    // ===== 画面比例预设 → resizeMode 映射 =====

    /** FIT：等比适配。 */
    public static final int RESIZE_FIT = 0;

    /** FILL：拉伸填满。 */
    public static final int RESIZE_FILL = 1;

    /** ZOOM：铺满裁剪。 */
    public static final int RESIZE_ZOOM = 4;

    /** 预设 → resizeMode。SCALE_FILL→FILL；SCALE_CROP→ZOOM；其余 FIT。 */
    public static int resizeMode(int presetScale) {
        // 16:9, 4:3 and original all use FIT; their shape comes from scaleRatio instead.
        switch (presetScale) {
            case SCALE_FILL:
                return RESIZE_FILL;
            case SCALE_CROP:
                return RESIZE_ZOOM;
            default:
                return RESIZE_FIT;
        }
    }

    /**
     * 预设 → 显示比例：16:9/4:3 返回固定比例；填充返回 0（交给 resizeMode）；
     * 原始/裁剪返回传入的比例（非正数时为 0）。
     */
    public static float scaleRatio(int presetScale, float videoRatio) {
        // 0 means no fixed ratio. For original and crop the video's own ratio passes through: 1.5
        // stays 1.5, while -1 or NaN becomes 0 because the comparison is false.
        switch (presetScale) {
            case SCALE_169:
                return 16f / 9f;
            case SCALE_43:
                return 4f / 3f;
            case SCALE_FILL:
                return 0f;
            default:
                return videoRatio > 0f ? videoRatio : 0f;
        }
    }
}

/*
 * Describes each tunable player setting as a Spec (key, label, unit, kind, inclusive range, hint)
 * held in a fixed, ordered table, and routes reads and writes for each one to PlayerConfig's
 * static getters and setters. A settings screen gets its rows from all() or at() and renders them
 * with valueText, rowValue and rangeText. Integer input is checked and clamped by parse before it
 * is passed to apply, booleans flip through toggle, and text goes straight to apply. Every reader
 * and writer compares Spec references, so only the constants declared here map to stored values.
 * isDefault compares each value with the defaults that resetAll restores.
 */
package com.pelrotec.livetv.data;

import java.util.ArrayList;
import java.util.List;

/**
 * PlayerParams —— 播放内核参数的清单与读写门面。
 *
 * 设计:
 *  - 这里只是"表 = 文字 + 范围 + 说明",真正的状态和持久化仍归 PlayerConfig。
 *    所有取值走 PlayerConfig 的静态读取方法(LIVE_* / UA / DEBUG 等)。
 *  - 参数分整数、布尔、文本三类,表格用数组装。
 */
public final class PlayerParams {

    // 参数类型
    public static final int TYPE_INT = 0;
    public static final int TYPE_BOOL = 1;
    public static final int TYPE_TEXT = 2;

    /** 单项参数的描述。 */
    public static final class Spec {
        public final String id;         // 内部键,不展示给用户
        public final String label;      // 展示的名字
        public final String unit;       // ms / 空串(布尔/文本)
        /**
         * Expected to be one of TYPE_INT, TYPE_BOOL or TYPE_TEXT; valueText formats any other
         * value as an integer through intOf.
         */
        public final int type;         // TYPE_INT / TYPE_BOOL / TYPE_TEXT
        public final int min;           // 整型下界(含);布尔忽略
        public final int max;           // 整型上界(含);布尔忽略
        /** 给用户看的说明(读"是什么"和"怎么调")。 */
        public final String hint;

        /**
         * Package-private, so Specs can only be created inside this package. The readers and
         * writers below recognise only the constant instances, by reference.
         */
        Spec(String id, String label, String unit, int type,
                int min, int max, String hint) {
            this.id = id;
            this.label = label;
            this.unit = unit;
            this.type = type;
            this.min = min;
            this.max = max;
            this.hint = hint;
        }

        public boolean isInt() { return type == TYPE_INT; }
        public boolean isBool() { return type == TYPE_BOOL; }
    }

    /** 一次输入校验结果(给 UI 决定是否回写 + 提示)。 */
    public static final class Parsed {
        public final boolean ok;        // 输入可被当作合法的整数
        /** 本次输入被钳制过(落在 [min, max] 之外)—— 值已钳制,但要提示用户。 */
        public final boolean clamped;
        public final int value;         // 钳制后的值
        /** 给用户的简短中文说明,合法且未钳制时为空。 */
        public final String message;

        /**
         * Built only by parse. Whenever ok is false, value is 0 and message gives the reason for
         * the rejection.
         */
        Parsed(boolean ok, boolean clamped, int value, String message) {
            this.ok = ok;
            this.clamped = clamped;
            this.value = value;
            this.message = message;
        }
    }

    private PlayerParams() {}

    // ────────────────────────────────────────────
    //  参数条目
    // ────────────────────────────────────────────

    /** User-Agent(文本,可改)。 */
    public static final Spec P_UA = new Spec("ua", "User-Agent", "", TYPE_TEXT, 0, 0,
            "很多直播源校验这个值，不对就拒绝播放。默认 okHttp/Mod-1.5.0.0");

    /** 缓冲相关的 4 项:min/max/playback/rebuffer。 */
    public static final Spec P_MIN_BUFFER = new Spec("min_buffer", "最小缓冲", "ms", TYPE_INT,
            PlayerConfig.MIN_MIN_BUFFER, PlayerConfig.MIN_MIN_BUFFER_MAX, "抗抖动余量。调大更稳、换台稍慢");
    /**
     * parse checks only this entry's own [min, max], with bounds taken from PlayerConfig
     * constants. The rule in the hint that it must be at least the minimum buffer is not enforced
     * in this class.
     */
    public static final Spec P_MAX_BUFFER = new Spec("max_buffer", "最大缓冲", "ms", TYPE_INT,
            PlayerConfig.MIN_MAX_BUFFER, PlayerConfig.MIN_MAX_BUFFER_MAX, "缓冲上限，必须 ≥ 最小缓冲");
    public static final Spec P_PLAYBACK = new Spec("buffer_for_playback", "起播判定", "ms", TYPE_INT,
            PlayerConfig.PLAYBACK_MIN, PlayerConfig.PLAYBACK_MAX, "首次出画阈值。调小 → 换台更快出画面");
    public static final Spec P_REBUFFER = new Spec("buffer_after_rebuffer", "重缓冲判定", "ms", TYPE_INT,
            PlayerConfig.REBUFFER_MIN, PlayerConfig.REBUFFER_MAX, "卡顿后重新出画阈值，自动不超过最小缓冲");

    /** 直播点纠偏项。 */
    public static final Spec P_EDGE_OFFSET = new Spec("edge_offset", "直播点偏移", "ms", TYPE_INT,
            PlayerConfig.EDGE_OFFSET_MIN, PlayerConfig.EDGE_OFFSET_MAX, "期望落后直播点的距离。调小更实时、调大更稳（仅在开启漂移纠正时生效）");
    public static final Spec P_MAX_DRIFT = new Spec("max_drift", "最大漂移", "ms", TYPE_INT,
            PlayerConfig.MAX_DRIFT_MIN, PlayerConfig.MAX_DRIFT_MAX, "落后超过此值才做一次纠正（仅在开启漂移纠正时生效）");

    /** 漂移纠正开关、卡顿提示、调试日志。 */
    public static final Spec P_ALLOW_DRIFT_SEEK = new Spec("allow_drift_seek", "漂移纠正", "", TYPE_BOOL,
            0, 0, "默认关。开启会主动 seek 追直播点，可能造成画面一顿一顿");
    public static final Spec P_STALL = new Spec("stall_timeout", "卡顿提示", "ms", TYPE_INT,
            PlayerConfig.STALL_MIN, PlayerConfig.STALL_MAX, "长时间无进展的提示阈值，不影响播放控制");
    public static final Spec P_DEBUG = new Spec("debug", "调试日志", "", TYPE_BOOL,
            0, 0, "打开 ExoPlayer 日志，排查源问题用");

    // ────────────────────────────────────────────
    //  表(顺位即行下标)
    // ────────────────────────────────────────────

    /** 全部参数条目数。 */
    public static final int COUNT = 10;

    /**
     * Array order is the row order used by at() and all(). COUNT is a separate literal that has to
     * be kept equal to this array's length when entries are added or removed.
     */
    private static final Spec[] TABLE = {
            /* 0 */ P_UA,
            /* 1 */ P_MIN_BUFFER,
            /* 2 */ P_MAX_BUFFER,
            /* 3 */ P_PLAYBACK,
            /* 4 */ P_REBUFFER,
            /* 5 */ P_EDGE_OFFSET,
            /* 6 */ P_MAX_DRIFT,
            /* 7 */ P_ALLOW_DRIFT_SEEK,
            /* 8 */ P_STALL,
            /* 9 */ P_DEBUG,
    };

    /** 全部条目(顺位即行下标),返回新的列表。 */
    public static List<Spec> all() {
        // Builds a fresh list on every call, so callers can reorder or remove entries without
        // touching TABLE.
        List<Spec> out = new ArrayList<>(TABLE.length);
        for (Spec s : TABLE) out.add(s);
        return out;
    }

    /** 按行下标取参数条目,越界返回 null(UI 兜底)。 */
    public static Spec at(int index) {
        // With the current ten entries, at(-1) and at(10) both return null instead of throwing.
        if (index < 0 || index >= TABLE.length) return null;
        return TABLE[index];
    }

    /** 按 id 取条目。 */
    public static Spec byId(String id) {
        if (id == null) return null;
        for (Spec s : TABLE) {
            // Linear scan. All ten ids in the table are distinct, so the first match is the only
            // one.
            if (s.id.equals(id)) return s;
        }
        return null;
    }

    // ────────────────────────────────────────────
    //  读(PlayerConfig → 字符串/数字/布尔)
    // ────────────────────────────────────────────

    /** 格式化的当前值字符串(整数为数字,布尔为"开"|"关",文本原样)。 */
    public static String valueText(Spec s) {
        if (s == null) return "";
        // A type value other than BOOL or TEXT, not only TYPE_INT, falls through to integer
        // formatting.
        switch (s.type) {
            case TYPE_BOOL: return boolOf(s) ? "开" : "关";
            case TYPE_TEXT: return textOf(s);
            case TYPE_INT:
            default: return String.valueOf(intOf(s));
        }
    }

    /** 列表里展示的单行值 + 单位("8000 ms" / "开" / "okHttp/Mod-1.5.0.0")。 */
    public static String rowValue(Spec s) {
        if (s == null) return "";
        String v = valueText(s);
        // Only integer rows get a unit suffix, e.g. 8000 with unit ms becomes "8000 ms". Boolean
        // and text rows return the bare value.
        if (!s.isInt()) return v;
        String u = s.unit;
        return u == null || u.isEmpty() ? v : v + " " + u;
    }

    /** 当前 int 值。非 int 类型返回 0。 */
    public static int intOf(Spec s) {
        if (s == null) return 0;
        // Dispatch is by reference identity, so a different Spec object with the same id falls
        // through to 0.
        if (s == P_MIN_BUFFER) return PlayerConfig.LIVE_MIN_BUFFER();
        if (s == P_MAX_BUFFER) return PlayerConfig.LIVE_MAX_BUFFER();
        if (s == P_PLAYBACK) return PlayerConfig.LIVE_BUFFER_FOR_PLAYBACK();
        if (s == P_REBUFFER) return PlayerConfig.LIVE_BUFFER_AFTER_REBUFFER();
        if (s == P_EDGE_OFFSET) return PlayerConfig.LIVE_EDGE_OFFSET();
        if (s == P_MAX_DRIFT) return PlayerConfig.LIVE_MAX_DRIFT();
        if (s == P_STALL) return PlayerConfig.LIVE_STALL_TIMEOUT();
        return 0;
    }

    /** 当前 bool 值。非 bool 类型返回 false。 */
    public static boolean boolOf(Spec s) {
        // A null spec fails both identity checks and yields false, so no separate null guard is
        // needed.
        if (s == P_ALLOW_DRIFT_SEEK) return PlayerConfig.ALLOW_DRIFT_SEEK();
        if (s == P_DEBUG) return PlayerConfig.DEBUG();
        return false;
    }

    /** 当前文本值。非 text 类型返回空串。 */
    public static String textOf(Spec s) {
        if (s == P_UA) return PlayerConfig.UA();
        return "";
    }

    // ────────────────────────────────────────────
    //  写(用户输入 → PlayerConfig)
    // ────────────────────────────────────────────

    /** 写 int 值(原样交给 PlayerConfig,不在这里钳位)。null / 非 int → 无操作。 */
    public static void apply(Spec s, int value) {
        if (s == null) return;
        // The value goes to PlayerConfig without checking s.min or s.max here; call parse first to
        // get the clamped value. A boolean or text spec matches no branch, and nothing is written.
        if (s == P_MIN_BUFFER) PlayerConfig.setLiveMinBuffer(value);
        else if (s == P_MAX_BUFFER) PlayerConfig.setLiveMaxBuffer(value);
        else if (s == P_PLAYBACK) PlayerConfig.setLiveBufferForPlayback(value);
        else if (s == P_REBUFFER) PlayerConfig.setLiveBufferAfterRebuffer(value);
        else if (s == P_EDGE_OFFSET) PlayerConfig.setLiveEdgeOffset(value);
        else if (s == P_MAX_DRIFT) PlayerConfig.setLiveMaxDrift(value);
        else if (s == P_STALL) PlayerConfig.setLiveStallTimeout(value);
    }

    /** 写 bool 值。null / 非 bool → 无操作。 */
    public static void apply(Spec s, boolean value) {
        if (s == null) return;
        if (s == P_ALLOW_DRIFT_SEEK) PlayerConfig.setAllowDriftSeek(value);
        else if (s == P_DEBUG) PlayerConfig.setDebug(value);
    }

    /** 写 text 值。null / 非 text → 无操作。 */
    public static void apply(Spec s, String value) {
        if (s == null) return;
        // P_UA is the only text entry. The string is passed on exactly as received, with no
        // trimming or null handling in this method.
        if (s == P_UA) PlayerConfig.setUa(value);
    }

    // ────────────────────────────────────────────
    //  输入校验(给 UI 决定是否回写 + 给弹窗写提示文案)
    // ────────────────────────────────────────────

    /** 尝试把用户键入的字符串解析为整数。
     *  - raw 去首尾空格后为空 → 无效
     *  - 不是整数 → 无效
     *  - 不在 [min, max] → 仍有效,但 clamped 设 true,value 是钳制值,message 含"已调整为 X"
     *    其它情况 → 合法,value = 输入值,message 空
     */
    public static Parsed parse(Spec s, String raw) {
        // Boolean and text specs carry min and max of 0, so they are rejected before any number is
        // read.
        if (s == null || !s.isInt()) return new Parsed(false, false, 0, "参数类型不符");
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) return new Parsed(false, false, 0, "不能为空");
        int value;
        try {
            // Any parse failure ends in the "请输入数字" result. This includes overflow such as
            // "99999999999" and a decimal such as "1.5".
            value = Integer.parseInt(text);
        } catch (Throwable ignored) {
            return new Parsed(false, false, 0, "请输入数字");
        }
        // Out-of-range input still returns ok=true so the UI can write back the bound. For
        // example, with a range of [1000, 60000], " 70000 " trims to 70000, which exceeds max, and
        // the result is value 60000, clamped true and message "高于上限，已调整为 60000 ms".
        if (value < s.min) {
            int cap = s.min;
            return new Parsed(true, true, cap, "低于下限，已调整为 " + cap + unitOf(s));
        }
        if (value > s.max) {
            int cap = s.max;
            return new Parsed(true, true, cap, "高于上限，已调整为 " + cap + unitOf(s));
        }
        return new Parsed(true, false, value, "");
    }

    /** 带前导空格的单位串(无单位返回空串)。 */
    public static String unitOf(Spec s) {
        if (s == null) return "";
        String u = s.unit;
        if (u == null || u.isEmpty()) return "";
        return " " + u;
    }

    /** 展示给用户的范围("1000 ~ 60000 ms")。 */
    public static String rangeText(Spec s) {
        if (s == null || !s.isInt()) return "";
        return s.min + " ~ " + s.max + unitOf(s);
    }

    // ────────────────────────────────────────────
    //  操作(toggle / reset)
    // ────────────────────────────────────────────

    /** 翻转布尔项并返回新值;非布尔项无操作,返回 false。null → false。 */
    public static boolean toggle(Spec s) {
        if (s == null || !s.isBool()) return false;
        // Reads the current value from PlayerConfig, writes its inverse through apply, and returns
        // the value it wrote rather than reading it back.
        boolean next = !boolOf(s);
        apply(s, next);
        return next;
    }

    /** 重置全部参数到内置默认(调 PlayerConfig.reset())。 */
    public static void resetAll() {
        PlayerConfig.reset();
    }

    /** 当前字段值是否与内置默认相等。 */
    public static boolean isDefault(Spec s) {
        // Null and unknown specs count as default. The defaults are the ones PlayerConfig.reset()
        // restores, so rows show as unchanged right after a reset.
        if (s == null) return true;
        // Both of the switch entries further down treat off as their default, so for them the
        // check is just the negation of the current value.
        if (s == P_UA) return PlayerConfig.DEFAULT_UA.equals(PlayerConfig.UA());
        if (s == P_MIN_BUFFER) return intOf(s) == PlayerConfig.DEFAULT_LIVE_MIN_BUFFER;
        if (s == P_MAX_BUFFER) return intOf(s) == PlayerConfig.DEFAULT_LIVE_MAX_BUFFER;
        if (s == P_PLAYBACK) return intOf(s) == PlayerConfig.DEFAULT_LIVE_BUFFER_FOR_PLAYBACK;
        if (s == P_REBUFFER) return intOf(s) == PlayerConfig.DEFAULT_LIVE_BUFFER_AFTER_REBUFFER;
        if (s == P_EDGE_OFFSET) return intOf(s) == PlayerConfig.DEFAULT_LIVE_EDGE_OFFSET;
        if (s == P_MAX_DRIFT) return intOf(s) == PlayerConfig.DEFAULT_LIVE_MAX_DRIFT;
        if (s == P_STALL) return intOf(s) == PlayerConfig.DEFAULT_LIVE_STALL_TIMEOUT;
        if (s == P_ALLOW_DRIFT_SEEK) return !boolOf(s); // 默认为关
        if (s == P_DEBUG) return !boolOf(s); // 默认为关
        return true;
    }
}

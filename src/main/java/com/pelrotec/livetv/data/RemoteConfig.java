/*
 * Turns remote manifest text into a Plan of validated string values. parse strips a BOM and hands
 * the text to parseFlatObject, which first runs stripComments. It then copies only known keys
 * through putText, putInt or putBool; each applies its own length or range check and drops the key
 * when the check fails. extra_sources goes through splitList and addUrl instead. Every Plan value
 * is a string: integers are re-rendered in decimal, booleans as "1"/"0", and URL lists joined with
 * newlines. Input that is not a flat object, or that yields no valid key and a zero version,
 * produces null.
 */
package com.pelrotec.livetv.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 远程可下发设置。
 *
 * <p>承载"调参类"开关的<b>值</b>：播放缓冲参数、漂移追赶、卡顿重建、调试与水印开关、UA/列表/缩放等。
 * 只读已知键、按键校验生效、畸形值丢弃。</p>
 *
 * <h3>为何手写 JSON 解析</h3>
 * 值全是标量（number/bool/string），平面对象；本类自带极小平面解析器（仅顶层 {@code {k:v}}）。</p>
 *
 * <h3>容错口径</h3>
 * <ul>
 *   <li>未识别 key → 忽略</li>
 *   <li>非法值（越界 / 类型不符）→ 丢弃该键</li>
 *   <li>根非对象 / 解析失败 → 返回 {@code null}</li>
 * </ul>
 *
 * <h3>远程清单 JSON 形状（仅顶层平面键）</h3>
 * <pre>
 * {
 *   "version": 20160,
 *   "ua": "okhttp/4.12.0",
 *   "list_url": "https://…/m.txt",
 *   "apk_version": 408, "apk_url": "https://…/nbtv.apk", "apk_name": "NBTV", "apk_note": "一键升级",
 *   "min_buffer": 10000, "max_buffer": 30000, "buffer_for_playback": 100, "buffer_after_rebuffer": 1500,
 *   "edge_offset": 12000, "max_drift": 0, "allow_drift_seek": false,
 *   "debug": false, "show_clock": true, "show_egress": false, "scale_mode": 0
 * }
 * </pre>
 * 全部字段可选；缺省即不改该项。</p>
 */
public final class RemoteConfig {

    /*——— 远程键 ———*/

    /** UA 模板。 */
    public static final String K_UA = "ua";
    /** 垫片载荷 / 频道 m3u URL。 */
    public static final String K_LIST_URL = "list_url";
    /** 清单版本号。 */
    public static final String K_VERSION = "version";
    /** 一键升级下载 URL。 */
    public static final String K_APK_URL = "apk_url";
    /** 一键升级下载文件名。 */
    public static final String K_APK_NAME = "apk_name";
    /** 远程 APK 版本号。 */
    public static final String K_APK_VERSION = "apk_version";
    /** 更新说明。 */
    public static final String K_APK_NOTE = "apk_note";
    /** 调试兜底：最小缓冲 ms。 */
    public static final String K_MIN_BUFFER = "min_buffer";
    /** 调试兜底：最大缓冲 ms。 */
    public static final String K_MAX_BUFFER = "max_buffer";
    /** 调试兜底：起播缓冲 ms。 */
    public static final String K_PLAYBACK = "buffer_for_playback";
    /** 调试兜底：重缓冲后缓冲 ms。 */
    public static final String K_REBUFFER = "buffer_after_rebuffer";
    /** 漂移追赶：度量起点 ms。 */
    public static final String K_EDGE_OFFSET = "edge_offset";
    /** 漂移追赶：超阈重建阈值 ms。 */
    public static final String K_MAX_DRIFT = "max_drift";
    /** 卡死自愈：无渲染超时 ms 重建。 */
    public static final String K_STALL = "stall_timeout";
    /** 漂移追赶 seek 开关。 */
    public static final String K_ALLOW_DRIFT_SEEK = "allow_drift_seek";
    /** 调试开关。 */
    public static final String K_DEBUG = "debug";
    /** 水印：时钟开关。 */
    public static final String K_SHOW_CLOCK = "show_clock";
    /** 水印：出口诊断开关。 */
    public static final String K_SHOW_EGRESS = "show_egress";
    /** 显示：画面缩放模式（0..4）。 */
    public static final String K_SCALE_MODE = "scale_mode";
    /** 额外 m3u 源 URL 列表（字符串数组 / 多行串）。 */
    public static final String K_EXTRA_SOURCES = "extra_sources";

    private RemoteConfig() {}

    /** 解析所得应用计划。键→字符串值（按 key 类型口径已校验、丢弃非法）。 */
    public static final class Plan {

        /** 版本（顶层 {@code version} 整型，缺省 0）。 */
        public int version;
        /** 已校验的键值（值统一转进 String，使用方按 key 类型解析）。 */
        public final Map<String, String> values = new LinkedHashMap<>();

        public boolean isEmpty() {
            return values.isEmpty();
        }

        public int size() {
            return values.size();
        }

        public String get(String key) {
            return values.get(key);
        }

        public boolean has(String key) {
            return values.containsKey(key);
        }

        @Override
        public String toString() {
            // Keys appear in insertion order, which follows the order of the put calls in parse,
            // e.g. RemoteConfig.Plan{v=3, ua=x, debug=1}.
            StringBuilder sb = new StringBuilder("RemoteConfig.Plan{v=").append(version);
            for (Map.Entry<String, String> e : values.entrySet()) {
                sb.append(", ").append(e.getKey()).append('=').append(e.getValue());
            }
            return sb.append('}').toString();
        }
    }

    /**
     * 解析远程清单。根须为平面 JSON 对象；任一致命解析问题 → {@code null}。
     * 未识别 key / 非法值 → 丢弃该键、其余照常。
     */
    public static Plan parse(String content) {
        if (content == null) return null;
        String trimmed = content.trim();
        // 容忍 UTF-8 BOM
        if (!trimmed.isEmpty() && trimmed.charAt(0) == '\ufeff') {
            trimmed = trimmed.substring(1).trim();
        }
        // Arrays and bare values are rejected here before any scanning.
        if (trimmed.isEmpty() || trimmed.charAt(0) != '{') return null;
        Map<String, String> raw = parseFlatObject(trimmed);
        // An empty object "{}" is treated the same as a parse failure.
        if (raw == null || raw.isEmpty()) return null;

        Plan plan = new Plan();
        String vRaw = raw.get(K_VERSION);
        // Read through num, so both 12 and "12" give 12; a non-numeric value leaves version at 0.
        if (vRaw != null) plan.version = (int) num(vRaw, 0);

        // text（字符串）
        putText(plan, raw, K_UA, 1, 512);
        putText(plan, raw, K_LIST_URL, 8, 2048);
        // Bounds are inclusive: apk_version 408 is kept as "408", while 0 is dropped.
        putInt(plan, raw, K_APK_VERSION, 1, 2_000_000_000L);
        putText(plan, raw, K_APK_URL, 8, 2048);
        putText(plan, raw, K_APK_NAME, 1, 32);
        putText(plan, raw, K_APK_NOTE, 1, 200);
        // 调试兜底（毫秒）
        putInt(plan, raw, K_MIN_BUFFER, 100, 600_000);
        putInt(plan, raw, K_MAX_BUFFER, 100, 600_000);
        putInt(plan, raw, K_PLAYBACK, 10, 60_000);
        putInt(plan, raw, K_REBUFFER, 10, 600_000);
        // 漂移 / 卡死（毫秒）
        putInt(plan, raw, K_EDGE_OFFSET, 0, 600_000);
        putInt(plan, raw, K_MAX_DRIFT, 0, 600_000);
        putInt(plan, raw, K_STALL, 100, 600_000);
        // bool 开关（归一 "1"/"0"）
        putBool(plan, raw, K_ALLOW_DRIFT_SEEK);
        putBool(plan, raw, K_DEBUG);
        putBool(plan, raw, K_SHOW_CLOCK);
        putBool(plan, raw, K_SHOW_EGRESS);
        // scale_mode：0..4
        putInt(plan, raw, K_SCALE_MODE, PlaySettings.SCALE_MIN, PlaySettings.SCALE_MAX);
        // extra_sources：数组 / 多行串 → 经 splitList 校验成 http(s) URL，再以换行归一存回
        String extraRaw = raw.get(K_EXTRA_SOURCES);
        if (extraRaw != null) {
            // The raw value may be array source text including brackets or a plain delimited
            // string; splitList accepts both.
            List<String> urls = splitList(extraRaw);
            if (!urls.isEmpty()) {
                StringBuilder nb = new StringBuilder();
                for (String u : urls) {
                    if (nb.length() > 0) nb.append('\n');
                    nb.append(u);
                }
                plan.values.put(K_EXTRA_SOURCES, nb.toString());
            }
        }

        // 无任何有效键且无版本号 → null；仅有版本号的清单照常返回
        if (plan.isEmpty() && plan.version == 0) return null;
        return plan;
    }

    /** 字符串型键：非空、长度在 [min,max]；通过则存原文（剥套引号）。 */
    private static void putText(Plan p, Map<String, String> raw, String key, int min, int max) {
        String v = raw.get(key);
        if (v == null) return;
        // Trimming happens before quote stripping, so spaces inside the quotes are kept and
        // counted: "\" a \"" is stored as " a " with length 3.
        v = v.trim();
        if (v.isEmpty()) return;
        v = stripQuotes(v);
        if (v.length() < min || v.length() > max) return;
        p.values.put(key, v);
    }

    /** 整型键：须可解析为 long 且落在 [min,max]；否则丢弃。 */
    private static void putInt(Plan p, Map<String, String> raw, String key, long min, long max) {
        String v = raw.get(key);
        if (v == null) return;
        // Quoted numbers are accepted, and the value is re-rendered: "+1500" or "\"1500\"" become
        // "1500"; 1500.0 fails parseLong and the key is dropped.
        v = stripQuotes(v.trim());
        if (v.isEmpty()) return;
        long n;
        try {
            n = Long.parseLong(v);
        } catch (NumberFormatException e) {
            return;
        }
        if (n < min || n > max) return;
        p.values.put(key, String.valueOf(n));
    }

    /** bool 型键：按 {@link #toBool} 归一为 "1"/"0"；非法丢弃。 */
    private static void putBool(Plan p, Map<String, String> raw, String key) {
        String v = raw.get(key);
        if (v == null) return;
        v = stripQuotes(v.trim());
        // Case is ignored, so "ON" is stored as "1", while "maybe" yields null and the key is
        // dropped.
        Boolean b = toBool(v);
        if (b == null) return;
        p.values.put(key, b ? "1" : "0");
    }

    /** 宽松布尔：true/1/yes/on/开 → true；false/0/no/off/关 → false；其它 → null。 */
    public static Boolean toBool(String s) {
        if (s == null) return null;
        String t = s.trim().toLowerCase();
        if (t.isEmpty()) return null;
        if (t.equals("true") || t.equals("1") || t.equals("yes") || t.equals("on") || t.equals("开")) return Boolean.TRUE;
        if (t.equals("false") || t.equals("0") || t.equals("no") || t.equals("off") || t.equals("关")) return Boolean.FALSE;
        return null;
    }

    private static long num(String s, long dflt) {
        try {
            // Catching Exception broadly also turns a null argument into dflt.
            return Long.parseLong(stripQuotes(s.trim()));
        } catch (Exception e) {
            return dflt;
        }
    }

    private static String stripQuotes(String s) {
        // Only a matching pair of straight double quotes is removed; single or smart quotes stay,
        // and a lone quote character is returned unchanged.
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    // ====== 极小平面 JSON 解析器（仅顶层 {"k":value,...}）======

    /**
     * 解析顶层平面对象：返回 全部 key→原始值串（number/bool 取其源文本、string 去引号并反转义、
     * 数组/对象取含括号的源文本）。任一解析问题返回 {@code null}。
     *
     * <p>先剥 {@code //} 行注释与 {@code /*} 块注释（JSONC）；逗号可缺省或重复；
     * 引号可为直双引号、单引号或中文智能引号。</p>
     */
    static Map<String, String> parseFlatObject(String body) {
        // LinkedHashMap keeps source order; a repeated key overwrites the value but keeps its
        // first position.
        Map<String, String> out = new LinkedHashMap<>();
        // 先剥注释
        body = stripComments(body);
        int len = body.length();
        int i = 0;
        // 跳空白
        while (i < len && Character.isWhitespace(body.charAt(i))) i++;
        // Only the first non-space character is checked; anything after the matching closing brace
        // is never read, because the loop returns there.
        if (i >= len || body.charAt(i) != '{') return null;
        i++; // 进入对象体

        while (i < len) {
            // 跳空白/逗号（逗号仅是分隔，允许缺省 / 重复）
            while (i < len && (Character.isWhitespace(body.charAt(i)) || body.charAt(i) == ',')) i++;
            // Leaving here leads to the null return at the end of the method.
            if (i >= len) break; // 缺 '}'：按未闭合处理
            if (body.charAt(i) == '}') return out;
            // 期望 "key"（直引号或中文智能引号）
            if (body.charAt(i) != '"' && body.charAt(i) != '\'' && body.charAt(i) != '“') return null;
            char keyQ = body.charAt(i);
            // A smart opening quote pairs with the smart closing quote; straight quotes close with
            // themselves.
            char keyClose = keyQ == '“' ? '”' : keyQ;
            i++;
            int ks = i;
            while (i < len && body.charAt(i) != keyClose) i++;
            if (i >= len) return null;
            String key = body.substring(ks, i).trim();
            i++; // 跳 key 闭引号
            // 冒号
            while (i < len && Character.isWhitespace(body.charAt(i))) i++;
            if (i >= len || body.charAt(i) != ':') return null;
            i++;
            while (i < len && Character.isWhitespace(body.charAt(i))) i++;
            if (i >= len) return null;

            // 值：字符串（直引号/中文智能引号）/ 数组或对象 / 裸值
            String val;
            char c = body.charAt(i);
            if (c == '"' || c == '\'' || c == '“') {
                char close = c == '“' ? '”' : c;
                i++;
                // 找闭引号（处理转义）
                StringBuilder sb = new StringBuilder();
                while (i < len) {
                    char ch = body.charAt(i);
                    if (ch == '\\' && body.startsWith("u", i + 1) && i + 5 < len) {
                        // JSON's four-hex-digit escape of one UTF-16 unit
                        try {
                            sb.append((char) Integer.parseInt(body.substring(i + 2, i + 6), 16));
                            i += 6;
                            continue;
                        } catch (NumberFormatException notHex) {
                            // not an escape: taken as the letter below
                        }
                    }
                    if (ch == '\\' && i + 1 < len) {
                        // Other escapes go through unescape; an unknown one keeps its letter, so
                        // "\q" becomes 'q'.
                        sb.append(unescape(body.charAt(i + 1)));
                        i += 2;
                        continue;
                    }
                    if (ch == close) break;
                    sb.append(ch);
                    i++;
                }
                // A string value without a closing quote makes the whole object invalid.
                if (i >= len) return null;
                i++; // 跳闭引号
                val = sb.toString();
            } else if (c == '{' || c == '[') {
                // 嵌套结构：按括号深度整体截取（跳过其中的字符串）
                char open = c, closeCh = (c == '{') ? '}' : ']';
                // depth starts at 0, and the opening bracket itself raises it to 1; only the same
                // bracket kind is counted, e.g. [1,[2]] goes 1, 2, 1, 0.
                int depth = 0;
                int vs = i;
                while (i < len) {
                    char ch = body.charAt(i);
                    if (ch == '"' || ch == '\'' || ch == '“') {
                        char ccl = ch == '“' ? '”' : ch;
                        i++;
                        while (i < len && body.charAt(i) != ccl) {
                            // A backslash skips the following character, so an escaped quote does
                            // not end the skipped string.
                            if (body.charAt(i) == '\\') i++;
                            i++;
                        }
                        if (i < len) i++;
                        continue;
                    }
                    if (ch == open) depth++;
                    else if (ch == closeCh) {
                        depth--;
                        if (depth == 0) {
                            i++;
                            break;
                        }
                    }
                    i++;
                }
                // Running out of text with brackets still open invalidates the whole object.
                if (depth != 0) return null;
                // Kept as raw source including the brackets, so splitList can scan it later.
                val = body.substring(vs, i); // 含外层括号（上层可再拆 splitList）
            } else {
                // 裸值（number/bool/null）：扫到逗号、换行或 '}'
                int vs = i;
                while (i < len && body.charAt(i) != ',' && body.charAt(i) != '}' && body.charAt(i) != '\n') i++;
                val = body.substring(vs, i).trim();
            }
            out.put(key, val);
        }
        // Reached only when the text ran out without a closing brace.
        return null; // 未闭合（既无 '}' 亦耗尽）→ 丢弃
    }

    /**
     * 剥 {@code //} 行注释与 {@code /*} 块注释（引号内原样保留——远程 URL 含 {@code //} 不可误剥）。
     */
    static String stripComments(String s) {
        StringBuilder sb = new StringBuilder();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '"' || c == '\'' || c == '“') {
                // 引号内原样保留（含其中的 // 与转义）
                char open = c, close = c == '“' ? '”' : c;
                sb.append(c);
                i++;
                while (i < n) {
                    char ch = s.charAt(i);
                    sb.append(ch);
                    // The escaped character is copied together with its backslash, so \" does not
                    // close the quoted region early.
                    if (ch == '\\' && i + 1 < n) {
                        sb.append(s.charAt(i + 1));
                        i += 2;
                        continue;
                    }
                    i++;
                    if (ch == close) break;
                }
                continue;
            }
            if (c == '/' && i + 1 < n && s.charAt(i + 1) == '/') {
                i += 2;
                while (i < n && s.charAt(i) != '\n') i++;
                continue;
            }
            if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                i += 2;
                while (i + 1 < n && !(s.charAt(i) == '*' && s.charAt(i + 1) == '/')) i++;
                // An unclosed block comment consumes the rest of the input; Math.min keeps i
                // within the string.
                i = Math.min(i + 2, n);
                continue;
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * 列表型键解析（{@code extra_sources}）：JSON 数组（只收带引号的元素）
     * 或换行/逗号/分号分隔的串皆可；只收 http(s) 绝对地址。逐项独立校验——一条坏不拖垮整份。
     */
    public static List<String> splitList(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        String s = raw.trim();
        if (s.isEmpty()) return out;
        // Array branch: quoted elements are kept, and bare elements are skipped up to the next
        // comma.
        if (s.startsWith("[")) {
            // 宽松扫数组：按元素首字符剥引号（直引号/中文智能引号通吃）；无引号的裸元素跳过。
            int i = 1, n = s.length();
            while (i < n) {
                while (i < n && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',')) i++;
                if (i >= n || s.charAt(i) == ']') break;
                char c = s.charAt(i);
                if (c == '"' || c == '\'' || c == '“') {
                    char close = c == '“' ? '”' : c;
                    i++;
                    int start = i;
                    while (i < n && s.charAt(i) != close) i++;
                    // If no closing quote follows, the rest of the text becomes the item and is
                    // then checked by addUrl.
                    addUrl(out, s.substring(start, Math.min(i, n)).trim());
                    if (i < n) i++;
                } else {
                    while (i < n && s.charAt(i) != ',') i++;
                }
            }
            return out;
        }
        for (String p : s.split("[\\n\\r,;]")) {
            addUrl(out, p.trim());
        }
        return out;
    }

    /** 单项归一：剥套引号、须 http(s)://、无空白、去重追加。 */
    private static void addUrl(List<String> out, String item) {
        item = stripQuotes(item);
        if (item.length() < 8) return;
        String lo = item.toLowerCase();
        if (!lo.startsWith("http://") && !lo.startsWith("https://")) return;
        // Only spaces and tabs are checked as whitespace.
        if (item.indexOf(' ') >= 0 || item.indexOf('\t') >= 0) return;
        // Duplicates are skipped, so the first occurrence keeps its position.
        if (!out.contains(item)) out.add(item);
    }

    private static char unescape(char c) {
        switch (c) {
            case '"':
                return '"';
            case 'n':
                return '\n';
            case 'r':
                return '\r';
            case 't':
                return '\t';
            case '\\':
                return '\\';
            case '/':
                return '/';
            // Letters without a mapping, such as b, f or a single quote, return themselves, so \'
            // yields '.
            default:
                return c;
        }
    }
}

/*
 * Pure helpers for the egress IP feature: the toggle key and state, on-screen texts, an ordered
 * list of probe endpoints, and parsing of an endpoint's response body into an IP. EgressIp tries
 * ENDPOINTS in order and hands each body to extractIp. extractIp returns the first literal that
 * passes validIpv4 or validIpv6, or null so the caller moves on to the next endpoint. display
 * turns the result into the shown text and falls back to TEXT_FAILED when no IP was found. Only
 * visibility touches an Android class.
 */
package com.pelrotec.livetv.data;

/**
 * 「出口 IP 显示」纯逻辑：开关文案 / Toast 文案 / 探测端点常量 /
 * 响应解析（从任意返回文本里认出 IPv4/IPv6）/ 显示文案拼装。
 *
 * 端点自上而下逐个试，首个解析出合法 IP 即用：
 *   1. http://whatismyip.akamai.com
 *   2. https://myip.ipip.net
 *   3. https://api.ipify.org
 *   4. http://members.3322.org/dyndns/getip
 * 端点返回的文本里可能夹杂 IPv4 / IPv6，统一交给 {@link #extractIp} 解析。
 */
public final class EgressConfig {

    private EgressConfig() {}

    /** 偏好 key（布尔）。 */
    public static final String KEY = "show_egress_ip";
    /** 默认关闭。 */
    public static final boolean DEFAULT = false;

    /** 「出口 IP」开关胶囊文案。 */
    public static String label(final boolean enabled) {
        return "出口 IP：" + (enabled ? "开" : "关") + "　（按 OK 切换）";
    }

    /** 切换瞬时 Toast（沿用「已开启/已关闭」风格）。 */
    public static String toast(final boolean enabled) {
        return enabled ? "已开启：右下角显示当前出口 IP" : "已关闭：右下角不显示出口 IP";
    }

    /** 显示文案拼装 —— 胶囊/角标统一口径。ip 为空（null/空串）走失败文案。 */
    public static String display(final String ip, final boolean viaProxy) {
        // Both null and "" count as failure, so extractIp's null can be passed straight in.
        if (ip == null || ip.isEmpty()) return TEXT_FAILED;
        return "出口 IP：" + ip + (viaProxy ? "（节点）" : "（本机）");
    }

    /** 探测中占位文案。 */
    public static final String TEXT_LOADING = "出口 IP：获取中…";
    /** 全部端点失败 / 解析不到合法 IP 时的失败文案。 */
    public static final String TEXT_FAILED = "出口 IP：获取失败";

    /** IP 探测端点，自上而下逐个试（首个解析出合法 IP 即用）。 */
    public static final String[] ENDPOINTS = {
            "http://whatismyip.akamai.com",
            "https://myip.ipip.net",
            "https://api.ipify.org",
            "http://members.3322.org/dyndns/getip",
    };

    /**
     * 从任意返回文本里解析一个合法的出口 IP。
     *
     * 策略：先当纯文本（trim 后首个非空白 token 就是 IP）→ 再在全文里扫 IPv4（四段、每段 0–255、
     * 无前导歧义）→ 再扫 IPv6（含 ':'、长度与字符合法、"::" 至多一处）。都不中 → null（端点返回
     * HTML / 报错文本时走这条，由调用方换下一个端点）。不依赖 InetAddress（纯 JVM 可测），
     * 只做字面合法性校验，确保拿到的东西像个真 IP 而不是任意字符串。
     */
    public static String extractIp(final String body) {
        if (body == null) return null;
        final String trimmed = body.trim();
        if (trimmed.isEmpty()) return null;
        // 错误页一般是 HTML（含 <...>），整页都不该当 IP；纯文本响应则不带这些标签字符。
        // 出现 '<' / '>' 直接判失败，避免 HTML 里碰巧冒出个像 IP 的数字串被误取。
        if (trimmed.indexOf('<') >= 0 || trimmed.indexOf('>') >= 0) return null;
        // 1) 纯文本快速通道：首个 token 本身就是 IPv4。
        final String firstToken = firstToken(trimmed);
        // A first token containing '{' or '"' looks like JSON, so this fast path is skipped and
        // the full scan below finds the value instead.
        if (firstToken.indexOf('{') < 0 && firstToken.indexOf('"') < 0) {  // 像 JSON 就跳过此快速通道
            final String v4first = validIpv4(firstToken);
            if (v4first != null) return v4first;
        }
        // 2) 通用扫描：在全文里找第一个合法 IPv4（four-octet + 0-255 + 无前导歧义）
        final String[] dotted = trimmed.split("[^0-9A-Fa-f:.]+");
        for (final String tok : dotted) {
            final String v4 = validIpv4(tok);
            if (v4 != null) return v4;
        }
        // 3) 再扫 IPv6
        final String v6first = validIpv6(stripBrackets(firstToken));
        if (v6first != null) return v6first;
        final String[] spaced = trimmed.split("[\\s,;\"'\\[\\]{}()]+");
        for (final String tok : spaced) {
            final String t = stripBrackets(tok);
            final String v6 = validIpv6(t);
            if (v6 != null) return v6;
        }
        return null;
    }

    /** 剥掉一层外包的方括号，方便单 token 校验。 */
    private static String stripBrackets(final String s) {
        if (s == null) return null;
        String t = s;
        // The length > 2 check leaves "[]" as it is instead of reducing it to an empty string.
        if (t.startsWith("[") && t.endsWith("]") && t.length() > 2) t = t.substring(1, t.length() - 1);
        return t;
    }

    private static String firstToken(final String s) {
        int end = 0;
        while (end < s.length()) {
            final char c = s.charAt(end);
            if (c == '\n' || c == '\r' || c == ' ' || c == '\t') break;
            end++;
        }
        // Stops at the first space, tab, CR or LF. The input is already trimmed, so end is 0 only
        // for an empty string.
        return end == 0 ? "" : s.substring(0, end);
    }

    /** 校验 IPv4：四段十进制、每段 0–255、不带前导零（防 "08" 这类歧义）、总长合理。合法返回规范化串，否则 null。 */
    static String validIpv4(final String s) {
        if (s == null) return null;
        if (s.length() < 7 || s.length() > 15) return null;
        // Limit -1 keeps trailing empty parts, so "1.2.3." splits into four parts with an empty
        // last one and is rejected.
        final String[] parts = s.split("\\.", -1);
        if (parts.length != 4) return null;
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            final String p = parts[i];
            if (p.isEmpty() || p.length() > 3) return null;
            for (int k = 0; k < p.length(); k++) {
                final char c = p.charAt(k);
                if (c < '0' || c > '9') return null;
            }
            if (p.length() > 1 && p.charAt(0) == '0') return null; // 前导零歧义（八进制风险）
            final int n = Integer.parseInt(p);
            if (n > 255) return null;
            if (i > 0) sb.append('.');
            sb.append(n);
        }
        return sb.toString();
    }

    /** 校验 IPv6：含 ':'、长度合理、只含 hex / ':' / '.'、':::' 无效、"::" 至多一处。合法返回原串（去方括号），否则 null。 */
    static String validIpv6(final String s) {
        if (s == null) return null;
        // 剥方括号
        String t = s;
        if (t.startsWith("[") && t.endsWith("]") && t.length() > 2) t = t.substring(1, t.length() - 1);
        if (t.indexOf(':') < 0) return null;
        // 45 characters fits a full IPv6 address with an embedded dotted IPv4 tail. Shorter than 3
        // cannot be a useful address.
        if (t.length() < 3 || t.length() > 45) return null;
        for (int i = 0; i < t.length(); i++) {
            final char c = t.charAt(i);
            final boolean ok = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')
                    || c == ':' || c == '.';
            if (!ok) return null;
        }
        if (t.contains(":::")) return null;      // 三冒号无效
        final int dbl = countDoubleColon(t);
        if (dbl > 1) return null;                // "::" 最多一处
        return t;
    }

    private static int countDoubleColon(final String s) {
        int n = 0;
        // Pairs are counted without overlap: "1::2::3" counts 2 and is rejected. ":::" was already
        // rejected above.
        for (int i = 0; i + 1 < s.length(); i++) {
            if (s.charAt(i) == ':' && s.charAt(i + 1) == ':') { n++; i++; /* 跳过第二个冒号，避免重复计 */ }
        }
        return n;
    }

    /** 开关切换（true↔false）。 */
    public static boolean toggle(final boolean current) { return !current; }

    /** 可见性：开 → VISIBLE，关 → GONE。 */
    public static int visibility(final boolean enabled) {
        // Maps off to GONE rather than INVISIBLE, so a hidden badge also takes no layout space.
        return enabled ? android.view.View.VISIBLE : android.view.View.GONE;
    }
}

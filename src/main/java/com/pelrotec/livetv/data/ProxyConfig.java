/*
 * Stateless helpers that turn user-entered proxy fields (scheme text, host, port string, optional
 * credentials) into normalised values, completeness checks, display text and a java.net.Proxy. The
 * type comes from typeOf and the port from parsePort. cleanHost strips a scheme, path,
 * credentials, IPv6 brackets and a single port suffix from the host, and the display methods run
 * hosts through it before printing them. isValid decides whether a node is complete. buildProxy is
 * where the host is resolved, because building its InetSocketAddress performs the lookup.
 */
package com.pelrotec.livetv.data;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * ProxyConfig —— 全局代理节点的纯逻辑工具(无状态、不碰 Android)。
 *
 * 代理类型限定为 SOCKS5 / HTTP;可选用户名/密码认证。
 */
public final class ProxyConfig {

    /** 类型:不使用代理(直连)。 */
    public static final int TYPE_NONE = 0;
    /** 类型:HTTP 代理。 */
    public static final int TYPE_HTTP = 2;
    /** 类型:SOCKS5 代理。 */
    public static final int TYPE_SOCKS5 = 1;

    /** SOCKS5 默认端口。 */
    public static final int DEFAULT_PORT_SOCKS = 1080;
    /** HTTP 代理默认端口。 */
    public static final int DEFAULT_PORT_HTTP = 8080;

    private ProxyConfig() {}

    /** 把用户录入的"网络协议"字符串解析成整型常量。不识别返回 {@link #TYPE_NONE}。 */
    public static int typeOf(String scheme) {
        if (scheme == null) {
            return TYPE_NONE;
        }
        // Trims and lowercases the text before matching, so "  SOCKS5 " maps to TYPE_SOCKS5. Only
        // the text after a "://" and before the first '/' is compared.
        String s = scheme.trim().toLowerCase(Locale.ROOT);
        int sep = s.indexOf("://");
        if (sep >= 0) {
            s = s.substring(sep + 3);
        }
        int slash = s.indexOf('/');
        if (slash >= 0) {
            s = s.substring(0, slash);
        }
        if (s.isEmpty()) {
            return TYPE_NONE;
        }
        // "socks5h" maps to the same constant as plain SOCKS5; the type value does not carry a
        // separate remote-DNS mode.
        if (s.equals("socks") || s.equals("socks5") || s.equals("socks5h")) {
            return TYPE_SOCKS5;
        }
        if (s.equals("http") || s.equals("https") || s.equals("proxy")) {
            return TYPE_HTTP;
        }
        /* "none" / "direct" / "off" 都按直连处理 */
        if (s.equals("none") || s.equals("direct") || s.equals("off")) {
            return TYPE_NONE;
        }
        // Any unrecognised text falls back to a direct connection instead of throwing.
        return TYPE_NONE;
    }

    /** 整型常量转成"展示给用户看"的名称。 */
    public static String typeName(int type) {
        // TYPE_NONE and any unknown integer both display as "不使用".
        switch (type) {
            case TYPE_SOCKS5:
                return "SOCKS5";
            case TYPE_HTTP:
                return "HTTP";
            case TYPE_NONE:
            default:
                return "不使用";
        }
    }

    /**
     * 开启"必须"填好的三要素是否齐备:类型不是 NONE、服务器非空、端口在 [1, 65535]。
     * 用户名、密码可空(代理允许免密)。
     */
    public static boolean isValid(int type, String host, int port) {
        if (type == TYPE_NONE) {
            return false;
        }
        if (host == null || host.trim().isEmpty()) {
            return false;
        }
        // The host is checked only for non-blank text, not cleaned or resolved, so callers pass
        // cleanHost output when they need the stripped form.
        return port >= 1 && port <= 65535;
    }

    /** 把录入的端口串解析为合法端口;失败返回 fallback。 */
    public static int parsePort(String raw, int fallback) {
        if (raw == null) {
            return fallback;
        }
        String s = raw.trim();
        if (s.isEmpty()) {
            return fallback;
        }
        try {
            int p = Integer.parseInt(s);
            // Out-of-range numbers such as 0 or 70000 and non-numeric text such as "80a" all end
            // up returning fallback.
            if (p >= 1 && p <= 65535) {
                return p;
            }
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    /** 清洗服务器字段:去首尾空白,去掉 scheme 前缀、路径、用户信息和端口。空串返空。 */
    public static String cleanHost(String host) {
        if (host == null) {
            return "";
        }
        String s = host.trim();
        /* scheme 前缀 —— 只在用户录入时帮忙剥离,保证字面值正确 */
        int sep = s.indexOf("://");
        if (sep >= 0) {
            s = s.substring(sep + 3);
        }
        /* 剔除路径 */
        int slash = s.indexOf('/');
        if (slash >= 0) {
            s = s.substring(0, slash);
        }
        /* 用户误把 user:pass@host 整在一起时,切出 host 部分,避免 InetSocketAddress 解析出问题 */
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            s = s.substring(at + 1);
        }
        /* IPv6 的 [...] 去掉方括号;普通 host 只有一个冒号时当作 host:port 分割 */
        if (s.startsWith("[")) {
            // If the opening "[" has no closing bracket, the text is kept as is, brackets
            // included.
            int closeBracket = s.indexOf(']');
            if (closeBracket > 0) {
                s = s.substring(1, closeBracket);
            }
        } else {
            int colon = s.indexOf(':');
            if (colon >= 0 && colon == s.lastIndexOf(':')) {
                /* 只有一个冒号 → host:port 形式,剥掉端口(端口单独录入) */
                s = s.substring(0, colon);
            }
        }
        return s.trim();
    }

    /**
     * 节点是否要带用户名/密码认证:用户名或密码任一非空就要。
     * 用户名的前后空白按缺失处理,密码不做裁剪。
     */
    public static boolean needsAuth(String username, String password) {
        boolean u = username != null && !username.trim().isEmpty();
        boolean p = password != null && !password.isEmpty();
        return u || p;
    }

    /** 录入的服务器是不是 URL 形式(`http://…` / `https://…`)。 */
    public static boolean isHttpUrl(String s) {
        if (s == null) {
            return false;
        }
        String s2 = s.trim().toLowerCase(Locale.ROOT);
        return s2.startsWith("http://") || s2.startsWith("https://");
    }

    /**
     * 构造一个 {@link Proxy}。地址为空时用 127.0.0.1,端口非法时用类型的默认端口;
     * 地址无法解析时抛 {@link UnknownHostException}。
     *
     * @param type  {@link #TYPE_SOCKS5} / {@link #TYPE_HTTP}
     * @param host  节点地址
     * @param port  端口
     */
    public static Proxy buildProxy(int type, String host, int port) throws UnknownHostException {
        String h = host == null ? "" : host.trim();
        if (h.isEmpty()) {
            h = "127.0.0.1";
        }
        int p = port;
        // The range check runs before InetSocketAddress is built, because that constructor rejects
        // ports outside 0–65535. For example, port 0 with TYPE_HTTP becomes 8080.
        if (p < 1 || p > 65535) {
            p = defaultPort(type);
        }
        // Every type other than TYPE_HTTP, TYPE_NONE included, produces a SOCKS proxy.
        Proxy.Type t = type == TYPE_HTTP ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
        // For a hostname, this constructor attempts a DNS lookup and may block while doing so.
        InetSocketAddress address = new InetSocketAddress(h, p);
        /* 构造 InetSocketAddress 时已尝试解析;解析失败直接抛,上层能立即拒绝 */
        if (address.isUnresolved()) {
            throw new UnknownHostException("代理节点地址解析失败: " + h);
        }
        return new Proxy(t, address);
    }

    /** 类型的默认端口(http → 8080,其余 → 1080)。 */
    public static int defaultPort(int type) {
        return type == TYPE_HTTP ? DEFAULT_PORT_HTTP : DEFAULT_PORT_SOCKS;
    }

    /** 录入地址是否为主机名(非 IPv4 / IPv6 字面量)。 */
    public static boolean isHostname(String host) {
        String h = cleanHost(host);
        if (h.isEmpty()) {
            return false;
        }
        if (h.indexOf(':') >= 0) {
            return false;
        }
        /* IPv4 字面量 */
        return !h.matches("^\\d{1,3}(\\.\\d{1,3}){3}$");
    }

    /** 一条节点的"人可读摘要",形如 "SOCKS5 · 地址:端口"。给开关行 / toast 用。 */
    public static String summary(int type, String host, int port) {
        if (type == TYPE_NONE) {
            return "不使用节点（直连）";
        }
        String h = cleanHost(host);
        if (h.isEmpty()) {
            return typeName(type) + " · 未填写地址";
        }
        return typeName(type) + " · " + h + ":" + port;
    }

    /** 给开关处 toast 用的提示文案。 */
    public static String toast(boolean enabled, int type, String host, int port) {
        if (!enabled) {
            return "已关闭：直连播放";
        }
        if (!isValid(type, cleanHost(host), port)) {
            return "节点没填完整（需要协议 + 地址 + 端口），仍是直连";
        }
        return "已开启：" + summary(type, cleanHost(host), port);
    }

    /**
     * 把节点要素拼成简短说明,如 "SOCKS5 地址:端口 (auth)"。
     * 类型为 NONE 时返回 "direct"。
     */
    public static String describe(int type, String host, int port, String username, String password) {
        if (type == TYPE_NONE) {
            return "direct";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(typeName(type)).append(' ');
        /* IPv6 字面量要加方括号,避免被 : 误判 */
        String h = cleanHost(host);
        // For example, the host "[::1]" cleans to "::1" and is bracketed again, giving "SOCKS5
        // [::1]:1080".
        if (h.indexOf(':') >= 0) {
            sb.append('[').append(h).append(']');
        } else {
            sb.append(h);
        }
        sb.append(':').append(port);
        if (needsAuth(username, password)) {
            sb.append(" (auth)");
        }
        return sb.toString();
    }

    /** 列表标题:有名称用名称,否则用地址:端口,地址也空时用摘要。 */
    public static String rowTitle(int type, String host, int port, String name) {
        String n = name == null ? "" : name.trim();
        if (!n.isEmpty()) {
            return n;
        }
        String h = cleanHost(host);
        if (h.isEmpty()) {
            // With no name and no usable host, this falls back to summary, which returns the
            // direct-connection text for TYPE_NONE and the "未填写地址" text for other types.
            return summary(type, host, port);
        }
        String addr = h.indexOf(':') >= 0 ? "[" + h + "]" : h;
        return addr + ":" + port;
    }

    /** 列表副标题:地址 + 是否带认证 + 使用中标记(UI 串拼好给 TextView 即可)。 */
    public static String rowSub(int type, String host, int port, String username, String password,
            String name, boolean active) {
        String head = name == null ? "" : name.trim();
        String core;
        if (head.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(typeName(type));
            if (needsAuth(username, password)) {
                sb.append(" · 带认证");
            }
            // Validity here is checked on the host as passed in, not on its cleaned form.
            if (!isValid(type, host, port)) {
                sb.append(" · ⚠ 未填完整");
            }
            core = sb.toString();
        } else {
            /* 有"名称"时名称占标题,副标题展示摘要 */
            core = describe(type, host, port, username, password);
            if (!isValid(type, host, port)) {
                core = core + "  ⚠ 未填完整";
            }
        }
        // The "使用中" prefix is added in both branches, e.g. "使用中 · HTTP · 带认证".
        return active ? "使用中 · " + core : core;
    }
}

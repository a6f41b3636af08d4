package com.pelrotec.livetv.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 电视链接智能判别（轻量嗅探）。
 *
 * 很多源会给出一个看似正常的 http(s) 地址，却并非最终播放地址，
 * 例如：会 302 重定向到真实流、会直接返回 .m3u8 内容、会返回包含
 * 真实地址的 JSON。
 *
 * 这里在进播放器之前做一次判别：
 *  - 判定明显是可直达的直播流(.m3u8/.flv/.mp4 等) → 无需解析；
 *  - 判定为间接地址 → 跟随重定向 / 解析 m3u8 文本 / 解析 JSON，
 *    拿到真实可播地址。
 *
 * 异步执行、带短超时，结果缓存在 SharedPreferences 中。
 */
public class SourceResolver {

    private static final String TAG = "SourceResolver";
    private static final String PREF = "nbtv_pref";
    private static final long CACHE_TTL_MS = 10 * 60 * 1000; // 解析结果缓存 10 分钟
    private static final char SEP_TIME = '\u0001';
    private static final char SEP_URL = '\u0002';
    private static final char SEP_HLS = '\u0003';
    private static final int MAX_HOPS = 3;

    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> IN_FLIGHT = new HashSet<>();

    /** 解析结果：最终地址 + 是否判定为 HLS。 */
    public static final class Result {
        public static final Result FAIL = new Result(null, false);
        public final String url;
        public final boolean hls;

        public Result(String url, boolean hls) {
            this.url = url;
            this.hls = hls;
        }
    }

    public interface Callback {
        void onResolved(String url);

        default void onResolvedResult(Result result) {
            onResolved(result == null ? null : result.url);
        }
    }

    /**
     * 该地址是否需要做“轻量判别”。
     *
     * 仅对 http(s) 地址判定，其它协议不解析。
     *
     * 带流文件扩展名（m3u8 / flv / mp4 / ts...）的地址无需解析；需要解析的是
     * 动态接口地址（.php/.asp/.jsp/.cgi）、末段不带扩展名的地址，以及带查询串的地址。
     */
    public static boolean needsResolve(String url) {
        if (url == null) return false;
        String u = url.toLowerCase().trim();
        if (!isHttp(u)) return false;

        // 路径已是明确的流/媒体扩展名 → 直连播放（不看 host 与查询串）
        if (hasStreamExtension(pathOf(u))) return false;

        // 动态接口扩展名（.php/.asp/.jsp/.cgi）一律解析
        if (u.contains(".php") || u.contains(".asp")
                || u.contains(".jsp") || u.contains(".cgi")) {
            return true;
        }

        // path 末尾段（去掉查询串后）不含点 → 多为不带扩展名的动态接口/入口地址，需解析。
        // 只取路径段判断，避免把 host 中的点误当成文件扩展名。
        String path = pathOf(u);
        if (!path.isEmpty()) {
            int slash = path.lastIndexOf('/');
            String last = slash >= 0 ? path.substring(slash + 1) : path;
            int q = last.indexOf('?');
            if (q >= 0) last = last.substring(0, q);
            if (!last.isEmpty() && !last.contains(".")) {
                return true;
            }
        }

        // 其余 http(s) 且无明确流扩展名、带查询串的地址，也做一次轻量判别
        return u.contains("?") && !hasStreamExtension(u);
    }

    /** url 是否包含已知流/媒体扩展名（此时无需解析）。 */
    private static boolean hasStreamExtension(String u) {
        return u.contains(".m3u8") || u.contains(".m3u")
                || u.contains(".flv") || u.contains(".mp4")
                || u.contains(".ts") || u.contains(".mpd")
                || u.contains(".mkv") || u.contains(".avi")
                || u.contains(".rtmp") || u.contains(".aac")
                || u.contains(".mp3");
    }

    /** 取 url 的路径段（去掉 host 与查询串/锚点），用于判断末段是否带扩展名。 */
    private static String pathOf(String url) {
        try {
            int start = url.indexOf("//");
            start = start > 0 ? start + 2 : 0;
            int firstQ = url.indexOf('?', start);
            int firstH = url.indexOf('#', start);
            int end = url.length();
            if (firstQ > 0) end = Math.min(end, firstQ);
            if (firstH > 0) end = Math.min(end, firstH);
            String authority = url.substring(start, end);
            int slash = authority.indexOf('/');
            if (slash < 0) return "";
            // authority 之后的 /path...
            return authority.substring(slash);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 异步解析（不传频道）。
     */
    public static void resolveAsync(Context context, String url, Callback cb) {
        resolveAsync(context, url, null, cb);
    }

    /**
     * 异步解析（带频道：按代理规则判定是否经代理拉取接口）。
     */
    public static void resolveAsync(Context context, final String url, final Channel channel,
                                    final Callback cb) {
        if (url == null) {
            if (cb != null) cb.onResolvedResult(Result.FAIL);
            return;
        }
        // 命中缓存直接返回
        final Result cached = getCachedResult(context, url);
        if (cached != null) {
            MAIN.post(() -> {
                if (cb != null) cb.onResolvedResult(cached);
            });
            return;
        }
        synchronized (IN_FLIGHT) {
            if (!IN_FLIGHT.add(url)) {
                // 已有正在解析的相同地址 → 等它写缓存后再取，避免并发双请求；
                // 仍未命中（还在解析，或结果不入缓存）→ 重新走一遍本方法
                MAIN.postDelayed(() -> {
                    Result r = getCachedResult(context, url);
                    if (r == null) resolveAsync(context, url, channel, cb);
                    else if (cb != null) cb.onResolvedResult(r);
                }, 1200);
                return;
            }
        }
        POOL.execute(() -> {
            Result result = resolveResult(context, url, 0, channel);
            synchronized (IN_FLIGHT) {
                IN_FLIGHT.remove(url);
            }
            final Result out = result == null ? Result.FAIL : result;
            MAIN.post(() -> {
                if (cb != null) cb.onResolvedResult(out);
            });
        });
    }

    /** 预解析：把未缓存的间接地址提前解好进缓存。 */
    public static void prefetch(Context context, final String url) {
        if (url == null || url.isEmpty() || context == null) return;
        if (!needsResolve(url)) return;
        if (getCachedResult(context, url) != null) return;
        final Context app = context.getApplicationContext();
        synchronized (IN_FLIGHT) {
            if (!IN_FLIGHT.add(url)) return;
        }
        POOL.execute(() -> {
            try {
                // 预解析不带频道
                resolveResult(app, url, 0, null);
            } catch (Throwable ignored) {
                // 预解析失败忽略
            } finally {
                synchronized (IN_FLIGHT) {
                    IN_FLIGHT.remove(url);
                }
            }
        });
    }

    /** 批量预解析（一组地址）。 */
    public static void prefetchAll(Context context, List<String> urls) {
        if (urls == null || urls.isEmpty()) return;
        for (String u : urls) prefetch(context, u);
    }

    /** 读取已确认的最终地址缓存（未命中返回 null）。 */
    public static String getCached(Context context, String url) {
        Result result = getCachedResult(context, url);
        return result == null ? null : result.url;
    }

    public static Result getCachedResult(Context context, String url) {
        try {
            SharedPreferences sp = context.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String v = sp.getString(safeCacheKey(url), null);
            if (v != null) {
                int split = v.indexOf(SEP_TIME);
                if (split <= 0) return null;
                long time = Long.parseLong(v.substring(0, split));
                int urlEnd = v.indexOf(SEP_URL, split + 1);
                if (urlEnd < 0) return null;
                String stored = v.substring(split + 1, urlEnd);
                if (!url.equals(stored)) return null; // key 是摘要，命中缓存时必须比对原 URL。
                if (System.currentTimeMillis() - time > CACHE_TTL_MS) return null;
                String resolved = v.substring(urlEnd + 1);
                boolean hls = false;
                int hlsIdx = resolved.indexOf(SEP_HLS);
                if (hlsIdx >= 0) {
                    hls = "1".equals(resolved.substring(hlsIdx + 1));
                    resolved = resolved.substring(0, hlsIdx);
                }
                if (!isHttp(resolved)) return null;
                return new Result(resolved, hls);
            }

            // 兼容旧格式缓存（时间|地址）
            v = sp.getString(cacheKey(url), null);
            if (v == null) return null;
            int sep = v.indexOf('|');
            if (sep <= 0) return null;
            long t = Long.parseLong(v.substring(0, sep));
            String resolved = v.substring(sep + 1);
            if (System.currentTimeMillis() - t > CACHE_TTL_MS) return null;
            return isHttp(resolved) ? new Result(resolved, false) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void invalidate(Context context, String url) {
        if (url == null) return;
        try {
            context.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit().remove(safeCacheKey(url))
                    .remove(cacheKey(url))
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * 解析该地址本次请求应走的代理。
     *
     * 类型 1 的节点经 LocalProxyServer 起的 127.0.0.1 本机桥出去，桥不可用则直连；
     * 其它类型直接构造代理。出任何问题回 null（直连）。
     */
    private static Proxy proxyFor(Context context, Channel channel) {
        if (context == null) return null;
        try {
            if (!ProxyRule.shouldProxyResolve(ProxyStore.active(context), ProxyStore.mode(context),
                    ProxyStore.keys(context), channel, ProxyStore.smart(context))) {
                return null;
            }

            ProxyList.Entry e = ProxyStore.activeEntry(context);
            if (e == null || !e.isValid()) return null;
            String host = ProxyConfig.cleanHost(e.host);
            if (host.isEmpty()) return null;   // 节点地址非法 → 直连
            if (e.type == ProxyConfig.TYPE_SOCKS5) {
                int port = LocalProxyServer.get().ensure(e.type, host, e.port, e.user, e.pass);
                if (port <= 0) {
                    Log.w(TAG, "本机代理桥不可用，解析直连");
                    return null;
                }
                return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", port));
            }
            return ProxyConfig.buildProxy(e.type, host, e.port);
        } catch (UnknownHostException uhe) {
            // 节点地址解析失败 → 本次直连
            Log.w(TAG, "节点地址解析失败，本次直连: " + uhe.getMessage());
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "解析阶段代理判定失败，本次直连", t);
            return null;
        }
    }

    /**
     * 同步解析（不回调 UI）。
     */
    public static String resolve(Context context, String url, int depth) {
        Result result = resolveResult(context, url, depth, null);
        return result == null ? null : result.url;
    }

    public static String resolve(Context context, String url, int depth, Channel channel) {
        Result result = resolveResult(context, url, depth, channel);
        return result == null ? null : result.url;
    }

    public static Result resolveResult(Context context, String url, int depth, Channel channel) {
        if (url == null || depth > MAX_HOPS) return null;
        HttpURLConnection conn = null;
        try {
            Proxy p = proxyFor(context, channel);
            if (p != null) {
                conn = (HttpURLConnection) new URL(url).openConnection(p);
            } else {
                conn = (HttpURLConnection) new URL(url).openConnection();
            }
            // 走代理时只记"走了节点"，不打出节点地址
            if (p != null) {
                Log.i(TAG, "解析走节点: " + url);
                DiagLog.resolve("解析走节点 " + shortUrl(url));
            } else {
                DiagLog.resolve("解析走直连 " + shortUrl(url));
            }
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestProperty("User-Agent", PlayerConfig.UA());
            conn.setRequestProperty("Accept", "*/*");
            conn.setInstanceFollowRedirects(false); // 手动处理以拿到真实地址

            int code = conn.getResponseCode();
            DiagLog.resolve("HTTP " + code + " " + shortUrl(url));
            // 1) 重定向（3xx）→ 跟随到 Location
            if (code >= 300 && code < 400) {
                String location = conn.getHeaderField("Location");
                if (isBlank(location)) return null;
                String next = absolutize(url, location);
                Log.i(TAG, "重定向(" + code + "): " + url + " -> " + next);
                DiagLog.resolve("重定向 → " + shortUrl(next));
                if (needsResolve(next)) {
                    return resolveResult(context, next, depth + 1, channel);
                }
                return remember(context, url, new Result(next, looksLikeHls(next)));
            }
            // 2) 直接返回内容 → 可能是 m3u8 文本或包含地址的 JSON
            if (code >= 200 && code < 300) {
                String body = readSmall(conn);
                if (isBlank(body)) {
                    DiagLog.resolve("✘ 响应体为空");
                    return null;
                }
                DiagLog.resolve("响应体 " + body.length() + " 字节，开头: " + preview(body));
                Result parsed = parseBodyResult(body.trim(), url);
                if (parsed == null) {
                    Log.w(TAG, "无法识别的返回内容: " + firstLine(body));
                    DiagLog.resolve("✘ 无法识别的返回内容（既非 m3u8 也非地址）");
                    return null;
                }
                DiagLog.resolve("识别为 " + (parsed.hls ? "HLS" : "非HLS") + "，地址 "
                        + (parsed.url.equals(url) ? "= 原地址" : "→ " + shortUrl(parsed.url)));
                // 地址本身即为结果时不写缓存
                if (parsed.url.equals(url)) return parsed;
                // 若解析出的仍是接口地址（如 JSON 里是另一个 .php），继续下一跳
                if (needsResolve(parsed.url) && depth < MAX_HOPS) {
                    Result chained = resolveResult(context, parsed.url, depth + 1, channel);
                    if (chained != null) parsed = remember(context, url, chained);
                    return parsed;
                }
                return remember(context, url, parsed);
            }
            Log.w(TAG, "解析失败 HTTP " + code + ": " + url);
            DiagLog.resolve("✘ 解析失败 HTTP " + code);
            return null; // 异常码不缓存
        } catch (Exception e) {
            Log.w(TAG, "解析异常: " + url + " " + e);
            DiagLog.resolve("✘ 解析异常 " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return null; // 网络/超时：不缓存失败结果，下次进入还能重试
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** 把 URL 裁短用于诊断日志（去掉协议前缀，超过 90 字符截断）。 */
    private static String shortUrl(String url) {
        if (url == null) return "";
        String u = url.replace("http://", "").replace("https://", "");
        if (u.length() > 90) u = u.substring(0, 90) + "…";
        return u;
    }

    /** 响应体前 160 字符（换行转义），用于在诊断里判断到底返回了什么。 */
    private static String preview(String body) {
        if (body == null) return "";
        String s = body.replace("\r", " ").replace("\n", "⏎").trim();
        if (s.length() > 160) s = s.substring(0, 160) + "…";
        return s;
    }

    /**
     * 从响应体判别并提取真实可播地址。
     *  - m3u8 文本（#EXTM3U）→ 该地址本身就是可播 m3u8，标记为 HLS
     *  - JSON → 提取 "url" / "data.url" 字段，并判断其是否为 m3u8
     *  - 纯文本 → 首个非空行若为 http(s) 地址则取之
     *  - 其它 → 识别失败返回 null
     */
    public static String parseBody(String body, String originUrl) {
        Result result = parseBodyResult(body, originUrl);
        return result == null ? null : result.url;
    }

    public static Result parseBodyResult(String body, String originUrl) {
        if (body == null || body.isEmpty()) return null;
        String text = body.trim();

        // 直接就是 m3u8 播放列表
        if (text.startsWith("#EXTM3U") || text.startsWith("#EXTM")
                || text.startsWith("#EXT-X")) {
            return new Result(originUrl, true);
        }

        // JSON 结构
        if (text.startsWith("{")) {
            try {
                JSONObject o = new JSONObject(text);
                String candidate = o.optString("url", null);
                if (!isHttp(candidate)) {
                    JSONObject data = o.optJSONObject("data");
                    if (data != null) {
                        candidate = data.optString("url", null);
                    }
                }
                if (isHttp(candidate)) {
                    String trimmed = candidate.trim();
                    return new Result(trimmed, looksLikeHls(trimmed));
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        // 纯文本里首个非空行即地址
        for (String line : text.split("\r?\n")) {
            String l = line.trim();
            if (l.isEmpty()) continue;
            if (isHttp(l)) return new Result(l, looksLikeHls(l));
            break;
        }

        return null; // 无法识别（不当作 m3u8）
    }

    /** 判断地址文本是否明确指向 m3u8/HLS。 */
    public static boolean looksLikeHls(String url) {
        if (url == null) return false;
        String u = url.toLowerCase(Locale.US);
        return u.contains(".m3u8") || u.endsWith(".m3u") || u.contains("m3u8")
                || u.contains("hls") || u.contains("/hls/");
    }

    // ---------------------- 缓存 ----------------------

    private static Result remember(Context context, String originUrl, Result result) {
        if (result == null || !isHttp(result.url)) return result;
        try {
            context.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit().putString(safeCacheKey(originUrl),
                            System.currentTimeMillis() + String.valueOf(SEP_TIME)
                                    + originUrl + SEP_URL + result.url + SEP_HLS + (result.hls ? "1" : "0"))
                    .apply();
        } catch (Exception ignored) {
        }
        return result;
    }

    private static String cacheKey(String url) {
        return "res_" + Integer.toHexString(url.hashCode()) + "_" + url.length();
    }

    private static String safeCacheKey(String url) {
        String src = url == null ? "" : url;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(src.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (int i = 0; i < 16; i++) {
                int v = bytes[i] & 0xff;
                if (v < 16) sb.append('0');
                sb.append(Integer.toHexString(v));
            }
            return "res_" + sb + "_" + src.length();
        } catch (Throwable ignored) {
            // 摘要不可用时降级为 hashCode
            return "res_" + Integer.toHexString(src.hashCode()) + "_" + src.length();
        }
    }

    // ---------------------- 基础工具 ----------------------

    private static String absolutize(String base, String location) {
        try {
            return new URI(base).resolve(location.trim()).toString();
        } catch (Exception ignored) {
            // 兜底：站内绝对路径 /xxx 补到 base 的 scheme+host 之后
            String loc = location.trim();
            if (loc.startsWith("/")) {
                int afterHost = base.indexOf('/', base.indexOf("//") + 2);
                if (afterHost > 0) loc = base.substring(0, afterHost) + loc;
            }
            return loc;
        }
    }

    /** 读取很小的响应体（约 8KB 为止），足够放 m3u8/JSON。 */
    private static String readSmall(HttpURLConnection conn) throws Exception {
        InputStream is = conn.getResponseCode() >= 400
                ? conn.getErrorStream() : conn.getInputStream();
        if (is == null) return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int total = 0;
            while (true) {
                int len = is.read(buf);
                if (len == -1 || total >= 8192) {
                    return new String(bos.toByteArray(), "UTF-8");
                }
                bos.write(buf, 0, len);
                total += len;
            }
        } finally {
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static boolean isHttp(String url) {
        if (url == null) return false;
        String u = url.trim().toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String firstLine(String s) {
        if (s == null) return "";
        int n = s.indexOf('\n');
        String line = n > 0 ? s.substring(0, n) : s;
        return line.trim();
    }
}

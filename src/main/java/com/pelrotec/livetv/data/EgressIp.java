/*
 * Finds the current public IP on a background thread and reports it on the main thread. probe
 * bumps a sequence number and queues a task on a single-thread executor. That task skips itself if
 * a newer probe was requested meanwhile, picks a proxy through proxyFor, then fetches each
 * EgressConfig endpoint in order and stops at the first body that EgressConfig.extractIp accepts.
 * Each outcome is logged to DiagLog, and the callback gets the IP or null plus whether a proxy was
 * used.
 */
package com.pelrotec.livetv.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 「出口 IP 显示」探测。
 *
 * 起一个后台任务，经一组端点（{@link EgressConfig#ENDPOINTS}，自上而下逐个试、首个
 * 解析出合法 IP 即用）探测当前出口 IP。走代理与否跟随调用方传入的当前播放源：
 * {@link ProxyStore#shouldProxy} 为真时用 ProxyStore 的活动代理，否则直连。不做周期轮询。
 *
 * 线程安全：{@link #probe} 可从任意线程调用；网络走单线程后台池，回调 post 主线程。
 * 排错日志走 {@link DiagLog#net}。
 *
 * 端点全部失败 → 回调 ip 为 null；解析出合法 IP → 可交给 {@link EgressConfig#display} 拼显示文案。
 */
public final class EgressIp {

    private static final String TAG = "EgressIp";

    /** 单端点连接 + 读取超时（ms）。 */
    private static final int TIMEOUT_MS = 6000;

    /** 后台单线程池（串行探测）。 */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    /** 主线程 Handler，探测结果回调切回主线程更新 UI。 */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 探测代次：每发起一次 probe 自增。晚到的旧探测发现已被新请求取代即丢弃。 */
    private static final AtomicLong SEQ = new AtomicLong();

    private EgressIp() {}

    /** 探测结果回调：ip 为解析出的出口 IP（失败为 null）；viaProxy 表该 IP 是节点出口还是本机直连。 */
    public interface Callback {
        /**
         * @param ip       出口 IP（合法 IPv4/IPv6）或 null（全部端点失败）
         * @param viaProxy true=经节点出口
         */
        void onResult(String ip, boolean viaProxy);
    }

    /**
     * 发起一次异步探测。按 {@code currentChannel} 决定是否走节点出口。
     * {@code cb} 在主线程回调。
     */
    public static void probe(final Context ctx, final Channel currentChannel, final Callback cb) {
        // A null context returns before queueing anything, so the callback is never called in that
        // case.
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        // The sequence number is taken on the caller's thread before queueing. Because the pool
        // runs tasks one at a time, three quick calls leave only the last queued task doing
        // network work.
        final long my = SEQ.incrementAndGet();
        POOL.execute(new Runnable() {
            @Override public void run() {
                // The check runs only when a task starts. A task already fetching is not stopped
                // and still delivers its result.
                if (my != SEQ.get()) { // 已被更新的探测取代，丢弃旧结果（代次竞态）
                    Log.d(TAG, "跳过过期探测（已有更新的请求 #" + SEQ.get() + "）");
                    return;
                }
                // The channel name only labels log lines; a null channel or a blank name becomes
                // "?".
                final String ch = (currentChannel == null || currentChannel.name == null
                        || currentChannel.name.trim().isEmpty()) ? "?" : currentChannel.name.trim();
                String ip = null;
                boolean viaProxy = false;
                try {
                    final Proxy proxy = proxyFor(app, currentChannel);
                    // viaProxy reflects only whether a Proxy object was obtained. When proxyFor
                    // falls back to a direct connection, the result is labelled as the device's
                    // own IP.
                    viaProxy = proxy != null;
                    for (final String url : EgressConfig.ENDPOINTS) {
                        final String fetched = fetch(url, proxy);
                        // fetch returns null on connection or HTTP failure and logs that itself.
                        // Only a body that did not parse is logged here.
                        final String parsed = fetched == null ? null : EgressConfig.extractIp(fetched);
                        if (parsed != null) {
                            ip = parsed;
                            break; // 首个合法 IP 即收
                        }
                        if (fetched != null) {
                            Log.w(TAG, "端点返回内容无法识别为 IP: " + url);
                            DiagLog.net("出口IP[" + ch + "] ✘ " + hostOf(url) + " 内容无法识别");
                        }
                    }
                } catch (final Throwable t) {
                    Log.w(TAG, "出口 IP 探测异常", t);
                    DiagLog.error("出口IP[" + ch + "] 探测异常 " + t.getClass().getSimpleName() + ": " + t.getMessage());
                }
                if (ip != null) {
                    DiagLog.net("出口IP[" + ch + "] = " + ip + (viaProxy ? "（节点）" : "（本机）"));
                } else {
                    DiagLog.net("出口IP[" + ch + "] ✘ 全部端点失败" + (viaProxy ? "（节点出口）" : "（本机直连）"));
                }
                // The values are copied into finals for the anonymous Runnable. The callback is
                // posted even when ip is null, and a null cb is tolerated.
                final String fIp = ip; final boolean fVia = viaProxy;
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        if (cb != null) cb.onResult(fIp, fVia);
                    }
                });
            }
        });
    }

    /**
     * 不需代理 / 未配有效代理 → null（直连）；
     * 需代理 → 用 {@link ProxyStore#activeEntry} 的活动条目，按 type 组 Java {@link Proxy}：
     *   • type 1 → 走本机 {@link LocalProxyServer} 桥，连 127.0.0.1:port；
     *   • 其它类型 → {@link ProxyConfig#buildProxy}。
     * 桥起不来或判定异常 → null（按直连），绝不抛。
     */
    private static Proxy proxyFor(final Context ctx, final Channel ch) {
        try {
            // Each unmet condition returns null, meaning a direct connection. Any exception is
            // caught below and also yields null.
            if (!ProxyStore.shouldProxy(ctx, ch)) return null;
            final ProxyList.Entry e = ProxyStore.activeEntry(ctx);
            if (e == null || !e.isValid()) return null;
            final String host = ProxyConfig.cleanHost(e.host);
            if (host.isEmpty()) return null;
            if (e.type == ProxyConfig.TYPE_SOCKS5) {
                final int lp = LocalProxyServer.get().ensure(e.type, host, e.port, e.user, e.pass);
                if (lp <= 0) {
                    Log.w(TAG, "本机代理桥不可用，出口 IP 按直连探测");
                    return null;
                }
                return new Proxy(Proxy.Type.HTTP,
                        InetSocketAddress.createUnresolved("127.0.0.1", lp));
            }
            return ProxyConfig.buildProxy(e.type, host, e.port);
        } catch (final Throwable t) {
            Log.w(TAG, "出口 IP 代理判定失败，按直连探测", t);
            return null;
        }
    }

    /**
     * GET 一个端点，返回响应文本内容；按 proxy 走代理（null=直连）。2xx 返回正文，
     * 失败（连不上/非 2xx/读取异常）返回 null。
     */
    private static String fetch(final String urlStr, final Proxy proxy) {
        HttpURLConnection c = null;
        try {
            final URL u = new URL(urlStr);
            c = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestProperty("User-Agent", PlayerConfig.UA());
            c.setRequestProperty("Accept", "text/plain,*/*");
            c.setRequestProperty("Connection", "close");
            c.setInstanceFollowRedirects(true);
            // getResponseCode performs the connect and the request. The connect and read timeouts
            // apply separately, so one endpoint can take longer than 6 seconds.
            final int code = c.getResponseCode();
            // Redirects are already followed, so the code checked is the final response's. A
            // non-2xx code returns null, and the loop moves on to the next endpoint.
            if (code < 200 || code >= 300) {
                Log.w(TAG, "端点 HTTP " + code + ": " + urlStr);
                DiagLog.net("出口IP ✘ " + hostOf(urlStr) + " → HTTP " + code);
                return null;
            }
            return readAll(c.getInputStream());
        } catch (final Throwable t) {
            Log.w(TAG, "端点请求失败 " + urlStr + ": " + t);
            DiagLog.net("出口IP ✘ " + hostOf(urlStr) + " → " + t.getClass().getSimpleName());
            return null;
        } finally {
            // disconnect in finally runs on every path, including after readAll returns or throws.
            if (c != null) { try { c.disconnect(); } catch (final Throwable ignored) {} }
        }
    }

    private static String readAll(final InputStream in) throws Exception {
        if (in == null) return null;
        // The body is decoded as UTF-8 whatever charset the response declares.
        final BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        final StringBuilder sb = new StringBuilder();
        String line; int n = 0;
        while ((line = br.readLine()) != null) {
            sb.append(line).append('\n');
            // The count is incremented after each line is appended, so at most 41 lines are kept.
            // Each line ends with '\n' whatever its original line break was.
            if (++n > 40) break; // 只读前若干行
        }
        return sb.toString();
    }

    private static String hostOf(final String url) {
        try {
            String s = url;
            final int sc = s.indexOf("://");
            if (sc >= 0) s = s.substring(sc + 3);
            final int slash = s.indexOf('/');
            return slash >= 0 ? s.substring(0, slash) : s;
        } catch (final Throwable ignored) { return "?"; }
    }
}

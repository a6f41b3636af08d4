/*
 * Runs a small HTTP server on the TV so a phone browser on the same network can replace the list
 * of extra channel sources. start() binds the first free port in 18322–18331 and launches a daemon
 * thread that accepts connections and serves them one at a time through handle(). A non-POST
 * request gets an HTML form filled from ExtraSources. A POST body is decoded, checked URL by URL,
 * saved, and reported to the Listener on the main thread. The socket, port and thread sit in
 * static fields under the class lock, and only start and stop change them.
 */
package com.pelrotec.livetv.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelrotec.livetv.data.ChannelRepository;
import com.pelrotec.livetv.data.ExtraSources;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.List;

/**
 * 电视端起一个轻量 HTTP 服务。
 * 手机浏览器打开「http://电视IP:端口/」，页面带着当前附加源列表；
 * 用户改好以多行 POST 提交，电视立即保存并回调通知新源。
 */
final class ConfigServer {
    private static final String TAG = "ConfigServer";
    /**
     * Non-null while the server runs; the accept loop rereads it under the class lock on each pass
     * so it notices stop().
     */
    private static ServerSocket server;
    /**
     * Set to -1 when stopped; url() uses it to decide whether there is an address to return.
     */
    private static int port = -1;
    private static Thread acceptThread;
    /**
     * Handler on the main looper, used to move Listener callbacks off the accept thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Receives the whole decoded list, because a submission replaces the stored sources as a
     * whole.
     */
    interface Listener { void onSourcesSaved(List<String> urls); }

    private ConfigServer() { }

    /** 返回当前监听地址；未启动返回 null。 */
    static synchronized String url() {
        // The LAN address is looked up on every call, so the result follows network changes while
        // the port stays fixed.
        return port > 0 ? ("http://" + lanIp() + ":" + port + "/") : null;
    }

    /** 在端口池上占第一个空位启动（幂等，已启动直接返回）。 */
    static synchronized void start(final Context ctx, final Listener listener) {
        // Calling start again while running does nothing, even with a different context or
        // listener; the first ones stay in use.
        if (server != null) return;
        ServerSocket ss = null;
        int chosen = -1;
        // Ten ports are tried in order, and a bind failure on one just moves to the next.
        for (int p = 18322; p < 18332; p++) {
            try {
                ServerSocket s = new ServerSocket(p);
                s.setReuseAddress(true);
                ss = s; chosen = p; break;
            } catch (Throwable ignore) { }
        }
        // When all ten ports are busy, the server stays stopped and url() keeps returning null.
        if (ss == null) { Log.w(TAG, "18322~18331 全被占用，配置服务未启动"); return; }
        server = ss; port = chosen;
        Log.i(TAG, "配置服务已启动: http://" + lanIp() + ":" + chosen + "/");

        acceptThread = new Thread(new Runnable() {
            public void run() {
                // The loop ends once stop() has nulled or closed the socket. Closing it makes a
                // blocked accept() throw, which breaks out here.
                while (true) {
                    ServerSocket s;
                    synchronized (ConfigServer.class) { s = server; }
                    if (s == null || s.isClosed()) break;
                    Socket sock;
                    try { sock = s.accept(); } catch (Throwable t) { break; }
                    // Connections are handled on this same thread, so a slow client holds up the
                    // next accept until its read timeout fires.
                    handle(sock, ctx, listener);
                }
            }
        }, "nbtv-config-server");
        // As a daemon, the thread does not keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    static synchronized void stop() {
        port = -1;
        if (server != null) {
            try { server.close(); } catch (Throwable ignore) { }
            server = null;
        }
        // The thread is not joined; it exits on its own once accept fails on the closed socket.
        acceptThread = null;
    }

    /**
     * Parses just enough HTTP to dispatch: the request line, headers up to the blank line, and a
     * POST body of Content-Length chars. The path is not examined, so any POST saves and any other
     * method gets the form.
     */
    private static void handle(Socket sock, Context ctx, Listener listener) {
        try {
            // Each blocking read gives up after 5 seconds and throws, which ends this connection.
            sock.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(sock.getInputStream(), Charset.forName("ISO-8859-1")));
            String first = in.readLine();
            if (first == null) { sock.close(); return; }
            // For the request line "POST /save HTTP/1.1", the method is "POST".
            String method = first.split(" ")[0];
            int contentLen = 0;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                String low = line.toLowerCase();
                // Header names match case-insensitively. 15 is the length of "content-length:", so
                // "Content-Length: 42" yields 42, and an unparsable value leaves 0.
                if (low.startsWith("content-length:")) {
                    try { contentLen = Integer.parseInt(line.substring(15).trim()); }
                    catch (Throwable ignore) { }
                }
            }
            if ("POST".equals(method)) {
                // The body is clamped to 0..262144 chars (256 KiB): a negative or missing length
                // reads nothing, and a larger one is cut at the cap.
                int want = Math.max(0, Math.min(contentLen, 256 * 1024));
                char[] buf = new char[want];
                int got = 0;
                while (got < want) {
                    int n = in.read(buf, got, want - got);
                    // Reading stops early at end of stream, and only the chars actually received
                    // are decoded.
                    if (n < 0) break;
                    got += n;
                }
                List<String> urls = ExtraSources.decodeForm(new String(buf, 0, got));
                // Saving needs at least one URL, all of them valid. One bad entry rejects the
                // whole submission, and the stored sources stay as they were.
                boolean ok = !urls.isEmpty();
                for (String u : urls) if (!ExtraSources.isValidUrl(u)) { ok = false; break; }
                if (ok) {
                    ExtraSources.save(ctx, urls);
                    if (listener != null) {
                        // The listener is posted to the main thread because this code runs on the
                        // accept thread.
                        main.post(new Runnable() {
                            public void run() { listener.onSourcesSaved(urls); }
                        });
                    }
                    respond(sock, "已保存 " + urls.size() + " 个源，电视端立即抓取新增源。可以关闭本页面了。");
                } else {
                    // Both outcomes return status 200, and the page's script shows the body text
                    // either way.
                    respond(sock, "保存失败：地址必须以 http:// 或 https:// 开头且不含空格。");
                }
            } else {
                respond(sock, page(ctx));
            }
        } catch (Throwable t) {
            Log.w(TAG, "配置连接处理失败: " + t);
        } finally {
            try { sock.close(); } catch (Throwable ignore) { }
        }
    }

    /**
     * Writes a complete HTTP/1.0 response: headers in ISO-8859-1 and the body in UTF-8, with
     * Content-Length counted in bytes. For example, 10 CJK characters are 30 bytes.
     */
    private static void respond(Socket sock, String body) throws Exception {
        byte[] data = body.getBytes("UTF-8");
        OutputStream os = sock.getOutputStream();
        String head = "HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n"
                + "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
        os.write(head.getBytes("ISO-8859-1"));
        os.write(data);
        os.flush();
    }

    /**
     * The current extra sources are joined with newlines into the escaped textarea. The button
     * posts them back as urls= plus the encodeURIComponent text, and that is the body handle()
     * passes to decodeForm.
     */
    private static String page(Context ctx) {
        List<String> cur = ExtraSources.list(ctx);
        StringBuilder sb = new StringBuilder();
        for (String s : cur) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(s);
        }
        StringBuilder h = new StringBuilder();
        h.append("<html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'>")
         .append("<title>宁波电视Pro · 直播源配置</title>")
         .append("<style>body{font-family:sans-serif;background:#101c3a;color:#e6ffffff;padding:16px}")
         .append("textarea{width:100%;height:180px;font-size:14px}button{background:#19a6ff;color:#fff;border:0;")
         .append("border-radius:8px;padding:12px 28px;font-size:16px;margin-top:12px}p{line-height:1.5}</style></head><body>")
         .append("<h3>宁波电视Pro · 直播源配置</h3>")
         .append("<p>主源（内置，始终启用）：<br>").append(html(ChannelRepository.LIST_URL())).append("</p>")
         .append("<p>附加源，每行一个（http:// 或 https://）。提交后<b>整体替换</b>电视端的附加源列表，")
         .append("新增的立即抓取并加载到频道列表后面：</p>")
         .append("<textarea id='u'>").append(html(sb.toString())).append("</textarea><br>")
         .append("<button onclick=\"var t=document.getElementById('u');fetch('/save',{method:'POST',")
         .append("body:'urls='+encodeURIComponent(t.value)}).then(r=>r.text()).then(m=>{document.getElementById('m').innerText=m})\">")
         .append("推送到电视</button><p id='m' style='color:#5fd98a'></p>")
         .append("</body></html>");
        return h.toString();
    }

    /** 转义 HTML 特殊字符，防止已保存的地址注入页面。 */
    private static String html(String s) {
        // null becomes the text "null".
        if (s == null) return "null";
        // & is replaced first so the entities added by later replacements are not escaped again;
        // "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** 取首选私网 IPv4（192.168./10./172.），取不到再取任意非回环 IPv4，仍无则 127.0.0.1。 */
    static String lanIp() {
        // The first pass returns the first IPv4 address starting with 192.168., 10. or 172. on an
        // up, non-loopback interface. An address containing a colon is IPv6 and is skipped.
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface ni = ifs.nextElement();
                // If the status check throws, the interface is scanned anyway.
                try { if (!ni.isUp() || ni.isLoopback()) continue; } catch (Throwable ig) { }
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs != null && addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a == null || a.isLoopbackAddress()) continue;
                    String h = a.getHostAddress();
                    if (h == null || h.contains(":")) continue;          // 只要 IPv4
                    if (h.startsWith("192.168.") || h.startsWith("10.") || h.startsWith("172."))
                        return h;
                }
            }
        } catch (Throwable ignore) { }
        // The second pass accepts any IPv4 address outside 127.* when no address matched those
        // prefixes.
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface ni = ifs.nextElement();
                if (!ni.isUp() || ni.isLoopback()) continue;
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs != null && addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    String h = a == null ? null : a.getHostAddress();
                    if (h == null || h.contains(":") || h.startsWith("127.")) continue;
                    return h;
                }
            }
        } catch (Throwable ignore) { }
        // Last resort when no interface yields a usable IPv4 address, or enumeration fails.
        return "127.0.0.1";
    }
}

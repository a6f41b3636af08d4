package com.pelrotec.livetv.data;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class LocalProxyServer {

    /**
     * A single shared instance holds the listener, the node settings and the open connections.
     */
    private static final LocalProxyServer INSTANCE = new LocalProxyServer();
    public static LocalProxyServer get() { return INSTANCE; }

    /**
     * Upper bound in bytes on a request head; readHead returns null once it is passed, and serve
     * then drops the connection.
     */
    private static final int MAX_HEAD = 32768;
    /**
     * Serves both as the client's head-read timeout and as the SOCKS5 tunnel timeout.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;

    private ServerSocket server;
    private String key = "";
    private int port = -1;

    private String nodeHost = "";
    private int nodePort = 0;
    private String nodeUser = "";
    private String nodePass = "";

    /**
     * Holds the client sockets currently being served, guarded by its own monitor because workers
     * add and remove entries without holding the instance lock.
     */
    private final Set<Socket> openConns = new HashSet<Socket>();

    /**
     * Volatile because worker threads read it through shouldDirect while another thread may set
     * it.
     */
    private volatile boolean smart = false;

    private LocalProxyServer() {}

    public void setSmart(boolean smart) { this.smart = smart; }
    public boolean isSmart() { return smart; }

    /**
     * Yields true only when smart mode is on, the host key is non-empty, the host is not a control
     * host and DirectFirst has not marked it as needing the proxy; in every other case the node is
     * used.
     */
    private boolean shouldDirect(String host, int port) {
        if (!smart) return false;
        String key = DirectFirst.hostKey(host + ":" + port);
        if (key.isEmpty()) return false;
        if (isControlHost(key)) return false;
        return !DirectFirst.needsProxy(key);
    }

    /**
     * Control hosts always go through the node, and any exception raised while looking them up
     * also counts as a control host.
     */
    private static boolean isControlHost(String h) {
        try {
            if (h.equals("whatismyip.akamai.com")) return true;
            if (h.equals(ChannelRepository.factoryHost())) return true;
            String listUrl = ChannelRepository.LIST_URL();
            if (listUrl != null && h.equals(DirectFirst.hostKey(listUrl))) return true;
        } catch (Throwable ignored) { return true; }
        return false;
    }

    /**
     * Gives up after a 2-second connect timeout and returns null on any failure, so the caller can
     * fall back to the node.
     */
    private static Socket directConnect(String host, int port) {
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 2000);
            s.setTcpNoDelay(true);
            return s;
        } catch (Throwable t) { return null; }
    }

    /**
     * A failed direct attempt marks the host as needing the proxy, so later shouldDirect calls for
     * it return false and the tunnel is tried at once. Returns null when the tunnel also fails.
     */
    private Socket upstreamFor(final String host, final int port) {
        if (shouldDirect(host, port)) {
            Socket d = directConnect(host, port);
            if (d != null) {
                DiagLog.net("桥 直连 " + Socks5Client.displayHost(host) + ":" + port + " → 成功（不经节点）");
                DirectFirst.markDirectOk(host);
                return d;
            }
            DiagLog.net("桥 直连 " + Socks5Client.displayHost(host) + ":" + port
                    + " → 失败，回落节点（此源之后默认走节点）");
            DirectFirst.markNeedsProxy(host);
        }
        try {
            return Socks5Client.tunnel(nodeHost, nodePort, nodeUser, nodePass, host, port, CONNECT_TIMEOUT_MS);
        } catch (Socks5Client.Failure f) {
            DiagLog.error("桥 ✘ 隧道失败 " + f.getMessage());
            return null;
        }
    }

    /**
     * Accepts only the SOCKS5 type; returns the local listening port, or -1 when the input is
     * invalid or binding fails.
     */
    public synchronized int ensure(int type, String rawHost, int port, String user, String pass) {
        if (type != ProxyConfig.TYPE_SOCKS5) return -1;
        String host = ProxyConfig.cleanHost(rawHost);
        if (!ProxyConfig.isValid(type, host, port)) return -1;
        String u = user == null ? "" : user.trim();
        String p = pass == null ? "" : pass;
        // The key holds host, port, user and password, so only a call for the same node and
        // credentials reuses the running listener.
        String k = host + ":" + port + "|" + u + "|" + p;
        // A repeat call with an identical key and a live listener returns the existing port
        // without touching open connections.
        if (server != null && !server.isClosed() && this.port > 0 && k.equals(key)) {
            return this.port;
        }
        // Any change, even of the password alone, closes the old listener and every client
        // connection it served.
        stopLocked();
        try {
            server = new ServerSocket();
            // Port 0 lets the OS choose a free port, and the loopback address keeps the listener
            // reachable only from this device.
            server.bind(new InetSocketAddress("127.0.0.1", 0));
            this.port = server.getLocalPort();
            this.nodeHost = host;
            this.nodePort = port;
            this.nodeUser = u;
            this.nodePass = p;
            this.key = k;
            // The loop keeps its own listener reference, so after a restart the old thread sees
            // its socket closed and exits rather than serving the new one.
            final ServerSocket listener = server;
            Thread t = new Thread(new Runnable() {
                public void run() { acceptLoop(listener); }
            }, "LocalProxy-accept");
            t.setDaemon(true);
            t.start();
            return this.port;
        } catch (Throwable t) {
            // Resets the fields so that a failed bind leaves port at -1 and the key empty.
            stopLocked();
            return -1;
        }
    }

    public synchronized void stop() { stopLocked(); }

    private void stopLocked() {
        try { if (server != null) server.close(); } catch (Throwable ignore) {}
        server = null;
        port = -1;
        key = "";
        synchronized (openConns) {
            for (Socket s : openConns) { try { s.close(); } catch (Throwable ignore) {} }
            openConns.clear();
        }
    }

    /**
     * Accept errors on an open listener are retried after 50 ms; only closing the listener or an
     * interrupt ends the loop.
     */
    private void acceptLoop(final ServerSocket listener) {
        while (!listener.isClosed()) {
            Socket client;
            try { client = listener.accept(); }
            catch (Throwable t) {
                if (listener.isClosed()) return;
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                continue;
            }
            try { client.setTcpNoDelay(true); } catch (Throwable ignore) {}
            // The socket is registered before its worker starts, so stop can close it even before
            // serve runs; the worker's finally block removes it.
            register(client);
            final Socket c = client;
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    try { serve(c); } finally { unregister(c); }
                }
            }, "LocalProxy-conn");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void serve(Socket client) {
        Socket upstream = null;
        try {
            // 读请求头（带超时，防客户端占着连接不发）。
            client.setSoTimeout(CONNECT_TIMEOUT_MS);
            String head = readHead(client.getInputStream());
            if (head == null) return;
            // 读头成功 → 取消读超时；后续按需建上游
            try { client.setSoTimeout(0); } catch (Throwable ignore) {}
            // 取请求行
            int eol = head.indexOf('\n');
            String requestLine = head.substring(0, eol).trim();

            // Compares the first 8 characters without regard to case, so both "connect " and
            // "CONNECT " start a tunnel.
            if (requestLine.regionMatches(true, 0, "CONNECT ", 0, 8)) {
                // CONNECT host:port HTTP/1.1  → 隧道（HTTPS，不解密）
                String target = requestLine.substring(8).trim();
                int sp = target.indexOf(' ');
                String hp = sp > 0 ? target.substring(0, sp) : target;
                hp = stripScheme(hp);               // 兼容 "https://"
                // For "[::1]:443" this finds the colon right after the bracket, and for "a.b:443"
                // it finds the last colon; a result of 0 or less means there is no host or no
                // port.
                int colon = lastColonOutsideBrackets(hp);
                if (colon <= 0) return;
                String tHost = hp.substring(0, colon).trim();
                int tPort;
                try { tPort = Integer.parseInt(hp.substring(colon + 1).trim()); }
                catch (NumberFormatException nfe) { return; }
                if (tHost.isEmpty()) return;
                upstream = upstreamFor(tHost, tPort);
                if (upstream == null) return;
                DiagLog.net("桥 CONNECT " + Socks5Client.displayHost(tHost) + ":" + tPort);
                // The 200 reply goes out only after the upstream has connected, so a failed tunnel
                // ends with a closed connection and no reply.
                writeSimple(client, "HTTP/1.1 200 Connection established\r\n\r\n");
                pipeBoth(client, upstream);
                return;
            }

            // 绝对 URI 明文：GET http://host[:port]/path HTTP/1.1
            // 三段式切分：方法 / URI / 版本
            int sp0 = requestLine.indexOf(' ');
            if (sp0 < 0) return;
            String method = requestLine.substring(0, sp0);
            String rest = requestLine.substring(sp0 + 1);
            int sp1 = rest.lastIndexOf(' ');
            String absUri = sp1 > 0 ? rest.substring(0, sp1) : rest;      // http://host[:port]/path…
            String version = sp1 > 0 ? rest.substring(sp1 + 1) : "HTTP/1.1";

            String auth = authorityOf(absUri);
            if (auth.isEmpty()) return;
            String host = hostOfAuthority(auth);
            if (host.isEmpty()) return;
            // "a.b:8080" gives 8080, while "a.b" or a port outside 0 to 65535 gives 80.
            final int tPort = portOfAuthority(auth, 80);
            String path = pathOf(absUri);
            if (path.isEmpty()) path = "/";

            upstream = upstreamFor(host, tPort);
            if (upstream == null) return;

            // 改写请求：路径 + 统一 Host + Connection: close（防 keep-alive 串请求）；去掉 Proxy-Connection
            StringBuilder req = new StringBuilder();
            req.append(method).append(' ').append(path).append(' ').append(version).append("\r\n");
            // Lines are split on a bare newline and trimmed, which removes any trailing carriage
            // return before each line is rewritten with CRLF.
            String[] lines = head.substring(head.indexOf('\n') + 1).split("\n");
            boolean hostSeen = false;
            for (String ln : lines) {
                String s = ln.trim();
                if (s.isEmpty()) continue;
                String low = s.toLowerCase(Locale.US);
                if (low.startsWith("connection:") || low.startsWith("proxy-connection:")
                        || low.startsWith("keep-alive:")) continue;       // 丢弃，由我们统一写 close
                // The client's Host line passes through unchanged; the flag only records that one
                // was present.
                if (s.regionMatches(true, 0, "Host:", 0, 5)) { hostSeen = true; req.append(s).append("\r\n"); }
                else req.append(s).append("\r\n");
            }
            // Host a.b on port 8080 gives "Host: a.b:8080", and on port 80 it gives "Host: a.b".
            if (!hostSeen) req.append("Host: ").append(hostForHeader(host, tPort)).append("\r\n");
            req.append("Connection: close\r\n");
            req.append("\r\n");
            OutputStream upOut = upstream.getOutputStream();
            // ISO-8859-1 maps each char back to one byte, undoing the decoding in readHead.
            upOut.write(req.toString().getBytes("ISO-8859-1"));
            upOut.flush();
            // The request body, if any, goes up while the status line is awaited: a server that
            // reads the body first answers only then.
            Thread body = pump(client, upstream);
            body.start();

            // 诊断：读上游状态行并记录，再转发给客户端。
            byte[] statusLine = readStatusLine(upstream);
            DiagLog.net("桥 " + method + " " + shortPath(host, tPort, path)
                    + (statusLine != null ? " → " + new String(statusLine, "ISO-8859-1").trim() : " → (无状态行)"));
            if (statusLine != null && statusLine.length > 0) {
                try { OutputStream o = client.getOutputStream(); o.write(statusLine); o.flush(); }
                catch (Throwable ignore) {}
            }

            Thread down = pump(upstream, client);
            down.start();
            // Waits for both directions; the finally block then closes both sockets.
            try { down.join(); body.join(); } catch (InterruptedException ignored) {}
        } catch (Socks5Client.Failure f) {
            DiagLog.error("桥 ✘ 隧道失败 " + f.getMessage());
            // A tunnel failure raised during serve is answered with 502; other errors just close
            // the connection.
            try { writeSimple(client, "HTTP/1.1 502 Bad Gateway\r\n\r\n"); } catch (Throwable ignore) {}
        } catch (Throwable ignore) {
            // 其它失败以连接关闭收束。
        } finally {
            Socks5Client.closeQuietly(upstream);
            Socks5Client.closeQuietly(client);
        }
    }

    /** 读上游响应的状态行（有字节上限，到首个 \r\n 为止），失败时返回已读部分。 */
    private static byte[] readStatusLine(Socket up) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            up.setSoTimeout(4000);
            InputStream in = up.getInputStream();
            // Reads at most 513 bytes one at a time and stops at CRLF or end of stream; the
            // 4-second timeout ends the wait on a silent upstream and returns the bytes read so
            // far.
            for (int i = 0; i <= 512; i++) {
                int b = in.read();
                if (b < 0) break;
                buf.write(b);
                int n = buf.size();
                if (n >= 2) {
                    byte[] tmp = buf.toByteArray();
                    if (tmp[n - 1] == (byte) '\n' && tmp[n - 2] == (byte) '\r') break;
                }
            }
            return buf.size() > 0 ? buf.toByteArray() : null;
        } catch (Throwable ignore) {
            return buf.size() > 0 ? buf.toByteArray() : null;
        } finally {
            // Clears the timeout so the downstream pump can wait for the body without a limit.
            try { up.setSoTimeout(0); } catch (Throwable ignore) {}
        }
    }

    private static String shortPath(String host, int port, String path) {
        String base = Socks5Client.displayHost(host) + (port == 80 ? "" : ":" + port);
        String p = path == null ? "/" : path;
        // Paths longer than 120 characters are cut and marked with an ellipsis so log lines stay
        // short.
        return base + (p.length() > 120 ? p.substring(0, 120) + "…" : p);
    }

    /** 去掉 URI 前的 scheme（"scheme://"），返回 authority+path。 */
    private static String stripScheme(String uri) {
        if (uri == null) return "";
        String s = uri.trim();
        int i = s.indexOf("://");
        if (i >= 0) return s.substring(i + 3);
        return s;
    }

    /** 取 authority（去 scheme 后到第一个 / ? # 之前）。 */
    private static String authorityOf(String uri) {
        String s = stripScheme(uri);
        int end = s.length();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '/' || c == '?' || c == '#') { end = i; break; }
        }
        return s.substring(0, end).trim();
    }

    /** 从 authority 取 host（不含端口/[]），支持 [ipv6]。 */
    private static String hostOfAuthority(String auth) {
        String a = auth == null ? "" : auth.trim();
        if (a.isEmpty()) return "";
        // "[::1]:8080" yields "::1"; a missing closing bracket yields an empty host, which makes
        // serve drop the request.
        if (a.startsWith("[")) {
            int rb = a.indexOf(']');
            if (rb < 0) return "";
            return a.substring(1, rb);
        }
        int c = a.indexOf(':');
        return c >= 0 ? a.substring(0, c) : a;
    }

    /** 从 authority 取端口，缺省 defPort；支持 [ipv6]:port。 */
    private static int portOfAuthority(String auth, int defPort) {
        String a = auth == null ? "" : auth.trim();
        if (a.isEmpty()) return defPort;
        int c;
        if (a.startsWith("[")) {
            int rb = a.indexOf(']');
            if (rb < 0) return defPort;
            c = a.indexOf(':', rb);
        } else {
            c = a.indexOf(':');
        }
        if (c < 0) return defPort;
        try {
            int p = Integer.parseInt(a.substring(c + 1).trim());
            return (p < 0 || p > 65535) ? defPort : p;
        } catch (NumberFormatException e) {
            return defPort;
        }
    }

    /** 取路径+查询（绝对 URI → /path；已是路径则原样）。 */
    private static String pathOf(String uri) {
        String s = stripScheme(uri);
        int slash = s.indexOf('/');
        // "a.b?q=1" yields "/?q=1", and "a.b" yields "/".
        if (slash < 0) {
            int q = s.indexOf('?');
            return q >= 0 ? "/" + s.substring(q) : "/";
        }
        return s.substring(slash);
    }

    /** 只在方括号外找最后一个冒号（支持 [ipv6]:port）。 */
    private static int lastColonOutsideBrackets(String s) {
        // For a bracketed host only a colon after the bracket counts, so "[::1]" without a port
        // gives -1.
        if (s == null || s.isEmpty()) return -1;
        if (s.startsWith("[")) {
            int rb = s.indexOf(']');
            if (rb < 0) return -1;
            return s.indexOf(':', rb);
        }
        return s.lastIndexOf(':');
    }

    private static String hostForHeader(String host, int port) {
        String h = Socks5Client.displayHost(host);
        // The default port 80 is left out, as HTTP Host headers expect.
        return (port > 0 && port != 80) ? h + ":" + port : h;
    }

    /** 读请求头，直到空行（\r\n\r\n 或 \n\n）为止；超长或为空返回 null。 */
    private static String readHead(InputStream in) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            while (true) {
                int b = in.read();
                if (b < 0) break;
                buf.write(b);
                int n = buf.size();
                if (n >= 4) {
                    byte[] tmp = buf.toByteArray();
                    // A bare double newline is also accepted as the end of the head.
                    if (tmp[n - 1] == '\n' && tmp[n - 2] == '\n') break;          // \n\n（lenient）
                    if (n >= 4 && tmp[n - 1] == '\n' && tmp[n - 2] == '\r'
                            && tmp[n - 3] == '\n' && tmp[n - 4] == '\r') break;   // \r\n\r\n
                }
                // Past 32768 bytes the head is treated as invalid and null is returned.
                if (buf.size() > MAX_HEAD) return null;
            }
            // End of stream before any byte gives null; end of stream partway through returns the
            // partial head.
            if (buf.size() == 0) return null;
            return new String(buf.toByteArray(), "ISO-8859-1");
        } catch (Throwable t) { return null; }
    }

    private static void writeSimple(Socket s, String text) {
        try {
            OutputStream o = s.getOutputStream();
            o.write(text.getBytes("ISO-8859-1"));
            o.flush();
        } catch (Throwable ignore) {}
    }

    /**
     * Blocks until both directions end, then closes both sockets.
     */
    private static void pipeBoth(final Socket a, final Socket b) {
        Thread t1 = pump(a, b);
        Thread t2 = pump(b, a);
        t1.start(); t2.start();
        try { t1.join(); } catch (InterruptedException ignored) {}
        try { t2.join(); } catch (InterruptedException ignored) {}
        Socks5Client.closeQuietly(a);
        Socks5Client.closeQuietly(b);
    }

    private static Thread pump(final Socket from, final Socket to) {
        return new Thread(new Runnable() {
            public void run() {
                // 16 KB buffer, flushed after every chunk so streamed data reaches the other side
                // without delay.
                byte[] b = new byte[16384];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int n;
                    // 对偶发 SocketTimeout 容忍继续读；对端关闭时读到 -1，循环结束。
                    for (;;) {
                        try { n = in.read(b); }
                        catch (SocketTimeoutException ste) { continue; }
                        if (n < 0) break;
                        out.write(b, 0, n);
                        out.flush();
                    }
                } catch (Throwable ignored) {
                } finally {
                    // Passes the end on, so the other direction's reader sees it and ends too.
                    try { to.shutdownOutput(); } catch (Throwable ignore) {}
                }
            }
        });
    }

    /**
     * register and unregister share the openConns monitor with stopLocked, so a stop never
     * iterates the set while a worker is changing it.
     */
    private void register(Socket s) { synchronized (openConns) { openConns.add(s); } }
    private void unregister(Socket s) { synchronized (openConns) { openConns.remove(s); } }
}

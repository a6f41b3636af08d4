/*
 * Probes a proxy node and turns each outcome into a Result that carries a success flag, a short
 * message, a detail, the elapsed milliseconds and a stage number showing where the attempt
 * stopped. test opens a TCP connection to the node and, unless only the port is checked, runs a
 * SOCKS5 or HTTP CONNECT handshake toward a target. testRealPath instead fetches a probe URL
 * through the node, using Socks5Client for SOCKS5 and java.net.Proxy for other types. Stage 0
 * marks rejected input, 1 the TCP step, 2 the handshake, 3 refused forwarding, 4 success and 5
 * failures on the real path. The remaining static helpers turn Results into dialog text, list
 * rows, colors and batch summaries.
 */
package com.pelrotec.livetv.data;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public final class ProxyTest {

    // 系统属性 livetv.probe.host / livetv.probe.port 可改指别处（如本机）。
    public static final String DEFAULT_TARGET_HOST = System.getProperty("livetv.probe.host", "223.5.5.5");
    /**
     * Both defaults are read once when the class loads, so setting the properties later changes
     * nothing; Integer.getInteger falls back to the literal when the property is absent or not a
     * number.
     */
    public static final int DEFAULT_TARGET_PORT = Integer.getInteger("livetv.probe.port", 53);
    /**
     * Used for both the connect and read timeouts, and substituted whenever a caller passes zero
     * or a negative timeout.
     */
    public static final int DEFAULT_TIMEOUT_MS = 6000;
    /** 走真实业务链路探测时用的 URL（204 空响应）。第一条不通时依次试下一条。 */
    public static final String[] PROBE_URLS = new String[] {
            "http://connect.rom.miui.com/generate_204",
            "http://wifi.vivo.com.cn/generate_204"
    };

    private ProxyTest() {
    }

    /**
     * Immutable outcome of one probe. stage is 0 for rejected input, 1 for a TCP failure, 2 for a
     * handshake failure, 3 for refused forwarding, 4 for every success made through ok(), and 5
     * for real-path failures not placed in 1-3.
     */
    public static final class Result {
        public final boolean ok;
        public final String message;
        public final String detail;
        public final long millis;
        public final int stage;

        /**
         * A null message or detail becomes an empty string, so line, hint and prettyText can call
         * isEmpty and trim without null checks.
         */
        public Result(boolean ok, String message, String detail, long millis, int stage) {
            this.ok = ok;
            this.message = message == null ? "" : message;
            this.detail = detail == null ? "" : detail;
            this.millis = millis;
            this.stage = stage;
        }

        /**
         * Builds the one-line verdict; for example, a success taking 230 ms gives "✔ <message> ·
         * 230 毫秒". A millis value of 0 is left out, which is what elapsed produces when the clock
         * went backwards.
         */
        public String line() {
            StringBuilder sb = new StringBuilder();
            sb.append(ok ? "✔ " : "✘ ").append(message);
            if (millis > 0) {
                sb.append(" · ").append(millis).append(" 毫秒");
            }
            return sb.toString();
        }

        /** 失败时给用户的下一步建议；阶段 1-3 给固定建议，其它阶段直接返回 detail。 */
        public String hint() {
            if (ok) {
                return detail;
            }
            switch (stage) {
                case 1:
                    // Only stage 1 appends the detail, on its own line, because connect failures
                    // keep the specific cause (timeout, DNS, refused port) in the detail.
                    return "检查地址是否写错、端口是否填对、节点是否已到期。" + (detail.isEmpty() ? "" : "\n细节：" + detail);
                case 2:
                    return "端口通了，但协议握手失败：多半是协议选错（SOCKS5/HTTP），或者账号密码不对。";
                case 3:
                    return "节点接受了连接，但拒绝转发到目标 —— 节点可能限制了出口，或需要付费/白名单。";
                default:
                    return detail;
            }
        }
    }

    // ==================== 便利工厂 ====================

    private static Result ok(String message, String detail, long startMs) {
        // Successes always carry stage 4, a value that no failure in this class uses; rowText and
        // rowColor still branch on ok rather than on stage.
        return new Result(true, message, detail, elapsed(startMs), 4);
    }

    private static Result fail(String message, String detail, long startMs, int stage) {
        return new Result(false, message, detail, elapsed(startMs), stage);
    }

    private static long elapsed(long startMs) {
        // The result is clamped to 0 when the wall clock steps backwards during a probe; for
        // example, a start of 1000 and a now of 990 give 0 instead of -10.
        long v = System.currentTimeMillis() - startMs;
        return v < 0 ? 0 : v;
    }

    // ==================== 测试入口 ====================

    /** 使用默认目标与超时的完整握手测试。 */
    public static Result test(int type, String host, int port, String username, String password) {
        // Runs the full handshake against the default target and timeout; tcpOnly false means the
        // SOCKS5 or HTTP exchange runs after the port opens.
        return test(type, host, port, username, password,
                DEFAULT_TARGET_HOST, DEFAULT_TARGET_PORT, DEFAULT_TIMEOUT_MS, false);
    }

    public static Result testTcpOnly(int type, String host, int port) {
        // Checks only that the node's port accepts a TCP connection; no handshake is sent, so the
        // credentials are passed as null.
        return test(type, host, port, null, null, DEFAULT_TARGET_HOST, DEFAULT_TARGET_PORT, DEFAULT_TIMEOUT_MS, true);
    }

    /**
     * Validation, connect and handshake run in that order, and each step reports its own stage so
     * the user can tell a typo from a wrong protocol. startedAt is taken first, so the reported
     * milliseconds include the DNS lookup and the connect.
     */
    public static Result test(int type, String host, int port,
                              String username, String password,
                              String targetHost, int targetPort, int timeoutMs,
                              boolean tcpOnly) {
        long startedAt = System.currentTimeMillis();
        // The cleaned address, not the raw input, is used for validation, for connecting and in
        // every message.
        String cleanHost = ProxyConfig.cleanHost(host);

        if (type == ProxyConfig.TYPE_NONE) {
            return fail("没有选择协议", "请先选 SOCKS5 或 HTTP", startedAt, 0);
        }
        if (cleanHost.isEmpty()) {
            return fail("没有填写地址", "请在「服务器地址」里填节点 IP 或域名", startedAt, 0);
        }
        if (port < 1 || port > 65535) {
            return fail("端口不合法", "端口要在 1-65535 之间", startedAt, 0);
        }
        // A bad timeout, target host or target port is silently replaced by its default, whereas a
        // bad node port fails at stage 0.
        if (timeoutMs <= 0) timeoutMs = DEFAULT_TIMEOUT_MS;
        String target = (targetHost == null || targetHost.trim().isEmpty())
                ? DEFAULT_TARGET_HOST : targetHost.trim();
        if (targetPort < 1 || targetPort > 65535) targetPort = DEFAULT_TARGET_PORT;

        // The socket is created unconnected so that connect can take an explicit timeout; the
        // connecting constructor has no timeout parameter.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(cleanHost, port), timeoutMs);
            // The read timeout is set after connecting and bounds every handshake read, so readN
            // or readLine give up on a silent node after timeoutMs and the handshake reports no
            // reply.
            socket.setSoTimeout(timeoutMs);
        } catch (SocketTimeoutException e) {
            // Specific exceptions are caught before Throwable to give cause-specific messages.
            // Each branch closes the socket itself because the finally below only covers the
            // handshake block.
            closeQuietly(socket);
            // Integer division: the default of 6000 ms prints as 6 seconds, and 2500 ms would
            // print as 2.
            return fail("连接超时（" + (timeoutMs / 1000) + " 秒）",
                    "地址或端口可能不对，或节点被墙", startedAt, 1);
        } catch (UnknownHostException e) {
            closeQuietly(socket);
            return fail("域名解析失败",
                    "找不到主机 " + safeHost(cleanHost) + "，检查是否拼错或本机 DNS 有问题",
                    startedAt, 1);
        } catch (ConnectException e) {
            closeQuietly(socket);
            return fail("端口拒绝连接",
                    "节点在 " + safeHost(cleanHost) + ":" + port + " 上没有服务，检查端口",
                    startedAt, 1);
        } catch (Throwable t) {
            closeQuietly(socket);
            // String.valueOf stops a null exception message from failing here; it shows as the
            // text "null".
            return fail("连接失败", String.valueOf(t.getMessage()), startedAt, 1);
        }

        if (tcpOnly) {
            // Port-only mode ends here with a success and closes the socket without sending any
            // protocol bytes.
            closeQuietly(socket);
            return ok("端口连通（未做协议握手）", "地址 " + safeHost(cleanHost) + ":" + port, startedAt);
        }

        // Anything thrown during a handshake, such as an IOException on write, becomes a stage 2
        // failure, and the finally closes the socket on every outcome.
        try {
            Result handshake;
            // Every type other than HTTP that got past the NONE check takes the SOCKS5 path.
            if (type == ProxyConfig.TYPE_HTTP) {
                handshake = handshakeHttp(socket, cleanHost, port, username, password,
                        target, targetPort, startedAt);
            } else {
                handshake = handshakeSocks5(socket, cleanHost, port, username, password,
                        target, targetPort, startedAt);
            }
            return handshake;
        } catch (Throwable t) {
            return fail("握手异常", String.valueOf(t.getMessage()), startedAt, 2);
        } finally {
            closeQuietly(socket);
        }
    }

    /**
     * 真实业务链路探测：经节点实际访问探测 URL。
     * 指定了 probeUrl 时只测它，否则依次试 PROBE_URLS，全部失败时汇总各自的错因。
     */
    public static Result testRealPath(int type, String host, int port,
                                      String username, String password,
                                      String probeUrl, int timeoutMs) {
        long startedAt = System.currentTimeMillis();
        String cleanHost = ProxyConfig.cleanHost(host);
        // Unlike test, validation is left entirely to ProxyConfig.isValid, and any failure gets
        // one generic stage 0 message.
        if (!ProxyConfig.isValid(type, cleanHost, port)) {
            return fail("节点没填完整", "需要协议 + 地址 + 端口", startedAt, 0);
        }
        if (timeoutMs <= 0) timeoutMs = DEFAULT_TIMEOUT_MS;
        // SOCKS5 goes through Socks5Client so that failures can be split into the node, handshake
        // and forwarding stages.
        if (type == ProxyConfig.TYPE_SOCKS5) {
            if (probeUrl != null && !probeUrl.trim().isEmpty()) {
                return probeSocks5Staged(cleanHost, port, username, password,
                        probeUrl.trim(), timeoutMs, startedAt);
            }
            StringBuilder all = new StringBuilder();
            // Probe URLs are tried in order, and the first success is returned at once. startedAt
            // is shared, so a first URL timing out after 6000 ms followed by a second succeeding
            // 300 ms later reports about 6300 ms.
            for (int i = 0; i < PROBE_URLS.length; i++) {
                Result r = probeSocks5Staged(cleanHost, port, username, password,
                        PROBE_URLS[i], timeoutMs, startedAt);
                if (r.ok) return r;
                if (all.length() > 0) all.append("；");
                // The summary holds one "host → message" entry per URL, joined by "；".
                all.append(urlHost(PROBE_URLS[i])).append(" → ").append(r.message);
            }
            // hint returns the detail for stage 5, so prettyText shows this per-URL summary as the
            // advice.
            return fail("代理链路不通", all.toString(), startedAt, 5);
        }
        // 其它协议：经 java.net.Proxy 直接请求探测 URL
        if (probeUrl != null && !probeUrl.trim().isEmpty()) {
            return probeOnce(type, cleanHost, port, username, password,
                    probeUrl.trim(), timeoutMs, startedAt);
        }
        StringBuilder all = new StringBuilder();
        // Uses the same first-success loop as the SOCKS5 branch, calling probeOnce for each URL.
        for (int i = 0; i < PROBE_URLS.length; i++) {
            Result r = probeOnce(type, cleanHost, port, username, password,
                    PROBE_URLS[i], timeoutMs, startedAt);
            if (r.ok) return r;
            if (all.length() > 0) all.append("；");
            all.append(urlHost(PROBE_URLS[i])).append(" → ").append(r.message);
        }
        return fail("代理链路不通", all.toString(), startedAt, 5);
    }

    /** SOCKS5 链路探测：经节点建立到目标 80 端口的隧道，再发一条极小的 HTTP 请求，按失败阶段区分错因。 */
    private static Result probeSocks5Staged(String proxyHost, int proxyPort,
                                            String username, String password,
                                            String probeUrl, int timeoutMs, long startedAt) {
        String host = urlHost(probeUrl);
        // urlHost gives null for a string without a host part, and in that case the raw probe
        // string becomes the tunnel target.
        if (host == null || host.isEmpty()) host = probeUrl;
        Socket s = null;
        try {
            // The tunnel always targets port 80, whatever port the probe URL names, because a
            // plain HTTP request is written next.
            s = Socks5Client.tunnel(proxyHost, proxyPort, username, password, host, 80, timeoutMs);
            try {
                // The timeout is applied again on the tunnelled socket so the HTTP read is bounded
                // by the same limit.
                s.setSoTimeout(timeoutMs);
                OutputStream os = s.getOutputStream();
                // The request path is fixed, and Connection: close asks the server to end the
                // exchange after a single reply.
                String req = "GET /generate_204 HTTP/1.1\r\n"
                        + "Host: " + host + "\r\n"
                        + "User-Agent: NBTV-Proxy-Probe\r\n"
                        + "Connection: close\r\n\r\n";
                os.write(req.getBytes("ISO-8859-1"));
                os.flush();
                // Only the status line is read, capped at 512 characters. parseHttpCode returns -1
                // for an empty or malformed line, so any positive code counts as success whatever
                // its value.
                int code = parseHttpCode(readLine(s.getInputStream(), 512));
                if (code > 0) {
                    return ok("链路可用 · 代理已生效（HTTP " + code + " · " + host + "）",
                            "经 " + ProxyConfig.describe(1, proxyHost, proxyPort,
                            username, password) + " 成功访问 " + probeUrl, startedAt);
                }
                return fail("隧道已建立但无 HTTP 响应",
                        "节点能连到目标，但目标没回 HTTP —— 少见，可换网络再试", startedAt, 5);
            } catch (SocketTimeoutException e) {
                // A read timeout after a successful tunnel points at the target site or the node's
                // exit rather than the node itself, so the stage is 5 and not 1-3.
                return fail("隧道已建立但 HTTP 超时",
                        "CONNECT 成功、HTTP 无响应 —— 目标站点慢或节点出口不稳", startedAt, 5);
            }
        } catch (Socks5Client.Failure f) {
            // 阶段 1：连不上节点；阶段 2：SOCKS5 握手失败；其它：节点连不到目标
            switch (f.stage) {
                // Socks5Client's stages map onto this class's stages 1, 2 and 3, so hint gives the
                // same advice as the handshake test; STAGE_CONNECT and any unknown stage both
                // become 3.
                case Socks5Client.STAGE_TCP:
                    return fail("连不上节点", f.getMessage()
                            + " —— 检查节点是否在线、IP/端口是否对、电视网络是否正常", startedAt, 1);
                case Socks5Client.STAGE_HANDSHAKE:
                    return fail("SOCKS5 握手失败", f.getMessage()
                            + " —— 协议多半选错了（SOCKS5/HTTP）或账号密码不对", startedAt, 2);
                case Socks5Client.STAGE_CONNECT:
                default:
                    return fail("节点连不到目标", f.getMessage(), startedAt, 3);
            }
        } catch (Throwable t) {
            // The exception class name is included because the message alone can be null.
            return fail("链路测试异常", t.getClass().getSimpleName() + ": " + t.getMessage(),
                    startedAt, 5);
        } finally {
            // s stays null when tunnel throws, so only an opened tunnel is closed.
            if (s != null) closeQuietly(s);
        }
    }

    /** 走真实业务链路探测。经 java.net.Proxy 的代码路径。 */
    private static Result probeOnce(int type, String host, int port,
                                    String username, String password,
                                    String probeUrl, int timeoutMs, long startedAt) {
        HttpURLConnection conn = null;
        try {
            // ProxyConfig turns the type into a java.net.Proxy, and the request below goes through
            // it.
            Proxy proxy = ProxyConfig.buildProxy(type, host, port);
            URL url = new URL(probeUrl);
            conn = (HttpURLConnection) url.openConnection(proxy);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            // Redirects are not followed, so a 3xx from the probe site is itself the answer and
            // counts as success below.
            conn.setInstanceFollowRedirects(false);
            // Credentials go in a Basic Proxy-Authorization header; for example, user a with
            // password b encodes "a:b" as YTpi.
            if (ProxyConfig.needsAuth(username, password)) {
                conn.setRequestProperty("Proxy-Authorization", "Basic " + base64(
                        (username == null ? "" : username) + ":" + (password == null ? "" : password)));
            }
            // getResponseCode sends the request and blocks for at most the connect timeout plus
            // the read timeout.
            int code = conn.getResponseCode();
            // The node's own answers are failures, read as in the CONNECT handshake.
            if (code == 407) {
                return fail("需要代理认证", "节点要求账号密码，或账号密码不对", startedAt, 2);
            }
            // A gateway error means the node answered but could not reach the site, the same
            // reading as stage 3 in handshakeHttp.
            if (code == 502 || code == 503 || code == 504) {
                return fail("节点无法转发", "节点自己连不上目标（HTTP " + code + "）", startedAt, 3);
            }
            // Any other status, including a 4xx from the probe site, shows the path works, because
            // the response came back through the node.
            String probeHost = urlHost(probeUrl);
            return ok("链路可用 · 代理已生效（HTTP " + code + " · " + probeHost + "）",
                    "经 " + ProxyConfig.describe(type, host, port, username, password)
                            + " 成功访问 " + probeUrl,
                    startedAt);
        } catch (UnknownHostException e) {
            // The exception message is matched against the node host. A match means the node's own
            // address did not resolve (stage 1); otherwise the probe site failed to resolve
            // locally (stage 5).
            if (String.valueOf(e.getMessage()).contains(host)) {
                return fail("节点地址解析失败",
                        "地址 " + safeHost(host) + " 解析不出 IP —— 检查是否拼错、或本机 DNS 不可用",
                        startedAt, 1);
            }
            return fail("目标域名解析失败",
                    urlHost(probeUrl) + " 本机 DNS 解析不出（可能被污染）", startedAt, 5);
        } catch (SocketTimeoutException e) {
            return fail("链路超时（" + (timeoutMs / 1000) + " 秒）",
                    "节点可能不通，或它访问不了 " + urlHost(probeUrl), startedAt, 5);
        } catch (Throwable t) {
            return fail("链路失败", t.getClass().getSimpleName() + ": " + t.getMessage(),
                    startedAt, 5);
        } finally {
            if (conn != null) {
                // disconnect is wrapped so that a cleanup error cannot replace the Result already
                // returned.
                try { conn.disconnect(); } catch (Throwable ignore) { }
            }
        }
    }

    private static String urlHost(String url) {
        try {
            return new URI(url).getHost();
        } catch (Throwable t) {
            return url;
        }
    }

    // ============================================================
    // SOCKS5 握手
    // ============================================================

    private static Result handshakeSocks5(Socket socket, String host, int port,
                                          String username, String password,
                                          String targetHost, int targetPort,
                                          long startedAt) throws Exception {
        // Buffered, so each message leaves in one segment at its flush, as in Socks5Client.
        OutputStream out = new java.io.BufferedOutputStream(socket.getOutputStream());
        InputStream in = socket.getInputStream();
        // Username/password auth is offered only when needsAuth reports credentials; otherwise
        // no-auth is the only method offered.
        boolean authAvailable = ProxyConfig.needsAuth(username, password);

        // 问候：提议认证方法
        byte[] methods = authAvailable
                ? new byte[]{(byte) 0x00, (byte) 0x02}
                : new byte[]{(byte) 0x00};
        // The greeting is the version, the method count and then the methods: with credentials the
        // bytes are 05 02 00 02, and without them 05 01 00.
        out.write(new byte[]{(byte) 0x05, (byte) methods.length});
        out.write(methods);
        out.flush();

        // readN returns null on a timeout, on an error or when the stream ends at once, and all
        // three are reported as no reply.
        byte[] reply = readN(in, 2);
        if (reply == null) {
            return fail("节点无响应",
                    "连上了但没有回握手包", startedAt, 2);
        }
        // A first byte other than 5 means the port speaks some other protocol; for example, an
        // HTTP proxy replying "HTTP/1.1 …" is reported as 0x48.
        if ((reply[0] & 0xFF) != 0x05) {
            return fail("协议不对",
                    String.format(Locale.US, "对方首字节是 0x%02X，不是 SOCKS5 —— 协议选错了？",
                            reply[0] & 0xFF), startedAt, 2);
        }
        int selected = reply[1] & 0xFF;
        // 0xFF means the node accepted none of the offered methods.
        if (selected == 0xFF) {
            return fail("认证方式不被接受",
                    "节点拒绝了无认证，但你也没填账号密码", startedAt, 2);
        }

        if (selected == 0x02) {
            // A node that picks 0x02 when only no-auth was offered is reported as needing
            // credentials instead of being sent an empty login.
            if (!authAvailable) {
                return fail("节点要求账号密码",
                        "这个节点需要认证，请在下方填写账号和密码", startedAt, 2);
            }
            // Lengths are counted in UTF-8 bytes because each field has a one-byte length prefix,
            // so 100 Chinese characters take 300 bytes and are rejected.
            byte[] user = (username == null ? "" : username).getBytes("UTF-8");
            byte[] pass = (password == null ? "" : password).getBytes("UTF-8");
            if (user.length > 255 || pass.length > 255) {
                return fail("账号或密码过长", "SOCKS5 限制 255 字节以内", startedAt, 2);
            }
            // Sub-negotiation order: version 1, user length, user, password length, password, all
            // sent at one flush.
            out.write(new byte[]{(byte) 0x01, (byte) user.length});
            out.write(user);
            out.write((byte) pass.length);
            out.write(pass);
            out.flush();
            byte[] authReply = readN(in, 2);
            if (authReply == null) {
                return fail("认证无响应", "发出账号密码后节点没回包", startedAt, 2);
            }
            // Only the status byte is checked, and any non-zero value means the node rejected the
            // credentials.
            if ((authReply[1] & 0xFF) != 0x00) {
                return fail("账号或密码错误", "节点拒绝了认证", startedAt, 2);
            }
        }

        // CONNECT 到目标
        byte[] targetBytes = targetHost.getBytes("UTF-8");
        // The name has to fit the single length byte of a domain-type address.
        if (targetBytes.length > 255) {
            return fail("探测目标过长", "内部错误：目标域名超 255 字节", startedAt, 3);
        }
        // Seven fixed bytes surround the name (VER, CMD, RSV, ATYP, length and two port bytes), so
        // target "a.b" gives a 10-byte request.
        byte[] req = new byte[7 + targetBytes.length];
        int idx = 0;
        req[idx++] = (byte) 0x05; // VER
        req[idx++] = (byte) 0x01; // CMD = CONNECT
        req[idx++] = (byte) 0x00; // RSV
        req[idx++] = (byte) 0x03; // ATYP = 域名
        req[idx++] = (byte) targetBytes.length;
        System.arraycopy(targetBytes, 0, req, idx, targetBytes.length);
        idx += targetBytes.length;
        // The port is written big-endian, so 8080 becomes 0x1F followed by 0x90.
        req[idx++] = (byte) ((targetPort >> 8) & 0xFF);
        req[idx++] = (byte) (targetPort & 0xFF);
        out.write(req);
        out.flush();

        // Only VER, REP, RSV and ATYP are read; the bound address that follows is never consumed
        // because the socket is closed right after.
        byte[] resp = readN(in, 4);
        if (resp == null) {
            return fail("CONNECT 无响应", "节点没有回应连接请求", startedAt, 3);
        }
        // REP 0 means the node opened the connection; socks5Reason turns any other value into
        // text.
        if ((resp[1] & 0xFF) != 0x00) {
            return fail("节点拒绝转发",
                    socks5Reason(resp[1] & 0xFF), startedAt, 3);
        }
        return ok("节点可用 · " + ProxyConfig.typeName(ProxyConfig.TYPE_SOCKS5),
                "已成功建立到 " + safeHost(targetHost) + ":" + targetPort + " 的隧道", startedAt);
    }

    /**
     * Maps a SOCKS5 reply code to user text; unknown codes are shown in hex, so 9 gives "未知原因
     * (0x09)".
     */
    public static String socks5Reason(int code) {
        switch (code) {
            case 0x01: return "节点一般性失败";
            case 0x02: return "规则不允许连接";
            case 0x03: return "网络不可达";
            case 0x04: return "主机不可达";
            case 0x05: return "连接被拒绝";
            case 0x06: return "TTL 过期";
            case 0x07: return "命令不支持";
            case 0x08: return "地址类型不支持";
            default:
                return String.format(Locale.US, "未知原因 (0x%02X)", code);
        }
    }

    // ============================================================
    // HTTP CONNECT 握手
    // ============================================================

    private static Result handshakeHttp(Socket socket, String host, int port,
                                        String username, String password,
                                        String targetHost, int targetPort,
                                        long startedAt) throws Exception {
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();

        StringBuilder req = new StringBuilder();
        // The request line and the Host header both use host:port form, for example "CONNECT
        // a.b:443 HTTP/1.1".
        req.append("CONNECT ").append(targetHost).append(':').append(targetPort)
                .append(" HTTP/1.1\r\n")
                .append("Host: ").append(targetHost).append(':').append(targetPort).append("\r\n");
        if (ProxyConfig.needsAuth(username, password)) {
            String credential = (username == null ? "" : username) + ":"
                    + (password == null ? "" : password);
            // Uses the same Basic scheme as probeOnce: the credential is joined with a colon and
            // then Base64-encoded.
            String encoded = base64(credential);
            req.append("Proxy-Authorization: Basic ").append(encoded).append("\r\n");
        }
        // The blank line ends the headers; without it the node would keep waiting and the status
        // read would time out.
        req.append("Proxy-Connection: keep-alive\r\n\r\n");
        out.write(req.toString().getBytes("ISO-8859-1"));
        out.flush();

        // Only the status line is examined, and the headers after it are never read.
        String statusLine = readLine(in, 512);
        if (statusLine == null || statusLine.isEmpty()) {
            return fail("节点无响应", "连上了但没有回应 CONNECT 请求", startedAt, 2);
        }
        // 200 means the tunnel is up, 407 means credentials are needed, and 403 and 502-504 are
        // stage 3 refusals. Anything else, including a -1 parse result, is a stage 2 failure that
        // quotes the raw line.
        int code = parseHttpCode(statusLine);
        if (code == 200) {
            return ok("节点可用 · " + ProxyConfig.typeName(ProxyConfig.TYPE_HTTP),
                    "已成功建立到 " + safeHost(targetHost) + ":" + targetPort + " 的隧道", startedAt);
        }
        if (code == 407) {
            return fail("需要代理认证", "节点要求账号密码，请填写后重试", startedAt, 2);
        }
        if (code == 403) {
            return fail("节点拒绝访问", "节点白名单/权限限制，不允许连此目标", startedAt, 3);
        }
        if (code == 502 || code == 503 || code == 504) {
            return fail("节点无法转发",
                    "节点自己连不上目标（HTTP " + code + "）", startedAt, 3);
        }
        return fail("握手失败",
                "节点返回：" + statusLine.trim(), startedAt, 2);
    }

    /**
     * Takes the digits after the first run of spaces: "HTTP/1.1 200 Connection established" gives
     * 200, while "HTTP/1.1 OK" or a line without a space gives -1.
     */
    public static int parseHttpCode(String statusLine) {
        if (statusLine == null) return -1;
        String s = statusLine.trim();
        int sp = s.indexOf(' ');
        if (sp < 0) return -1;
        int start = sp + 1;
        while (start < s.length() && s.charAt(start) == ' ') start++;
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
        if (end <= start) return -1;
        // The catch covers digit runs too long for an int, such as ten nines.
        try {
            return Integer.parseInt(s.substring(start, end));
        } catch (Throwable t) {
            return -1;
        }
    }

    // ============================================================
    // 字节读写小工具
    // ============================================================

    private static byte[] readN(InputStream in, int n) {
        // Loops because one read may return fewer bytes than asked for. At end of stream it
        // returns null if nothing arrived, or a shorter array otherwise; any exception, including
        // a read timeout, yields null.
        byte[] buf = new byte[n];
        int filled = 0;
        while (filled < n) {
            try {
                int read = in.read(buf, filled, n - filled);
                if (read < 0) {
                    return filled == 0 ? null : Arrays.copyOf(buf, filled);
                }
                filled += read;
            } catch (Throwable t) {
                return null;
            }
        }
        return buf;
    }

    /** 读一行（到 \n 为止），最多 max 个字符；流结束或出错且未读到内容时返回 null。 */
    public static String readLine(InputStream in, int max) {
        // Reads one byte per call so nothing past the line is consumed. It drops every \r and
        // widens each byte straight to a char, so only Latin-1 text survives intact. Reaching max
        // returns what was read so far.
        StringBuilder sb = new StringBuilder();
        try {
            while (sb.length() < max) {
                int b = in.read();
                if (b < 0) return sb.length() == 0 ? null : sb.toString();
                if (b == '\n') return sb.toString();
                if (b != '\r') sb.append((char) b);
            }
        } catch (Throwable ignore) {
            return sb.length() == 0 ? null : sb.toString();
        }
        return sb.toString();
    }

    private static void closeQuietly(Socket s) {
        // Tolerates null and swallows close errors, so cleanup never replaces a Result.
        if (s == null) return;
        try { s.close(); } catch (Throwable ignore) { }
    }

    /** Base64（UTF-8）。优先用 java.util.Base64，失败时回退到内置实现。 */
    public static String base64(String input) {
        // If the UTF-8 path throws, the bytes are encoded by base64Compat instead.
        try {
            byte[] bytes = input.getBytes("UTF-8");
            return Base64.getEncoder().encodeToString(bytes);
        } catch (Throwable t) {
            return base64Compat(input.getBytes());
        }
    }

    private static String base64Compat(byte[] input) {
        // Uses the standard alphabet with "=" padding: each 3 bytes become 4 characters, 1
        // leftover byte gives 2 characters plus "==", and 2 leftover bytes give 3 plus "=". For
        // example, "ab" becomes 0x616200 and encodes as "YWI=".
        final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i + 2 < input.length) {
            int val = ((input[i] & 0xFF) << 16)
                    | ((input[i + 1] & 0xFF) << 8)
                    | (input[i + 2] & 0xFF);
            sb.append(alphabet[(val >> 18) & 0x3F]);
            sb.append(alphabet[(val >> 12) & 0x3F]);
            sb.append(alphabet[(val >> 6) & 0x3F]);
            sb.append(alphabet[val & 0x3F]);
            i += 3;
        }
        int remaining = input.length - i;
        if (remaining == 1) {
            int val = (input[i] & 0xFF) << 16;
            sb.append(alphabet[(val >> 18) & 0x3F]);
            sb.append(alphabet[(val >> 12) & 0x3F]);
            sb.append("==");
        } else if (remaining == 2) {
            int val = ((input[i] & 0xFF) << 16)
                    | ((input[i + 1] & 0xFF) << 8);
            sb.append(alphabet[(val >> 18) & 0x3F]);
            sb.append(alphabet[(val >> 12) & 0x3F]);
            sb.append(alphabet[(val >> 6) & 0x3F]);
            sb.append('=');
        }
        return sb.toString();
    }

    public static String safeHost(String host) {
        if (host == null) return "";
        // Brackets any host that contains a colon so that IPv6 literals stay readable before
        // ":port"; for example, "::1" with port 1080 shows as "[::1]:1080".
        return host.indexOf(':') >= 0 ? "[" + host + "]" : host;
    }

    // ============================================================
    // UI 辅助文案
    // ============================================================

    /**
     * 多行详细文案：第一行为结论，其后为软换行的详情（成功时为 detail，失败时为 hint 的各行），不截断。
     */
    public static String prettyText(Result result) {
        // A success adds the trimmed detail; a failure adds each non-blank line of hint, and each
        // line is wrapped at width 34.
        if (result == null) return "";
        StringBuilder sb = new StringBuilder();
        sb.append(result.line());
        String reason = result.detail == null ? "" : result.detail.trim();
        if (result.ok) {
            if (!reason.isEmpty()) {
                sb.append('\n').append(softWrap(reason, 34));
            }
            return sb.toString();
        }
        String hint = result.hint();
        if (hint != null && !hint.isEmpty()) {
            for (String part : hint.split("\n")) {
                if (part == null || part.trim().isEmpty()) continue;
                sb.append('\n').append(softWrap(part.trim(), 34));
            }
        }
        return sb.toString();
    }

    /**
     * 软换行：按宽度估算（CJK 计 2，其余计 1），宽度达到 max 且遇到断行字符时换行，
     * 超过 max + 6 时除闭合标点外强制换行；最后一个字符后不换行，不截断。
     */
    static String softWrap(String text, int max) {
        // Characters below U+2E80 count 1 and all others count 2. With max 34, a line breaks after
        // a break character once the width reaches 34, or is forced at 40 unless the character is
        // closing punctuation; for example, 20 Chinese characters without punctuation reach width
        // 40 at the 20th and break there.
        if (text == null) return "";
        // Text that already fits is returned untouched, with no trailing trim.
        if (width(text) <= max) return text;
        StringBuilder out = new StringBuilder();
        StringBuilder cur = new StringBuilder();
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int cw = c < 0x2E80 ? 1 : 2;
            cur.append(c);
            w += cw;
            boolean breakHere = w >= max && isBreakChar(c) && w >= 18;
            boolean forceBreakHere = w >= max + 6 && !isClosingPunct(c);
            if (breakHere || forceBreakHere) {
                // A break on the last character is skipped so the output never ends with a
                // newline.
                if (i == text.length() - 1) break;
                out.append(rtrim(cur)).append('\n');
                cur.setLength(0);
                w = 0;
            }
        }
        if (cur.length() > 0) out.append(rtrim(cur));
        return out.toString();
    }

    private static boolean isBreakChar(char c) {
        // The ASCII space and comma also count as break points, alongside the full-width marks.
        return isBreakCharSoft(c) || c == ' ' || c == ',';
    }

    private static boolean isBreakCharSoft(char c) {
        return c == '，' || c == '。' || c == '、' ||
                c == '；' || c == '：' || c == '？' || c == '！' ||
                c == '）' || c == '」' || c == '”';
    }

    /**
     * forceBreakHere is skipped on these characters; because they are also break characters,
     * breakHere usually splits right after them.
     */
    private static boolean isClosingPunct(char c) {
        return c == '，' || c == '。' || c == '、' ||
                c == '；' || c == '：' || c == '？' || c == '！' ||
                c == '）' || c == '」' || c == '”';
    }

    /**
     * Trims spaces, tabs and \r in place and returns the same builder.
     */
    private static StringBuilder rtrim(StringBuilder sb) {
        int end = sb.length();
        while (end > 0 && (sb.charAt(end - 1) == ' ' || sb.charAt(end - 1) == '\t'
                || sb.charAt(end - 1) == '\r')) end--;
        return sb.delete(end, sb.length());
    }

    /**
     * Uses the same width metric as softWrap, so the early return there matches its per-character
     * counting.
     */
    private static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += s.charAt(i) < 0x2E80 ? 1 : 2;
        }
        return w;
    }

    /** 测试中占位文案 */
    public static String testingText(int type, String host, int port) {
        // Shows the host in the same cleaned and bracketed form as the test results.
        return "正在测试 " + ProxyConfig.typeName(type) + " · "
                + safeHost(ProxyConfig.cleanHost(host)) + ":" + port + " …";
    }

    /** 默认提示文案。 */
    public static String emptyHint() {
        return "填好协议、地址、端口后，点「测试连通」验证节点是否可用。";
    }

    /**
     * 列表行紧凑文案：成功显示 ✔ 和耗时，失败显示去掉括号说明的短因；最快节点追加标记。
     */
    public static String rowText(Result r, boolean isFastest) {
        // A stage 0 failure (incomplete input) gets a warning sign instead of a cross, and the
        // fastest marker is added only to a success.
        if (r == null) return "";
        StringBuilder sb = new StringBuilder();
        if (r.ok) {
            sb.append("✔");
            if (r.millis > 0) sb.append(' ').append(r.millis).append("ms");
        } else {
            sb.append(r.stage == 0 ? "⚠ " : "✘ ").append(stripParen(r.message));
        }
        if (isFastest && r.ok) sb.append(" · ⚡最快");
        return sb.toString();
    }

    /** 去掉从中文或英文左括号起的说明部分。 */
    static String stripParen(String msg) {
        // Cuts at the first full-width parenthesis, then at the first ASCII one, so "连接超时（6 秒）"
        // becomes "连接超时".
        if (msg == null) return "";
        int idx = msg.indexOf('（');
        if (idx >= 0) msg = msg.substring(0, idx);
        idx = msg.indexOf('(');
        if (idx >= 0) msg = msg.substring(0, idx);
        return msg.trim();
    }

    /** 不标记最快的列表行文案。 */
    public static String rowText(Result r) {
        return rowText(r, false);
    }

    /** 列表行文字颜色：无结果灰、成功绿、阶段 0 黄、其它失败红。 */
    public static int rowColor(Result r) {
        // The stage 0 color is the same value that testingColor returns.
        if (r == null) return 0xFF8A97AD;
        if (r.ok) return 0xFF5FD98A;    // 绿
        return r.stage == 0 ? 0xFFFFC64D : 0xFFFF8A8A; // 输入不完整 = 黄 / 其它 = 红
    }

    /**
     * 批量结果里耗时最短的成功项下标，并列时取第一个；没有成功项时返回 -1。
     */
    public static int fastestIndex(List<Result> results) {
        if (results == null) return -1;
        int best = -1;
        long bestMs = Long.MAX_VALUE;
        // Null and failed entries are skipped, and the strict less-than keeps the earliest index
        // when two are tied.
        for (int i = 0; i < results.size(); i++) {
            Result r = results.get(i);
            if (r == null || !r.ok) continue;
            if (r.millis < bestMs) {
                bestMs = r.millis;
                best = i;
            }
        }
        return best;
    }

    /**
     * 批量测速摘要行。
     *  - total=可测节点数
     *  - okCount=其中 ok 的数
     *  - fastestMs=最快节点耗时
     *  - fastestName=最快节点名（okCount>0 时有意义）
     */
    public static String batchSummary(int total, int okCount, long fastestMs, String fastestName) {
        // okCount == total is checked before okCount == 0, and total is already positive here. The
        // fastest part needs some success and a non-empty name; for example, 2 of 3 ok with "A" at
        // 120 ms gives "2/3 个节点可用 · 最快「A」 120ms".
        if (total <= 0) return "没有节点可测 —— 先点「＋ 添加节点」";
        StringBuilder sb = new StringBuilder();
        if (okCount == total) {
            sb.append("全部 ").append(total).append(" 个节点可用");
        } else if (okCount == 0) {
            sb.append(total).append(" 个节点都不通");
        } else {
            sb.append(okCount).append('/').append(total).append(" 个节点可用");
        }
        if (okCount > 0 && fastestName != null && !fastestName.isEmpty()) {
            sb.append(" · 最快「").append(fastestName).append("」");
            if (fastestMs > 0) sb.append(' ').append(fastestMs).append("ms");
        }
        if (okCount == 0) sb.append(" —— 检查电视网络是否正常，或节点是否已到期");
        return sb.toString();
    }

    public static int testingColor() {
        return 0xFFFFC64D;
    }
}

/*
 * Opens a TCP connection to a SOCKS5 proxy, negotiates either no authentication or
 * username/password, asks the proxy to CONNECT to a target host and port, and returns the socket
 * positioned at the first byte of tunneled data. The three phases run strictly in order (TCP,
 * handshake, CONNECT), and a failure in any of them is raised as a Failure tagged with that
 * phase's stage code, after the socket has been closed. The static address helpers decide whether
 * the target is sent as an IPv4 literal, an IPv6 literal or a domain name.
 */
package com.pelrotec.livetv.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Socks5Client {

    /**
     * Stage codes carried by Failure, numbered in the order tunnel runs the phases; a non-IO
     * throwable caught anywhere in tunnel is also reported as STAGE_TCP.
     */
    public static final int STAGE_TCP = 1;
    public static final int STAGE_HANDSHAKE = 2;
    public static final int STAGE_CONNECT = 3;

    /**
     * Unchecked, so tunnel can throw it out of its IO catch blocks; callers read stage to tell
     * which phase failed.
     */
    public static final class Failure extends RuntimeException {
        public final int stage;
        public Failure(int stage, String message) {
            super(message);
            this.stage = stage;
        }
    }

    private Socks5Client() {}

    /**
     * The caller owns the returned socket. timeoutMs bounds the TCP connect and every single read
     * during setup, not the whole exchange.
     */
    public static Socket tunnel(String proxyHost, int proxyPort, String user, String pass,
                                String targetHost, int targetPort, int timeoutMs) {
        Socket s = new Socket();
        try {
            try {
                s.connect(new InetSocketAddress(proxyHost, proxyPort), timeoutMs);
                // Without this read timeout, a node that accepts TCP but never answers would block
                // the handshake reads forever.
                s.setSoTimeout(timeoutMs);
                s.setTcpNoDelay(true);
            } catch (SocketTimeoutException e) {
                throw new Failure(STAGE_TCP, "连接节点超时（" + timeoutMs + "");
            } catch (IOException e) {
                throw new Failure(STAGE_TCP, "" + e.getMessage());
            }

            // Buffered, so each message leaves in one segment at its flush (some nodes read one
            // message per receive).
            OutputStream out = new java.io.BufferedOutputStream(s.getOutputStream());
            InputStream in = s.getInputStream();
            // A null or all-whitespace user means no credentials are offered at all.
            boolean hasAuth = user != null && !user.trim().isEmpty();
            final byte[] hello;
            if (hasAuth) {
                // Greeting is version 5, a method count, then the methods: 0x00 (no auth) and,
                // only with credentials, 0x02 (username/password).
                hello = new byte[] {0x05, 0x02, 0x00, 0x02};
            } else {
                hello = new byte[] {0x05, 0x01, 0x00};
            }

            try {
                out.write(hello);
                out.flush();
                byte[] g = readN(in, 2);
                // readN returns null or a short array when the stream ends early, so both cases
                // and a wrong version byte end the handshake here.
                if (g == null || g.length < 2 || (g[0] & 0xFF) != 0x05) {
                    throw new Failure(STAGE_HANDSHAKE, "节点无响应或不是 SOCKS5");
                }
                int cm = g[1] & 0xFF;
                // The second reply byte is the method the node chose; 0x00 needs no further
                // exchange.
                if (cm == 0x02) {
                    if (!hasAuth) {
                        throw new Failure(STAGE_HANDSHAKE, "节点要求账号密码");
                    }
                    // Username/password sub-negotiation
                    byte[] ub = user.trim().getBytes("UTF-8");
                    String pStr = pass == null ? "" : pass;
                    byte[] pb = pStr.getBytes("UTF-8");
                    // Sub-negotiation version 1, then each field is prefixed by its length as a
                    // single byte.
                    out.write(new byte[] { 0x01, (byte) ub.length });
                    out.write(ub);
                    out.write((byte) pb.length);
                    out.write(pb);
                    out.flush();
                    byte[] ag = readN(in, 2);
                    if (ag == null || ag.length < 2) throw new Failure(STAGE_HANDSHAKE, "");
                    // A status byte of zero is the only success value.
                    if ((ag[1] & 0xFF) != 0x00) {
                        throw new Failure(STAGE_HANDSHAKE, "");
                    }
                } else if (cm != 0x00) {
                    throw new Failure(STAGE_HANDSHAKE, "节点选择的认证方式不支持（0x" + Integer.toHexString(cm) + "");
                }
            } catch (Failure f) {
                throw f;
            } catch (SocketTimeoutException e) {
                throw new Failure(STAGE_HANDSHAKE, "");
            } catch (IOException e) {
                throw new Failure(STAGE_HANDSHAKE, "" + e.getMessage());
            }

            try {
                writeConnect(out, targetHost, targetPort);
                out.flush();
                // Reply header is version, reply code, reserved, and the address type of the bound
                // address that follows.
                byte[] head = readN(in, 4);
                if (head == null || head.length < 4) {
                    throw new Failure(STAGE_CONNECT, "节点对 CONNECT 无响应");
                }
                int rep = head[1] & 0xFF;
                // The human-readable reason for a nonzero reply code comes from
                // ProxyTest.socks5Reason.
                if (rep != 0x00) {
                    throw new Failure(STAGE_CONNECT, "节点拒绝连到 " + displayHost(targetHost)
                            + ":" + targetPort + ""
                            + ProxyTest.socks5Reason(rep) + "");
                }
                // Skip the bound address and port in the reply
                int atyp = head[3] & 0xFF;
                int skip;
                // Bound address length follows the type: 4 bytes for IPv4, 16 for IPv6, or a
                // length byte then that many bytes for a domain; e.g. an IPv4 reply needs 4 + 2
                // port bytes read below.
                if (atyp == 0x01) {
                    skip = 4;
                } else if (atyp == 0x04) {
                    skip = 16;
                } else if (atyp == 0x03) {
                    int len = in.read();
                    if (len < 0) throw new Failure(STAGE_CONNECT, "");
                    skip = len;
                } else {
                    throw new Failure(STAGE_CONNECT, "" + Integer.toHexString(atyp) + "");
                }
                // These bytes are discarded so that the caller's first read returns target data
                // rather than the reply.
                if (readN(in, skip + 2) == null) {
                    throw new Failure(STAGE_CONNECT, "");
                }
            } catch (Failure f) {
                throw f;
            } catch (SocketTimeoutException e) {
                throw new Failure(STAGE_CONNECT, "节点连目标超时（节点自己出不去或目标太慢）");
            } catch (IOException e) {
                throw new Failure(STAGE_CONNECT, "CONNECT 失败: " + e.getMessage());
            }

            // Zero clears the read timeout, so reads on the finished tunnel block without limit
            // unless the caller sets its own.
            s.setSoTimeout(0);
            return s;
        } catch (Failure f) {
            closeQuietly(s);
            throw f;
        } catch (Throwable t) {
            closeQuietly(s);
            throw new Failure(STAGE_TCP, "隧道建立异常: " + t);
        }
    }

    /**
     * Chooses the CONNECT address type from the host text: 0x01 for an IPv4 literal, 0x04 for
     * IPv6, else 0x03 with a length-prefixed name. The port goes out big-endian, e.g. 8080 =
     * 0x1F90 is written as 0x1F then 0x90.
     */
    private static void writeConnect(OutputStream out, String host, int port) throws IOException {
        String h = stripBrackets(host);
        byte[] v4 = parseIpv4(h);
        byte[] v6 = v4 == null ? parseIpv6(h) : null;
        if (v4 != null) {
            out.write(new byte[] {0x05, 0x01, 0x00, 0x01});
            out.write(v4);
        } else if (v6 != null) {
            out.write(new byte[] {0x05, 0x01, 0x00, 0x04});
            out.write(v6);
        } else {
            byte[] hb = h.getBytes("UTF-8");
            // The domain length must fit in the single length byte.
            if (hb.length > 255) {
                throw new Failure(STAGE_CONNECT, "目标域名过长（>255 字节）");
            }
            out.write(new byte[] {0x05, 0x01, 0x00, 0x03, (byte) hb.length});
            out.write(hb);
        }
        out.write((port >> 8) & 0xFF);
        out.write(port & 0xFF);
    }

    /**
     * Removes one surrounding pair of brackets; null becomes an empty string, and "[]" is left
     * unchanged because its length is not over 2.
     */
    public static String stripBrackets(String h) {
        if (h == null) return "";
        String s = h.trim();
        if (s.startsWith("[") && s.endsWith("]") && s.length() > 2) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Any host containing a colon is bracketed, e.g. "::1" becomes "[::1]", so a following ":port"
     * stays unambiguous.
     */
    public static String displayHost(String h) {
        String s = stripBrackets(h);
        return s.indexOf(':') >= 0 ? "[" + s + "]" : s;
    }

    public static byte[] parseIpv4(String h) {
        if (h == null || h.isEmpty()) return null;
        int dots = 0;
        for (int i = 0; i < h.length(); i++) {
            char c = h.charAt(i);
            if (c == '.') dots++;
            else if (c < '0' || c > '9') return null;
        }
        if (dots != 3) return null;
        // The -1 limit keeps trailing empty parts, so "1.2.3." yields an empty fourth part and is
        // rejected.
        String[] parts = h.split("\\.", -1);
        if (parts.length != 4) return null;
        byte[] out = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (parts[i].isEmpty() || parts[i].length() > 3) return null;
            int v;
            try { v = Integer.parseInt(parts[i]); } catch (NumberFormatException e) { return null; }
            if (v < 0 || v > 255) return null;
            out[i] = (byte) v;
        }
        return out;
    }

    public static byte[] parseIpv6(String h) {
        String s = stripBrackets(h);
        if (s == null || s.isEmpty() || s.indexOf(':') < 0) return null;
        // Addresses with a zone suffix after '%' are not accepted.
        if (s.indexOf('%') >= 0) return null;
        String[] halves = s.split("::", -1);
        if (halves.length > 2) return null;
        List<Integer> head = parseGroups(halves[0]);
        if (head == null) return null;
        List<Integer> tail = halves.length == 2 ? parseGroups(halves[1]) : null;
        if (tail == null && halves.length == 2) return null;
        // fill is how many zero groups "::" stands for, e.g. "fe80::1" has one head and one tail
        // group, so fill is 6; it must be at least 1 with "::" and exactly 0 without.
        int fill = 8 - (head.size() + (tail == null ? 0 : tail.size()));
        if (halves.length == 2) {
            if (fill < 1) return null;
        } else {
            if (fill != 0) return null;
        }
        byte[] out = new byte[16];
        int idx = 0;
        for (int g : head) { out[idx++] = (byte) (g >> 8 & 0xFF); out[idx++] = (byte) (g & 0xFF); }
        if (halves.length == 2) {
            for (int i = 0; i < fill; i++) { out[idx++] = 0; out[idx++] = 0; }
            for (int g : tail) { out[idx++] = (byte) (g >> 8 & 0xFF); out[idx++] = (byte) (g & 0xFF); }
        }
        if (idx != 16) return null;
        return out;
    }

    private static List<Integer> parseGroups(String s) {
        List<Integer> out = new ArrayList<>();
        if (s == null || s.isEmpty()) return out;
        String[] parts = s.split(":", -1);
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.isEmpty()) return null;
            if (p.indexOf('.') >= 0) {
                // Embedded IPv4 is only allowed as the last group
                if (i != parts.length - 1) return null;
                byte[] v4 = parseIpv4(p);
                if (v4 == null) return null;
                out.add((v4[0] & 0xFF) << 8 | (v4[1] & 0xFF));
                out.add((v4[2] & 0xFF) << 8 | (v4[3] & 0xFF));
            } else {
                if (p.length() > 4) return null;
                int v;
                try { v = Integer.parseInt(p, 16); } catch (NumberFormatException e) { return null; }
                // The range check rejects values that parse as negative, such as "-1".
                if (v < 0 || v > 0xFFFF) return null;
                out.add(v);
            }
        }
        return out;
    }

    /**
     * Reads until n bytes arrive. End of stream before any byte gives null, after some bytes a
     * shorter copy, and any other error gives null; only a timeout is rethrown.
     */
    private static byte[] readN(InputStream in, int n) throws SocketTimeoutException {
        byte[] buf = new byte[n];
        int got = 0;
        while (got < n) {
            try {
                int r = in.read(buf, got, n - got);
                if (r < 0) return got == 0 ? null : Arrays.copyOf(buf, got);
                got += r;
            } catch (SocketTimeoutException t) {
                // Left to the caller, whose timeout handler names the stage that timed out.
                throw t;
            } catch (Throwable t) {
                return null;
            }
        }
        return buf;
    }

    /**
     * Errors from close are ignored so cleanup never hides the original failure.
     */
    static void closeQuietly(Socket s) {
        if (s == null) return;
        try { s.close(); } catch (Throwable ignore) { }
    }
}

/*
 * Exercises Socks5Client.tunnel, the ProxyTest probes and the LocalProxyServer bridge against
 * SOCKS5 and HTTP proxy nodes that Peers.start brings up on loopback before any test runs. The
 * tunnel tests send a /generate_204 request through the opened socket to the server on port 18080
 * and check the status line. The bridge test acts as the target server itself to see that a POST
 * body is forwarded. The last test checks which stage a refused connect reports.
 */
package com.pelrotec.livetv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelrotec.livetv.AppTest;
import com.pelrotec.livetv.Peers;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/** Socks5Client.tunnel, and ProxyTest's probes that rest on it, against microsocks on loopback. */
public class Socks5ClientTest extends AppTest {

    @BeforeClass
    public static void nodes() throws Exception {
        Peers.start();
    }

    /**
     * Returns only the first line read, the status line, which callers search for " 204".
     */
    private static String get204(Socket s) throws Exception {
        s.getOutputStream().write("GET /generate_204 HTTP/1.0\r\nHost: x\r\n\r\n".getBytes("UTF-8"));
        return new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
    }

    @Test
    public void tunnelsWithAndWithoutAuth() throws Exception {
        try (Socket s = Socks5Client.tunnel("127.0.0.1", Peers.SOCKS_AUTH, "u", "p", "127.0.0.1", 18080, 3000)) {
            assertTrue(get204(s).contains(" 204"));
        }
        // The open node takes null credentials, and here the target is given as a host name rather
        // than an address.
        try (Socket s = Socks5Client.tunnel("127.0.0.1", Peers.SOCKS_OPEN, null, null, "localhost", 18080, 3000)) {
            assertTrue(get204(s).contains(" 204"));
        }
    }

    @Test
    public void socksNodePassesTheQuickAndRealPathTests() {
        ProxyTest.Result quick = ProxyTest.test(ProxyConfig.TYPE_SOCKS5, "127.0.0.1", Peers.SOCKS_AUTH, "u", "p");
        assertTrue(quick.line(), quick.ok);
        ProxyTest.Result real = ProxyTest.testRealPath(ProxyConfig.TYPE_SOCKS5, "127.0.0.1", Peers.SOCKS_AUTH,
                "u", "p", null, 8000);
        assertTrue(real.line(), real.ok);
        // With no credentials the HTTP node must refuse, so this probe has to report failure.
        ProxyTest.Result noPassword = ProxyTest.testRealPath(ProxyConfig.TYPE_HTTP, "127.0.0.1", Peers.HTTP,
                null, null, null, 8000);
        assertFalse(noPassword.line(), noPassword.ok);          // tinyproxy's own 407
    }

    @Test
    public void bridgeTakesANewPasswordAndForwardsARequestBody() throws Exception {
        LocalProxyServer.get().setSmart(false);                  // through the node, not direct
        // A first ensure with the wrong password "x", then one with "p", checks that the bridge
        // takes the newer password; only the second call's port is used.
        LocalProxyServer.get().ensure(ProxyConfig.TYPE_SOCKS5, "127.0.0.1", Peers.SOCKS_AUTH, "u", "x");
        int bridge = LocalProxyServer.get().ensure(ProxyConfig.TYPE_SOCKS5, "127.0.0.1", Peers.SOCKS_AUTH, "u", "p");
        try (ServerSocket target = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
             Socket s = new Socket("127.0.0.1", bridge)) {
            s.setSoTimeout(8000);
            target.setSoTimeout(8000);
            s.getOutputStream().write(("POST http://127.0.0.1:" + target.getLocalPort() + "/form HTTP/1.1\r\n"
                    + "Host: x\r\nContent-Length: 5\r\n\r\nurls=").getBytes("UTF-8"));
            long start = System.currentTimeMillis();
            try (Socket in = target.accept()) {                 // a server that reads the body, then answers
                java.io.InputStream body = in.getInputStream();
                String got = "";
                while (!got.endsWith("urls=")) got += (char) body.read();
                in.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
                assertEquals("HTTP/1.1 200 OK",
                        new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine());
            }
            // A bridge that held the body back until a status line came would leave both sides
            // waiting, so the whole exchange must finish within 3000 ms.
            assertTrue("the body waited for the status line", System.currentTimeMillis() - start < 3000);
        }
    }

    @Test
    public void refusedConnectFailsAtTheConnectStage() throws Exception {
        int closed;
        // Binds and at once closes a server socket to get a local port that nothing listens on.
        try (ServerSocket ss = new ServerSocket(0)) {
            closed = ss.getLocalPort();
        }
        try {
            Socks5Client.tunnel("127.0.0.1", Peers.SOCKS_OPEN, null, null, "127.0.0.1", closed, 3000).close();
            fail("tunnel to a closed port");
        } catch (Socks5Client.Failure f) {
            assertEquals(Socks5Client.STAGE_CONNECT, f.stage);
        }
    }
}

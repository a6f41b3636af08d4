/*
 * Saves a single local proxy node the way the app stores it and turns proxying on for all
 * channels. It then opens the first home card. Each test checks that the proxy's own log shows the
 * segment fetch and that the OSD reports playing.
 */
package com.pelrotec.livetv;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pelrotec.livetv.data.ProxyConfig;
import com.pelrotec.livetv.data.ProxyList;
import com.pelrotec.livetv.data.ProxyStore;
import com.pelrotec.livetv.ui.PlayerActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A proxy node, as ProxyDialog saves it, carries the player's stream. */
public class ProxyPlayTest extends AppTest {

    @BeforeClass
    public static void nodes() throws Exception {
        // Starts the local HTTP and SOCKS5 nodes before any test in the class runs; nodes already
        // listening are left as they are.
        Peers.start();
    }

    private static void node(int type, int port, String user) {
        ProxyList list = new ProxyList();
        // The password p is set only when a user is given, matching the credentials the
        // authenticated nodes are started with.
        list.add("本机", type, "127.0.0.1", port, user, user == null ? null : "p");
        ProxyStore.save(RuntimeEnvironment.getApplication(), list);
        ProxyStore.setOn(RuntimeEnvironment.getApplication(), true);
        ProxyStore.setMode(RuntimeEnvironment.getApplication(), 1);   // 全部频道
    }

    private static void assertPlaying(PlayerActivity p) {
        String net = ((TextView) p.findViewById(R.id.osd_net)).getText().toString();
        assertTrue(net, net.contains("直播中"));
    }

    @Test
    public void httpNodeCarriesTheStream() throws Exception {
        node(ProxyConfig.TYPE_HTTP, Peers.HTTP, "u");
        PlayerActivity p = openPlayer(0);
        runFor(8000);
        assertTrue(Peers.log("tinyproxy"), Peers.log("tinyproxy").contains("GET http://127.0.0.1:18080/hls/seg0.ts"));
        assertPlaying(p);
    }

    @Test
    public void socksNodeCarriesTheStreamThroughTheLocalBridge() throws Exception {
        // The node's log file is appended to across runs, so only the text written after this
        // point is searched.
        String before = Peers.log("microsocks-auth");
        node(ProxyConfig.TYPE_SOCKS5, Peers.SOCKS_AUTH, "u");
        PlayerActivity p = openPlayer(0);
        runFor(8000);
        String log = Peers.log("microsocks-auth").substring(before.length());
        assertTrue(log, log.contains("connected to 127.0.0.1:18080"));
        assertPlaying(p);
    }
}

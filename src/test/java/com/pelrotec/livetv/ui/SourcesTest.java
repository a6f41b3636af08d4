/*
 * Checks the player's source manager against the local server on port 18080: an extra list is
 * added by URL, toggled, kept while the main source is switched off, then deleted. A second test
 * sends lists to the phone configuration server as a form POST. Results are read as the names in
 * ChannelRepository's active channels.
 */
package com.pelrotec.livetv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrotec.livetv.AppTest;
import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.Channel;
import com.pelrotec.livetv.data.ChannelRepository;
import com.pelrotec.livetv.data.ExtraSources;
import com.pelrotec.livetv.data.SourceInfo;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SourcesTest extends AppTest {

    /**
     * A null from activeChannelsOrNull makes the loop throw NullPointerException, so call this
     * only after the lists have loaded.
     */
    private static List<String> playerChannels() {
        List<String> names = new ArrayList<>();
        for (Channel ch : ChannelRepository.activeChannelsOrNull()) names.add(ch.name);
        return names;
    }

    /** A player with its source manager opened from the touch bar. */
    private static PlayerActivity sourcesOpened() throws Exception {
        PlayerActivity p = openPlayer(0);
        runFor(500);
        p.findViewById(R.id.touch_source).performClick();
        // clickText returns false when no row shows the text, which fails the assertion here.
        assertTrue(clickText(lastDialog(), "配置直播源"));
        return p;
    }

    @Test
    public void extraSourceIsAddedToggledDeletedAndTheMainSourceSwitchedOff() throws Exception {
        PlayerActivity p = sourcesOpened();
        View sources = lastDialog();
        assertTrue(clickText(sources, "添加直播源"));
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) PlayerTest.find(add.getWindow().getDecorView(), EditText.class))
                .setText("http://127.0.0.1:18080/extra2.txt");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the new source time to load before its channel is looked for.
        runFor(1500);
        assertTrue(playerChannels().toString(), playerChannels().contains("推送丙台"));
        assertTrue(clickText(sources, "extra2.txt"));                 // 停用
        assertFalse(playerChannels().contains("推送丙台"));
        assertTrue(clickText(sources, "extra2.txt"));                 // 启用
        assertTrue(clickText(sources, SourceInfo.mainTitle()));       // 主源停用
        // With the main source off, only extra2's channel remains.
        assertEquals("[推送丙台]", playerChannels().toString());
        // A long click asks for confirmation, and its positive button deletes the source.
        row(sources, "extra2.txt").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(100);
        assertTrue(ExtraSources.list(p).isEmpty());
        p.findViewById(R.id.touch_urls).performClick();
        StringBuilder info = new StringBuilder();
        PlayerTest.collect(lastDialog(), info);
        assertTrue(info.toString(), info.indexOf("宁波民生休闲") >= 0);
    }

    @Test
    public void sourcesPushedFromAPhoneLoadIntoThePlayerPanel() throws Exception {
        PlayerActivity p = sourcesOpened();
        assertTrue(clickText(lastDialog(), "手机扫码配置"));
        String url = ConfigServer.url();
        int port = Integer.parseInt(url.replaceAll(".*:(\\d+)/$", "$1"));
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            // With the default GET method, setDoOutput makes the connection send a POST once the
            // body is written.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                // A single form field, urls, holds both list URLs separated by a newline,
                // URL-encoded as UTF-8.
                out.write(("urls=" + URLEncoder.encode("http://127.0.0.1:18080/extra1.txt\n"
                        + "http://127.0.0.1:18080/extra2.txt", "UTF-8")).getBytes("UTF-8"));
            }
            assertEquals(200, c.getResponseCode());
            runFor(2000);
            List<String> names = playerChannels();
            assertTrue(names.toString(), names.contains("推送甲台") && names.contains("推送丙台"));
        } finally {
            // Stopped even when an assertion fails.
            ConfigServer.stop();
        }
    }
}

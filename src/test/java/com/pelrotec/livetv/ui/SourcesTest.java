package com.pelrotec.livetv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrotec.livetv.AppTest;
import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.Channel;
import com.pelrotec.livetv.data.ChannelRepository;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SourcesTest extends AppTest {

    @Test
    public void sourcesPushedFromAPhoneLoadIntoThePlayerPanel() throws Exception {
        PlayerActivity p = openPlayer(0);
        runFor(500);
        p.findViewById(R.id.touch_source).performClick();
        assertTrue(clickText(lastDialog(), "配置直播源"));
        assertTrue(clickText(lastDialog(), "手机扫码配置"));
        String url = ConfigServer.url();
        int port = Integer.parseInt(url.replaceAll(".*:(\\d+)/$", "$1"));
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("urls=" + URLEncoder.encode("http://127.0.0.1:18080/extra1.txt\n"
                        + "http://127.0.0.1:18080/extra2.txt", "UTF-8")).getBytes("UTF-8"));
            }
            assertEquals(200, c.getResponseCode());
            runFor(2000);
            List<String> names = new ArrayList<>();
            for (Channel ch : ChannelRepository.activeChannelsOrNull()) names.add(ch.name);
            assertTrue(names.toString(), names.contains("推送甲台") && names.contains("推送丙台"));
        } finally {
            ConfigServer.stop();
        }
    }
}

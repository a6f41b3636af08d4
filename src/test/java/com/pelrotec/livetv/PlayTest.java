package com.pelrotec.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.pelrotec.livetv.ui.MainActivity;
import com.pelrotec.livetv.ui.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PlayTest extends AppTest {

    @Test
    public void homeCardPlaysItsChannelThroughTheInterface() throws Exception {
        PlayerActivity p = openPlayer(1);
        runFor(8000);
        assertEquals("宁波新闻综合", ((TextView) p.findViewById(R.id.osd_name)).getText().toString());
        assertTrue(served().toString(), served().contains("GET /ningboTV.php?id=nbtv2"));
        assertTrue(served().toString(), served().contains("GET /hls/seg0.ts"));
        String net = ((TextView) p.findViewById(R.id.osd_net)).getText().toString();
        assertTrue(net, net.contains("直播中"));
    }

    @Test
    public void listChannelShowsItsNumberInTheOsd() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(2500);
        a.findViewById(R.id.nav_list).performClick();
        runFor(200);
        assertTrue(clickText(a.findViewById(R.id.panel_list_inner), "测试二台"));
        Intent it = shadowOf(a).getNextStartedActivity();
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, it).setup().get();
        TextView num = p.findViewById(R.id.osd_num);
        assertEquals("测试二台", ((TextView) p.findViewById(R.id.osd_name)).getText().toString());
        assertNotEquals("the number is transparent", 0, num.getCurrentTextColor() >>> 24);
    }
}

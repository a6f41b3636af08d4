/*
 * Drives the app end to end under Robolectric: a home card or a list entry opens PlayerActivity.
 * The checks read the OSD text views and the request log of the local test server. The first test
 * also replays the surface being destroyed and created again, and checks that the surface
 * callbacks drop and then return to their full count.
 */
package com.pelrotec.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.pelrotec.livetv.ui.MainActivity;
import com.pelrotec.livetv.ui.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

public class PlayTest extends AppTest {

    @Test
    public void homeCardPlaysItsChannelThroughTheInterface() throws Exception {
        PlayerActivity p = openPlayer(1);
        // Eight seconds of real time let the stream resolve and its first segment be fetched
        // before the served log is read.
        runFor(8000);
        assertEquals("宁波新闻综合", ((TextView) p.findViewById(R.id.osd_name)).getText().toString());
        assertTrue(served().toString(), served().contains("GET /ningboTV.php?id=nbtv2"));
        assertTrue(served().toString(), served().contains("GET /hls/seg0.ts"));
        String net = ((TextView) p.findViewById(R.id.osd_net)).getText().toString();
        assertTrue(net, net.contains("直播中"));
        // Back from the background: the player's video goes to the new surface.
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) p.findViewById(R.id.surface)).getFakeSurfaceHolder();
        int attached = h.getCallbacks().size();                // the activity's and the player's
        for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceDestroyed(h);
        // A smaller count after destroy shows that a listener removed itself; the equal count
        // after surfaceUp shows that it registered again.
        assertTrue(h.getCallbacks().size() < attached);
        surfaceUp(p);
        assertEquals(attached, h.getCallbacks().size());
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
        // Alpha is the top byte of the ARGB colour, so a zero here would leave the number
        // invisible.
        assertNotEquals("the number is transparent", 0, num.getCurrentTextColor() >>> 24);
    }
}

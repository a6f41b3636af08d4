package com.pelrotec.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrotec.livetv.ui.MainActivity;
import com.pelrotec.livetv.ui.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PlayTest extends AppTest {

    @Test
    public void homeCardPlaysItsChannelThroughTheInterface() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(2000);
        LinearLayout row = a.findViewById(R.id.card_row);
        row.getChildAt(1).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), it.getComponent().getClassName());
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, it).setup().get();
        surfaceUp(p);
        runFor(8000);
        assertEquals("宁波新闻综合", ((TextView) p.findViewById(R.id.osd_name)).getText().toString());
        assertTrue(served().toString(), served().contains("GET /ningboTV.php?id=nbtv2"));
        assertTrue(served().toString(), served().contains("GET /hls/seg0.ts"));
        String net = ((TextView) p.findViewById(R.id.osd_net)).getText().toString();
        assertTrue(net, net.contains("直播中"));
    }
}

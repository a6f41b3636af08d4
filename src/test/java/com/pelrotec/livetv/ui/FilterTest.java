package com.pelrotec.livetv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrotec.livetv.AppTest;
import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.FilterStore;
import com.pelrotec.livetv.data.PassSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class FilterTest extends AppTest {

    @Test
    public void savingTheFilterTwiceKeepsHomeCardsPlayable() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(2500);
        FilterStore.setMode(a, 1);   // a whitelist of two list channels: the home re-renders
        FilterStore.setKeys(a, Arrays.asList("g:测试频道::测试一台", "g:测试频道::测试二台"));
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.panel_set_filter).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.filter_btn_save).performClick();
            runFor(200);
        }
        ((LinearLayout) a.findViewById(R.id.card_row)).getChildAt(0).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertNotNull("the card no longer plays", it);
        assertEquals("测试一台", it.getStringExtra("channel_name"));
        assertEquals(2, it.getStringArrayListExtra("urls").size());   // its own two sources
    }

    @Test
    public void lockedChannelTakesThePasswordFromRemoteDigits() throws Exception {
        tv();
        PassSession.clear();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(2500);   // the home cards are now the stand-in list's channels
        FilterStore.setMode(a, 3);
        FilterStore.setPass(a, "1234");
        FilterStore.setKeys(a, Arrays.asList("g:宁波频道::宁波民生休闲"));
        ((LinearLayout) a.findViewById(R.id.card_row)).getChildAt(0).performClick();
        assertNull("a locked channel played without the password", shadowOf(a).getNextStartedActivity());
        runFor(200);
        Dialog d = ShadowDialog.getLatestDialog();
        for (int k : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
                KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_4}) {
            press(d, k);
        }
        assertEquals("● ● ● ● ○ ○ ○ ○", ((TextView) d.findViewById(R.id.pass_dots)).getText().toString());
        d.findViewById(R.id.pass_kok).requestFocus();
        press(d, KeyEvent.KEYCODE_DPAD_CENTER);   // OK on the focused 确定 key
        runFor(100);
        assertNotNull("the right password did not unlock", shadowOf(a).getNextStartedActivity());
        PassSession.clear();
    }

    static void press(Dialog d, int key) {
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }
}

/*
 * Starts MainActivity under Robolectric after tv(), waits for /remote.json and /channels.txt to be
 * fetched, and checks the home screen. This covers the card row, the clock, digit zapping and the
 * recent row, the double-Back exit and favouriting by long press. It also covers the crash record
 * on the settings tab and the list and settings pages opened through PlayerHelper.
 */
package com.pelrotec.livetv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrotec.livetv.AppTest;
import com.pelrotec.livetv.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

public class HomeTest extends AppTest {

    /** A device's runtime always has a last handler after the app's crash guard. */
    private static final CountDownLatch handedOn = new CountDownLatch(1);

    @BeforeClass
    public static void runtimeHandler() {
        // Set once for the class to act as that last handler; the crash test waits for this
        // countdown to know the exception passed on from the app's guard.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.countDown());
    }

    /**
     * Each test builds a fresh activity and waits 2500 ms for the remote config and the channel
     * list to load.
     */
    private static MainActivity home() throws Exception {
        tv();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(2500);
        return a;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTheListsChannelsClockAndPlaysByDigit() throws Exception {
        MainActivity a = home();
        assertTrue(served().contains("GET /remote.json"));
        assertTrue(served().contains("GET /channels.txt"));
        ViewGroup row = a.findViewById(R.id.card_row);
        assertEquals(4, row.getChildCount());
        assertEquals("宁波频道", text(row.getChildAt(0), R.id.card_sub));
        assertTrue(text(a.getWindow().getDecorView(), R.id.tv_clock).matches("\\d\\d:\\d\\d"));
        // Pressing 3 starts the player for the third channel without a wait; 300 ms later the
        // recent row shows that channel.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals("宁波影视娱乐", it.getStringExtra("channel_name"));
        runFor(300);
        assertEquals(View.VISIBLE, a.findViewById(R.id.recent_row).getVisibility());
        assertEquals("宁波影视娱乐", text(a.getWindow().getDecorView(), R.id.tv_recent_name));
    }

    @Test
    public void backTwiceExits() throws Exception {
        MainActivity a = home();
        // The first Back only shows a toast and keeps the activity; the second finishes it.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void longPressFavouritesACardAndTheFavouritesTabListsIt() throws Exception {
        MainActivity a = home();
        ((ViewGroup) a.findViewById(R.id.card_row)).getChildAt(1).performLongClick();
        assertEquals("❤️ 已收藏：宁波新闻综合", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.nav_fav).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel_fav).getVisibility());
        assertTrue(clickText(a.findViewById(R.id.panel_fav_inner), "宁波新闻综合"));
        assertEquals("宁波新闻综合", shadowOf(a).getNextStartedActivity().getStringExtra("channel_name"));
    }

    @Test
    public void crashIsLoggedAndShownOnTheSettingsTab() throws Exception {
        MainActivity a = home();
        Thread t = new Thread(() -> { throw new IllegalStateException("boom for the crash guard"); });
        t.start();
        // The thread's exception must reach the default handler set above within 5 s; the settings
        // text then holds the crash record with its message.
        assertTrue(handedOn.await(5, java.util.concurrent.TimeUnit.SECONDS));
        a.findViewById(R.id.nav_setting).performClick();
        String set = text(a.getWindow().getDecorView(), R.id.panel_set_text);
        assertTrue(set, set.contains("上次异常退出记录") && set.contains("boom for the crash guard"));
    }

    @Test
    public void flatListAndInfoPageOpen() throws Exception {
        MainActivity a = home();
        // openList only starts an intent, so the test builds ChannelListActivity from it; that
        // page fetches the list itself, hence the 1500 ms wait.
        PlayerHelper.openList(a);
        ChannelListActivity list = Robolectric.buildActivity(ChannelListActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        runFor(1500);                                          // the list page fetches the list
        assertTrue(clickText(list.findViewById(R.id.list_container), "测试二台"));
        assertEquals("测试二台", shadowOf(list).getNextStartedActivity().getStringExtra("channel_name"));
        PlayerHelper.openSettings(a);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(text(s.getWindow().getDecorView(), R.id.setting_info).contains("版本信息"));
    }
}

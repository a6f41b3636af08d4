/*
 * Opens PlayerActivity through openPlayer and drives it by remote keys, touch events and its
 * dialogs under Robolectric. The tests cover zapping by arrows and digits, the channel panel, the
 * settings bar with its play-parameter dialog, a zap during source resolving, the touch bar's
 * clock and egress address, and the diagnostics overlay. The helpers read views and private
 * fields. field looks members up by name, so renaming handler, netTick or livePlayer breaks these
 * tests.
 */
package com.pelrotec.livetv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrotec.livetv.AppTest;
import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.EgressConfig;
import com.pelrotec.livetv.data.Favorites;
import com.pelrotec.livetv.data.PlayerConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PlayerTest extends AppTest {

    /**
     * A DOWN then UP pair; the long-press case sends the two apart to hold OK.
     */
    private static void key(PlayerActivity p, int code) {
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static String text(PlayerActivity p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    @Test
    public void remoteZapsByArrowsAndDigitsAndOkOpensThePanel() throws Exception {
        tv();
        PlayerActivity p = openPlayer(0);
        runFor(1500);
        assertEquals("宁波民生休闲", text(p, R.id.osd_name));
        // From the first channel, DOWN moves to the next one, and UP twice then lands on a channel
        // other than the first.
        key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("宁波新闻综合", text(p, R.id.osd_name));
        key(p, KeyEvent.KEYCODE_DPAD_UP);
        key(p, KeyEvent.KEYCODE_DPAD_UP);
        assertNotEquals("宁波民生休闲", text(p, R.id.osd_name));
        // Digit 6 jumps straight to the sixth channel of the list.
        key(p, KeyEvent.KEYCODE_6);
        assertEquals("测试二台", text(p, R.id.osd_name));
        // OK held for 1500 ms before release favourites the channel, while a short OK then opens
        // the list panel.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        runFor(1500);                                          // held: a long OK
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(text(p, R.id.osd_buffer).contains("已收藏"));
        key(p, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, p.findViewById(R.id.list_panel).getVisibility());
        ViewGroup cats = p.findViewById(R.id.cat_inner);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < cats.getChildCount(); i++) names.append(((TextView) cats.getChildAt(i)).getText()).append('|');
        assertTrue(names.toString(), names.indexOf("测试频道") >= 0 && names.indexOf("宁波频道") >= 0
                && names.indexOf(Favorites.CAT_LABEL) >= 0);
        NavScrollView list = p.findViewById(R.id.list_scroll);      // rows taller than the panel:
        // At 400 by 60 px the rows are taller than the viewport, so a scroll view could take
        // DPAD_DOWN; a false return shows the key is left to focus navigation.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 60);
        assertFalse("up/down stay with focus navigation",          // FocusNav's ids, not the scroll
                list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue(clickText(p.findViewById(R.id.list_panel_inner), "测试三台"));
        assertEquals("测试三台", text(p, R.id.osd_name));
    }

    @Test
    public void settingsBarPausesAndScalesAndParamsSaveAndReconnect() throws Exception {
        tv();
        PlayerActivity p = openPlayer(0);
        runFor(4000);
        key(p, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, p.findViewById(R.id.settings_bar).getVisibility());
        // Digit 1 pauses, as osd_net shows; pressing 1 again and then 2 changes the picture scale,
        // shown on osd_buffer.
        key(p, KeyEvent.KEYCODE_1);
        assertEquals("● 已暂停", text(p, R.id.osd_net));
        key(p, KeyEvent.KEYCODE_1);
        key(p, KeyEvent.KEYCODE_2);
        assertTrue(text(p, R.id.osd_buffer).startsWith("画面："));
        for (int i = 0; i < 3; i++) key(p, KeyEvent.KEYCODE_DPAD_RIGHT);   // to the fourth pill
        key(p, KeyEvent.KEYCODE_DPAD_CENTER);
        View group = lastDialog();
        String before = PlayerConfig.UA();
        // The first round edits the UA and then cancels the page, which must roll the edit back;
        // the second round confirms with the positive button.
        for (String name : new String[] {"Cancelled", "StandIn"}) {
            assertTrue(clickText(group, "设置 · 播放参数"));
            runFor(200);
            AlertDialog page = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(clickText(page.getWindow().getDecorView(), "User-Agent · "));
            AlertDialog ua = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) find(ua.getWindow().getDecorView(), EditText.class)).setText(name + "UA/2");
            ua.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            runFor(100);
            if (name.equals("Cancelled")) {
                page.cancel();                                 // Back or a tap outside: rolled back
                runFor(100);
                assertEquals(before, PlayerConfig.UA());
            } else {
                page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        // Saving makes the player reconnect; 3000 ms lets it reach the live state with the new UA.
        runFor(3000);
        assertEquals("StandInUA/2", PlayerConfig.UA());
        assertTrue(text(p, R.id.osd_net), text(p, R.id.osd_net).contains("直播中"));
        // After the reconnect, the netTick runnable must still be posted on the activity's
        // handler.
        android.os.Handler h = (android.os.Handler) field(p, "handler");
        assertTrue("live-edge trimming stopped", h.hasCallbacks((Runnable) field(p, "netTick")));
    }

    @Test
    public void aZapWhileTheLastChannelResolvesPlaysTheNewChannel() throws Exception {
        PlayerActivity p = openPlayer(0);                      // 宁波民生休闲 resolves its interface
        key(p, KeyEvent.KEYCODE_6);                            // 测试二台 before that answer comes
        runFor(2000);
        assertEquals("测试二台", text(p, R.id.osd_name));
        // The live player's URL carries ?ch=2, so the late answer for the first channel did not
        // replace the newer zap.
        String playing = ((com.pelrotec.livetv.player.LivePlayer) field(p, "livePlayer")).currentUrl();
        assertTrue(playing, playing.endsWith("/hls/index.m3u8?ch=2"));
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void touchBarShowsTheClockAndTheEgressAddress() throws Exception {
        PlayerActivity p = openPlayer(0);
        runFor(1000);
        p.findViewById(R.id.touch_egress).performClick();
        runFor(1500);
        assertEquals(View.VISIBLE, p.findViewById(R.id.osd_egress).getVisibility());
        // The expected text is built with EgressConfig.display, so the test follows any change to
        // that format.
        assertEquals(EgressConfig.display("127.0.0.1", false), text(p, R.id.osd_egress));
        assertTrue(served().contains("GET /"));                    // the echo behind the public host
        // The clock button flips whatever visibility it had, so the check holds from either
        // starting state.
        boolean shown = p.findViewById(R.id.osd_clock).isShown();
        p.findViewById(R.id.touch_clock).performClick();
        assertEquals(!shown, p.findViewById(R.id.osd_clock).isShown());
        assertTrue(text(p, R.id.osd_clock).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void diagnosticsOverlayShowsTheLog() throws Exception {
        PlayerActivity p = openPlayer(0);
        runFor(3000);
        // A DOWN and an UP 50 ms apart at one point form a tap.
        p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 200, 200, 0));
        View manage = row(p.findViewById(R.id.touch_bar), "直播源管理");   // a tap shows the touch bar
        assertTrue(manage.isShown() && manage.performClick());
        assertTrue(clickText(lastDialog(), "信号诊断"));
        View content = p.findViewById(android.R.id.content);
        StringBuilder all = new StringBuilder();
        collect(content, all);
        assertTrue(all.toString(), all.indexOf("诊断信息") >= 0 && all.indexOf("起播") >= 0);
        View log = findText(content, "诊断信息");              // a tap on the log text closes it
        assertTrue(log.requestFocus());                        // as on a phone, in touch mode
        log.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        log.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        runFor(200);
        assertTrue(!DiagOverlay.isShowing());
        // DiagOverlay is reached through static methods, so show(p) reopens it on this activity
        // for the Back check.
        DiagOverlay.show(p);
        key(p, KeyEvent.KEYCODE_BACK);                         // and so does Back
        assertTrue(!DiagOverlay.isShowing());
    }

    /**
     * Depth-first pre-order search that returns the first view of the given type, the view itself
     * included, or null if none matches.
     */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Appends each TextView's text and a newline in depth-first order, so callers search the
     * joined text with indexOf.
     */
    static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}

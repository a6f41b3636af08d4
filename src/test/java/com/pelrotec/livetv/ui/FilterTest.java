/*
 * Drives MainActivity under Robolectric to check the channel filter. Modes, keys and passwords are
 * set either directly through FilterStore or through the filter dialog, its group picker and its
 * password pad. The tests then read which channels the home card row and the list tab show, and
 * whether a click starts the player activity. Keys take the form "g:<group>::<channel>", or
 * ChannelFilter.catKeyOf for a whole group. PassSession is cleared before and after the
 * locked-channel test so that no unlock carries over.
 */
package com.pelrotec.livetv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrotec.livetv.AppTest;
import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.ChannelFilter;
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
        // The 2500 ms wait lets the activity load its channel list before any filter is set.
        runFor(2500);
        FilterStore.setMode(a, 1);   // a whitelist of two list channels: the home re-renders
        FilterStore.setKeys(a, Arrays.asList("g:测试频道::测试一台", "g:测试频道::测试二台"));
        // Opening and saving the dialog twice must still leave each card with its own intent
        // extras after the second re-render.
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
    public void whitelistThenBlacklistThenPasswordLeavesEachChannelOnce() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(2500);
        a.findViewById(R.id.nav_list).performClick();         // the list tab is built
        a.findViewById(R.id.nav_setting).performClick();
        FilterStore.setKeys(a, Arrays.asList("g:宁波频道::宁波民生休闲", "g:宁波频道::宁波影视娱乐"));
        // Each round opens the dialog, picks one mode and saves, so the last mode saved is the
        // password one while the two keys stay stored throughout.
        for (int mode : new int[] {R.id.filter_mode_whitelist, R.id.filter_mode_blacklist, R.id.filter_mode_pass}) {
            a.findViewById(R.id.panel_set_filter).performClick();
            View f = lastDialog();
            f.findViewById(mode).performClick();
            f.findViewById(R.id.filter_btn_save).performClick();
            runFor(300);
        }
        // After all three rounds each channel appears exactly once, in list order, with no card
        // lost or doubled by the earlier whitelist and blacklist saves.
        assertEquals("宁波民生休闲|宁波新闻综合|宁波影视娱乐|宁波经济生活|", names(a.findViewById(R.id.card_row)));
        a.findViewById(R.id.nav_list).performClick();
        // List rows carry a two-digit number and four spaces before the name; all seven channels
        // must be listed once, in order.
        assertEquals("01    宁波民生休闲|02    宁波新闻综合|03    宁波影视娱乐|04    宁波经济生活|"
                + "05    测试一台|06    测试二台|07    测试三台|", names(a.findViewById(R.id.panel_list_inner)));
    }

    /** The channel names of the home cards, or the texts of the list rows, each followed by "|". */
    private static String names(LinearLayout rows) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View name = rows.getChildAt(i).findViewById(R.id.card_name);
            // A row with a card_name child contributes that text; otherwise the row itself is cast
            // to TextView.
            out.append(((TextView) (name != null ? name : rows.getChildAt(i))).getText()).append('|');
        }
        return out.toString();
    }

    @Test
    public void lockedChannelTakesThePasswordFromRemoteDigits() throws Exception {
        tv();
        PassSession.clear();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(2500);   // the home cards are now the stand-in list's channels
        // With mode 3, pass "1234" and one key, clicking the first card must not start the player
        // but open the password pad.
        FilterStore.setMode(a, 3);
        FilterStore.setPass(a, "1234");
        FilterStore.setKeys(a, Arrays.asList("g:宁波频道::宁波民生休闲"));
        ((LinearLayout) a.findViewById(R.id.card_row)).getChildAt(0).performClick();
        assertNull("a locked channel played without the password", shadowOf(a).getNextStartedActivity());
        runFor(200);
        Dialog d = ShadowDialog.getLatestDialog();
        // The keys 1, 2, 3, 9, delete, 4 leave 1234 entered: four filled dots out of eight places.
        for (int k : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
                KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_4}) {
            press(d, k);
        }
        assertEquals("● ● ● ● ○ ○ ○ ○", ((TextView) d.findViewById(R.id.pass_dots)).getText().toString());
        // Focus is moved to the OK key first so that DPAD_CENTER presses it rather than whichever
        // key had focus.
        d.findViewById(R.id.pass_kok).requestFocus();
        press(d, KeyEvent.KEYCODE_DPAD_CENTER);   // OK on the focused 确定 key
        runFor(100);
        assertNotNull("the right password did not unlock", shadowOf(a).getNextStartedActivity());
        PassSession.clear();
    }

    @Test
    public void whitelistPickedByGroupAndAPasswordSetAndCleared() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(2500);
        a.findViewById(R.id.panel_set_filter).performClick();
        View f = lastDialog();
        f.findViewById(R.id.filter_mode_whitelist).performClick();
        f.findViewById(R.id.filter_pick).performClick();
        runFor(200);
        View pick = lastDialog();
        // Ticking one group's box stores a single group key, not one key per channel, as the check
        // below shows.
        row(pick.findViewById(R.id.fpick_list), "测试频道").findViewById(R.id.pick_group_box).performClick();
        pick.findViewById(R.id.fpick_save).performClick();
        runFor(200);
        f.findViewById(R.id.filter_btn_save).performClick();
        runFor(200);
        assertEquals(Arrays.asList(ChannelFilter.catKeyOf("测试频道")), FilterStore.keys(a));
        LinearLayout cards = a.findViewById(R.id.card_row);
        assertEquals(3, cards.getChildCount());
        assertEquals("测试一台", ((TextView) cards.getChildAt(0).findViewById(R.id.card_name)).getText().toString());
        a.findViewById(R.id.panel_set_filter).performClick();  // the group's rows show it picked
        lastDialog().findViewById(R.id.filter_pick).performClick();
        runFor(200);
        // On reopening, a single channel of that group shows ticked, since the group key covers
        // it.
        View picked = row(lastDialog().findViewById(R.id.fpick_list), "测试二台");
        assertTrue(((CheckBox) picked.findViewById(R.id.pick_item_box)).isChecked());
        ShadowDialog.getLatestDialog().dismiss();

        a.findViewById(R.id.panel_set_filter).performClick();
        f = lastDialog();
        f.findViewById(R.id.filter_mode_pass).performClick();
        f.findViewById(R.id.filter_pass_set).performClick();
        runFor(200);
        Dialog set = ShadowDialog.getLatestDialog();
        // The new password is typed twice, each time ending with ENTER; the check below then
        // accepts 2468.
        for (int round = 0; round < 2; round++) {
            for (int k : new int[] {KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_6,
                    KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_ENTER}) {
                press(set, k);
            }
        }
        assertTrue(FilterStore.checkPass(a, "2468"));
        f.findViewById(R.id.filter_pass_clear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(100);
        assertFalse(FilterStore.hasPass(a));
    }

    /**
     * Sends a full down and up pair, as one remote key press produces.
     */
    static void press(Dialog d, int key) {
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }
}

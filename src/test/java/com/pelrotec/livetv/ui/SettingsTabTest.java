/*
 * Drives the settings tab of MainActivity under Robolectric and checks what its dialogs leave in
 * AdminGate, the tab's panels and ProxyStore. Each test enters through settingsTab, clicks views
 * by id or by text and reads the newest dialog. The tests share static state: the admin gate with
 * its guarded cards, and ChannelRepository's active channels, which the third test puts back in a
 * finally block.
 */
package com.pelrotec.livetv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrotec.livetv.AppTest;
import com.pelrotec.livetv.Peers;
import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.AdminGate;
import com.pelrotec.livetv.data.Channel;
import com.pelrotec.livetv.data.ChannelRepository;
import com.pelrotec.livetv.data.ProxyConfig;
import com.pelrotec.livetv.data.ProxyList;
import com.pelrotec.livetv.data.ProxyStore;
import com.pelrotec.livetv.data.SetCards;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** The settings tab's cards: admin and the proxy node dialogs. */
public class SettingsTabTest extends AppTest {

    @BeforeClass
    public static void nodes() throws Exception {
        Peers.start();
    }

    /**
     * Builds and resumes MainActivity through Robolectric's setup, gives it runFor(2500), then
     * switches to the settings tab so its panels can be found by id.
     */
    private static MainActivity settingsTab() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(2500);
        a.findViewById(R.id.nav_setting).performClick();
        return a;
    }

    private static void type(Dialog d, View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Polls at most 150 times with runFor(100) until the text starts with ✔ or ✘; (?s) lets the
     * dot cross line breaks. The text is returned either way, so a timeout shows up as the
     * caller's failed assertion.
     */
    private static String waitForResult(TextView result) throws Exception {
        for (int i = 0; i < 150 && !result.getText().toString().matches("(?s)[✔✘].*"); i++) runFor(100);
        return result.getText().toString();
    }

    @Test
    public void adminPasswordOpensTheCardManagerWhichHidesACard() throws Exception {
        // Starts from the password step; the second lock at the end leaves the gate locked for
        // later tests.
        AdminGate.lock();
        MainActivity a = settingsTab();
        a.findViewById(R.id.panel_set_admin).performClick();
        runFor(200);
        Dialog pass = ShadowDialog.getLatestDialog();
        // Enters the digits 9, 5, 2, 7 and then Enter, one key event each.
        for (int k : new int[] {KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_2,
                KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER}) {
            FilterTest.press(pass, k);
        }
        runFor(200);
        View manager = lastDialog();
        assertEquals(null, a.findViewById(R.id.panel_set_proxy));   // guarded until shown here
        // Clicking the proxy title makes the absent proxy panel appear, while clicking the filter
        // title leaves panel_set_filter absent from the tab.
        assertTrue(clickText(manager, SetCards.title(SetCards.CARD_PROXY)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel_set_proxy).getVisibility());
        assertTrue(clickText(manager, SetCards.title(SetCards.CARD_FILTER)));
        assertEquals(null, a.findViewById(R.id.panel_set_filter));
        AdminGate.lock();
    }

    @Test
    public void httpNodeIsTestedSavedAndScopedToPickedChannels() throws Exception {
        // Unguards the proxy card so its panel is on the tab without the admin step.
        AdminGate.setGuarded(org.robolectric.RuntimeEnvironment.getApplication(), "proxy", false);
        MainActivity a = settingsTab();
        a.findViewById(R.id.panel_set_proxy).performClick();
        Dialog proxy = ShadowDialog.getLatestDialog();
        String status = ((TextView) proxy.findViewById(R.id.proxy_status)).getText().toString();
        assertTrue(status, status.startsWith("当前："));                // filled as it opens
        proxy.findViewById(R.id.proxy_btn_add).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        View e = edit.getWindow().getDecorView();
        type(edit, e, R.id.proxy_edit_host, "127.0.0.1");
        type(edit, e, R.id.proxy_edit_port, "" + Peers.HTTP);
        type(edit, e, R.id.proxy_edit_user, "u");
        type(edit, e, R.id.proxy_edit_pass, "p");
        e.findViewById(R.id.proxy_edit_type_http).performClick();
        TextView result = e.findViewById(R.id.proxy_edit_test_result);
        e.findViewById(R.id.proxy_edit_btn_test).performClick();
        assertTrue(waitForResult(result), result.getText().toString().startsWith("✔"));
        // Cleared so the next wait does not return at once on the ✔ left by the first test.
        result.setText("");
        e.findViewById(R.id.proxy_edit_btn_test_real).performClick();
        assertTrue(waitForResult(result), result.getText().toString().startsWith("✔"));
        e.findViewById(R.id.proxy_edit_btn_save).performClick();
        runFor(200);
        // Turns the saved node on, limits it to selected channels and opens the channel picker.
        proxy.findViewById(R.id.proxy_row_switch).performClick();
        proxy.findViewById(R.id.proxy_scope_selected).performClick();
        proxy.findViewById(R.id.proxy_pick_channels).performClick();
        runFor(200);
        View pick = lastDialog();
        assertTrue(clickText(pick.findViewById(R.id.pick_list), "测试频道"));   // open the group
        assertTrue(clickText(pick.findViewById(R.id.pick_list), "测试二台"));
        pick.findViewById(R.id.pick_save).performClick();
        runFor(200);
        proxy.findViewById(R.id.proxy_btn_save).performClick();
        runFor(200);
        // The save must have stored an active HTTP entry on the peer port, mode 0 for the selected
        // scope, and one key naming the picked channel together with its group.
        ProxyList.Entry node = ProxyStore.activeEntry(a);
        assertEquals(ProxyConfig.TYPE_HTTP, node.type);
        assertEquals(Peers.HTTP, node.port);
        assertTrue(ProxyStore.active(a));
        assertEquals(0, ProxyStore.mode(a));
        assertEquals("[g:测试频道::测试二台]", ProxyStore.keys(a).toString());
    }

    @Test
    public void aWholeGroupTickedInThePickerTicksItsOwnRowsWhenGroupsInterleave() throws Exception {
        AdminGate.setGuarded(org.robolectric.RuntimeEnvironment.getApplication(), "proxy", false);
        MainActivity a = settingsTab();
        // Kept so the finally block can put the real channels back whatever the test's outcome.
        List<Channel> before = new ChannelRepository(a).rawUniverse();
        ChannelRepository.setRawActiveChannels(Arrays.asList(new Channel("", "甲台", "A组", null, 0),
                new Channel("", "乙台", "B组", null, 0), new Channel("", "丙台", "A组", null, 0)));
        try {
            a.findViewById(R.id.panel_set_proxy).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.proxy_pick_channels).performClick();
            runFor(200);
            View list = lastDialog().findViewById(R.id.pick_list);
            row(list, "A组").findViewById(R.id.pick_group_box).performClick();
            StringBuilder ticked = new StringBuilder();
            // Ticking A组's group box must tick 甲台 and 丙台, both of A组, and leave 乙台 of B组 unticked.
            for (String name : new String[] {"甲台", "乙台", "丙台"}) {
                ticked.append(((CheckBox) row(list, name).findViewById(R.id.pick_item_box)).isChecked() ? name : "");
            }
            assertEquals("甲台丙台", ticked.toString());
        } finally {
            ChannelRepository.setRawActiveChannels(before);
        }
    }
}

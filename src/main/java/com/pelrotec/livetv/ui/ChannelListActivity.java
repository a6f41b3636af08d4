/*
 * Full-screen channel list that shows the built-in channels at once and replaces them when a
 * remote list arrives. Both sources go through fill(), which filters the channels through
 * FilterStore, rebuilds one focusable TextView per channel and focuses the first. A click checks
 * whether the channel needs a password and, if so, verifies it with PassDialog. The channel and
 * the current list then go to PlayerHelper, and the activity closes.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.Channel;
import com.pelrotec.livetv.data.ChannelRepository;
import com.pelrotec.livetv.data.FilterStore;

import java.util.ArrayList;
import java.util.List;

/** 后备平铺列表：全量动态布局 + 焦点框 */
public class ChannelListActivity extends Activity {
    /**
     * Holds the filtered list now on screen; doPlay passes it to the player, and onRemote reads
     * its size when the remote load yields nothing.
     */
    private final List<Channel> channels = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_list);
        final LinearLayout container = findViewById(R.id.list_container);
        final TextView status = findViewById(R.id.list_status);
        status.setText("正在加载频道列表…");

        // 先给内置宁波列表立即显示，远端成功后再替换
        fill(container, status, new ChannelRepository(this).buildHome(), "内置宁波频道");
        new ChannelRepository(this).loadRemote(new ChannelRepository.Callback() {
            public void onRemote(List<Channel> ch, String info) {
                // For an empty or null remote result, the rows already shown stay, and only the
                // status text is updated with the current count.
                if (ch == null || ch.isEmpty()) { status.setText(info + " · 共 " + channels.size() + " 个频道"); return; }
                fill(container, status, ch, info);
            }
            public void onReady(List<Channel> ch) { }
        });
    }

    /**
     * Rebuilds the whole list from ch: it copies the elements into channels, clears the views,
     * applies FilterStore.filterVisible and adds one row per remaining channel.
     */
    private void fill(final LinearLayout container, final TextView status,
                      List<Channel> ch, String info) {
        channels.clear(); channels.addAll(ch); container.removeAllViews();
        List<Channel> visible = FilterStore.filterVisible(this, channels);
        // The filtered list replaces channels only when its size differs. For example, 40 channels
        // with 3 filtered out leave 37 rows; with nothing filtered, the copied list is kept as is.
        if (visible.size() != channels.size()) {
            channels.clear();
            channels.addAll(visible);
        }
        status.setText(info + " · 共 " + channels.size() + " 个频道（OK 播放，返回键退出）");

        for (int i = 0; i < channels.size(); i++) {
            final Channel c = channels.get(i);
            TextView tv = new TextView(this);
            tv.setText(c.name);
            tv.setTextSize(17f);
            tv.setTextColor(0xFFD6E2F5);
            // These padding values are raw pixels, not dp.
            tv.setPadding(32, 18, 32, 18);
            tv.setFocusable(true);
            tv.setFocusableInTouchMode(true);
            tv.setBackgroundResource(R.drawable.bg_item_focus);
            tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean f) {
                    // Gaining focus swaps the background to bg_item_active and scales the row to
                    // 101% over 90 ms; losing focus restores both.
                    v.setBackgroundResource(f ? R.drawable.bg_item_active : R.drawable.bg_item_focus);
                    v.animate().scaleX(f ? 1.01f : 1f).setDuration(90).start();
                }
            });
            UiMode.setClickableAlways(tv);
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A password-protected channel plays only from PassDialog's success callback,
                    // and the early return keeps it from playing any other way.
                    if (FilterStore.needPass(ChannelListActivity.this, c)) {
                        PassDialog.showVerify(ChannelListActivity.this, new Runnable() {
                            public void run() { doPlay(c); }
                        });
                        return;
                    }
                    doPlay(c);
                }
            });
            container.addView(tv, new LinearLayout.LayoutParams(-1, -2));
        }
        if (!channels.isEmpty()) {
            // Focus is requested in a posted runnable so it runs after the new children are
            // attached. The child-count check covers the container being emptied in between.
            container.post(new Runnable() {
                public void run() { if (container.getChildCount() > 0) container.getChildAt(0).requestFocus(); }
            });
        }
    }

    private void doPlay(Channel c) {
        // The player receives the chosen channel together with the filtered list on screen, and
        // this activity then finishes.
        PlayerHelper.play(this, c, channels);
        finish();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Back closes the list directly and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) { finish(); return true; }
        return super.onKeyDown(keyCode, e);
    }
}

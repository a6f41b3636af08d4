/*
 * Builds and shows a read-only dialog that summarises the player's current channel, its active
 * address and the configured extra sources. show wraps showImpl so that any exception becomes a
 * short toast instead of reaching the player. showImpl stacks a scrollable summary text and a hint
 * line in a vertical column, then creates an AlertDialog whose title and button label depend on
 * whether a group index was passed. buildSummary collects its data from the activity and
 * ExtraSources, replacing nulls with empty lists or zero before calling SourceInfo.summary.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrotec.livetv.data.Channel;
import com.pelrotec.livetv.data.ExtraSources;
import com.pelrotec.livetv.data.SourceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 「播放源信息」弹窗 —— 只读展示：当前频道 / 生效地址 / 所有可用源概览。
 * 增删/勾选源不在这里做。
 */
final class SourceInfoDialog {

    private SourceInfoDialog() {}

    /**
     * Passes -1, the value that marks the dialog as not opened from the group page, so it gets the
     * plain title and the "done" button.
     */
    static void show(PlayerActivity a) { show(a, -1); }

    static void show(PlayerActivity a, int playerGroupIdx) {
        // A null or finishing activity has no window to attach a dialog to, so the call silently
        // does nothing.
        if (a == null || a.isFinishing()) return;
        try { showImpl(a, playerGroupIdx); }
        catch (Throwable t) {
            // 弹窗异常时只提示，不影响播放器
            Toast.makeText(a, "打不开直播源信息：" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private static void showImpl(final PlayerActivity a, final int groupIdxFromPlayer) {
        // ---------- 只读摘要：频道 / 当前地址 / 所有源总览 ----------
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(a, 20);
        col.setPadding(pad, dp(a, 12), pad, dp(a, 8));

        ScrollView sv = new ScrollView(a);
        TextView tvInfo = new TextView(a);
        tvInfo.setTextSize(13);
        tvInfo.setTextColor(0xE6FFFFFF);
        tvInfo.setLineSpacing(dp(a, 3), 1f);
        tvInfo.setTextIsSelectable(false);
        // The summary is computed once when the dialog opens and is not refreshed while it stays
        // visible.
        tvInfo.setText(buildSummary(a));
        sv.addView(tvInfo);
        col.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView hint = new TextView(a);
        hint.setText("此页只读 · 要增删/勾选源请用「配置 · 远程直播源」");
        hint.setTextSize(11);
        hint.setTextColor(0xFF8A97AD);
        int hpad = dp(a, 2);
        hint.setPadding(hpad, dp(a, 8), hpad, hpad);
        col.addView(hint);

        // -1 表示不是从分组页进来的，没有「返回」语义
        boolean fromGroup = groupIdxFromPlayer != -1;
        // The negative button has a null listener, so pressing it only performs AlertDialog's
        // default dismiss.
        final AlertDialog d = new AlertDialog.Builder(a)
                .setTitle(fromGroup ? "‹ 直播源 · 当前地址" : "直播源 · 当前地址")
                .setView(col)
                .setNegativeButton(fromGroup ? "‹ 返回" : "完成", null)
                .create();
        d.show();
        // Receives the same index, including -1 when the dialog was not opened from a group.
        PlayerGroupDialog.attachBack(a, d, groupIdxFromPlayer);
    }

    private static String buildSummary(PlayerActivity a) {
        Channel ch = a.currentChannelForInfo();
        List<String> extras = ExtraSources.list(a);
        List<String> offs   = ExtraSources.offList(a);
        String url = null;
        if (ch != null) {
            // If activeUrl throws, url stays null and the summary is still built without it.
            try { url = ch.activeUrl(); } catch (Throwable ignore) {}
        }
        // The address count falls back to 0 when either the channel or its url list is null.
        return SourceInfo.summary(ch == null ? null : ch.name, url,
                ch == null || ch.urls == null ? 0 : ch.urls.size(), "",
                extras == null ? new ArrayList<String>() : extras,
                offs   == null ? new ArrayList<String>() : offs,
                ExtraSources.isMainOn(a));
    }

    private static int dp(Activity a, int v) {
        // Adding 0.5 before the cast rounds half-up for non-negative values, e.g. 3 dp at density
        // 2.625 gives 7.875 + 0.5 = 8.375, truncated to 8.
        return (int) (v * a.getResources().getDisplayMetrics().density + 0.5f);
    }
}

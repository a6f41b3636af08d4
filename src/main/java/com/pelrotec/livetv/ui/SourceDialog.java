/*
 * Builds a remote-control dialog that lists the main source and every extra source URL stored in
 * ExtraSources, together with the off list and the main-source flag. show guards and wraps doShow,
 * which creates the layout and dialog, fills it once with rebuildList and then shows it. Each row
 * action writes the change back to ExtraSources, notifies the PlayerActivity, and runs a refresh
 * Runnable. That Runnable clears and rebuilds every row, so the list always mirrors stored state
 * rather than flags held in memory. An underPlayer of -1 opens the dialog as a top-level page; any
 * other value marks a sub page and is passed on to PlayerGroupDialog.attachBack.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.ExtraSources;
import com.pelrotec.livetv.data.SourceInfo;

import java.util.ArrayList;
import java.util.List;

/** 直播源管理（多源 + 停用 + 删除）：遥控器 UI，OK 切换生效、长按删除。 */
final class SourceDialog {

    private SourceDialog() {}

    /**
     * -1 is the top-level marker, giving the "完成" button and a title without the back arrow.
     */
    static void show(final PlayerActivity activity) {
        show(activity, -1);
    }

    static void show(final PlayerActivity activity, int underPlayer) {
        // A finishing activity cannot host a dialog, so nothing is shown. Any failure while
        // building the dialog becomes a short toast instead of a crash.
        if (activity == null || activity.isFinishing()) return;
        try { doShow(activity, underPlayer); }
        catch (Throwable t) { Toast.makeText(activity, "打不开配置弹层：" + t.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    private static void doShow(final PlayerActivity activity, int underPlayer) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 20);
        root.setPadding(pad, dp(activity, 10), pad, dp(activity, 6));

        final TextView summary = new TextView(activity);
        summary.setTextSize(14f);
        summary.setTextColor(0xFF5FD98A);
        root.addView(summary);

        final LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        final ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Only the exact value -1 counts as top level; every other value, including other
        // negatives, gives the sub-page title and button.
        final boolean subPage = underPlayer != -1;

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(subPage ? "‹ 直播源管理" : "直播源管理")
                .setView(root)
                .setNegativeButton(subPage ? "‹ 返回" : "完成", null)
                .create();

        // The Runnable is run at once, which fills the list before dialog.show.
        new Runnable() {
            @Override public void run() { rebuildList(activity, root, summary, list, scroll, dialog); }
        }.run();

        dialog.show();
        // The back handling is attached after show, once the dialog window exists.
        PlayerGroupDialog.attachBack(activity, dialog, underPlayer);
    }

    private static void rebuildList(final PlayerActivity activity, LinearLayout root,
            TextView summary, LinearLayout list, ScrollView scroll,
            final AlertDialog dialog) {
        // Every row is discarded and recreated, so the listeners below always capture freshly read
        // state.
        list.removeAllViews();
        List<String> extras = ExtraSources.list(activity);
        List<String> off = ExtraSources.offList(activity);
        boolean mainOn = ExtraSources.isMainOn(activity);
        int active = 0;
        // Example: with 3 extras, one of them in the off list, and the main source on, active is 2
        // and used is 3.
        for (String e : extras) if (ExtraSources.isEnabled(off, e)) active++;
        int used = active + (mainOn ? 1 : 0);
        summary.setText(SourceInfo.usageSummary(used, activity.fullListSize()));

        // Each handler calls this Runnable after saving, so the counts, colours and status labels
        // are redrawn.
        final Runnable refresh = new Runnable() {
            @Override public void run() { rebuildList(activity, root, summary, list, scroll, dialog); }
        };

        // The main row passes a null URL, so its second line shows only the channel count. It has
        // no long-click listener, so it cannot be deleted.
        list.addView(sourceRow(activity, SourceInfo.mainTitle(),
                null,
                activity.mainChannelCountForUi(),
                mainOn, true, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The flag is read again from storage instead of using the captured
                        // mainOn, so the toggle always flips the saved value.
                        boolean on = !ExtraSources.isMainOn(activity);
                        ExtraSources.setMainOn(activity, on);
                        Toast.makeText(activity, on ? "主源已启用" : "主源已停用", Toast.LENGTH_SHORT).show();
                        // Callback failures are swallowed so the toast and the refresh still
                        // happen.
                        try { activity.onMainSourceToggled(on); } catch (Throwable ignore) {}
                        refresh.run();
                    }
                }, null));

        int idx = 0;
        for (final String url : extras) {
            // n numbers the extras from 1 for their titles.
            final int n = idx + 1;
            final boolean on = ExtraSources.isEnabled(off, url);
            final String title = SourceInfo.extraTitle(n, url);
            final int count = activity.extraChannelCountForUi(url);
            list.addView(sourceRow(activity, title, url, count, on, true,
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // The off list is read fresh at click time. Example: a URL that is
                            // currently disabled yields nowOn = true, which the toast and the
                            // callback then report as enabled.
                            boolean nowOn = !ExtraSources.isEnabled(
                                    ExtraSources.offList(activity), url);
                            List<String> cur = ExtraSources.offList(activity);
                            // Whatever toggleOff returns for the current off list and this URL is
                            // stored as the new off list.
                            ExtraSources.saveOff(activity, ExtraSources.toggleOff(cur, url));
                            Toast.makeText(activity,
                                    (nowOn ? "已启用 " : "已停用 ") + title,
                                    Toast.LENGTH_SHORT).show();
                            try { activity.onExtraSourceToggled(url, nowOn); } catch (Throwable ignore) {}
                            refresh.run();
                        }
                    },
                    new View.OnLongClickListener() {
                        @Override public boolean onLongClick(View v) {
                            // Returning true consumes the long press, so the click listener does
                            // not also toggle the source.
                            confirmDelete(activity, title, url, count, refresh);
                            return true;
                        }
                    }));
            idx++;
        }
        list.addView(simpleRow(activity, "＋  添加直播源", new View.OnClickListener() {
            @Override public void onClick(View v) { addDialog(activity, refresh); }
        }));

        list.addView(simpleRow(activity, "手机扫码配置（同一 WiFi）", new View.OnClickListener() {
            // The dialog is dismissed before the QR overlay opens, so the two do not stack.
            @Override public void onClick(View v) { dialog.dismiss(); QrOverlay.show(activity); }
        }));

        TextView hint = new TextView(activity);
        hint.setText("按 OK 启用 / 停用，立即生效 · 长按附加源可删除\n"
                + "主源不可删除，只能停用；全停用时自动使用内置频道");
        hint.setTextSize(12f);
        hint.setTextColor(0xFF8A97AD);
        hint.setPadding(dp(activity, 6), dp(activity, 10), dp(activity, 6), dp(activity, 4));
        list.addView(hint);
    }

    private static void confirmDelete(final PlayerActivity activity, String title, final String url,
            int count, final Runnable refresh) {
        new AlertDialog.Builder(activity)
                .setTitle("删除直播源")
                .setMessage(SourceInfo.deleteConfirmText(title, count))
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Works on a copy of the stored list and saves the copy after removing the
                        // URL.
                        List<String> cur = new ArrayList<>(ExtraSources.list(activity));
                        cur.remove(url);
                        ExtraSources.save(activity, cur);

                        // The URL is also dropped from the off list. Enabled state is looked up by
                        // URL in that list, so a leftover entry would make the same address start
                        // disabled if it were added again.
                        List<String> off = new ArrayList<>(ExtraSources.offList(activity));
                        off.remove(url);
                        ExtraSources.saveOff(activity, off);

                        Toast.makeText(activity, "已删除", Toast.LENGTH_SHORT).show();
                        try { activity.onExtraSourceDeleted(url); } catch (Throwable ignore) {}
                        refresh.run();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Builds one two-line row: the title and a status label on top, and the URL with the channel
     * count below. The on flag sets the colours and the label. selectable makes the row focusable
     * and gives it a focus highlight, and each listener is attached only when it is not null.
     */
    private static View sourceRow(final Activity activity, String title, String url,
            int channelCount, boolean on, boolean selectable,
            View.OnClickListener click, View.OnLongClickListener longClick) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        TextView t = new TextView(activity);
        t.setText(title);
        t.setTextSize(15f);
        t.setTextColor(on ? 0xF2FFFFFF : 0x99FFFFFF);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 lets the title take the remaining space, so the status label stays
        // visible and a long title is cut at the end.
        top.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView hint = new TextView(activity);
        hint.setText(on ? "● 使用中" : "○ 已停用");
        hint.setTextSize(12f);
        hint.setTextColor(on ? 0xFF5FD98A : 0xFF8A97AD);
        hint.setPadding(dp(activity, 8), 0, 0, 0);
        top.addView(hint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(top);

        TextView sub = new TextView(activity);
        String u = url == null ? "" : url.trim();
        sub.setText(channelCount >= 0 ? (u + (u.isEmpty() ? "" : " · ") + channelCount + " 个频道") : u);
        sub.setTextSize(12f);
        sub.setTextColor(0xFF8A97AD);
        sub.setSingleLine(true);
        // Middle ellipsis keeps both the start and the end of a long URL visible.
        sub.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        row.addView(sub, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (selectable) {
            row.setFocusable(true);
            // Focusable in touch mode, so the D-pad focus highlight works on touch devices too.
            row.setFocusableInTouchMode(true);
            row.setBackgroundResource(R.drawable.bg_item_focus);
            row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean has) {
                    // The background swaps between the two drawables as focus moves, marking the
                    // row the remote is on.
                    v.setBackgroundResource(has ? R.drawable.bg_item_active : R.drawable.bg_item_focus);
                }
            });
        }
        if (click != null) row.setOnClickListener(click);
        if (longClick != null) row.setOnLongClickListener(longClick);
        return row;
    }

    /**
     * Builds a single-line action row with the same focus highlight as the source rows.
     */
    private static TextView simpleRow(Activity activity, String text, View.OnClickListener click) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(15f);
        tv.setTextColor(0xE6FFFFFF);
        tv.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
        tv.setFocusable(true);
        tv.setFocusableInTouchMode(true);
        tv.setBackgroundResource(R.drawable.bg_item_focus);
        tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean has) {
                v.setBackgroundResource(has ? R.drawable.bg_item_active : R.drawable.bg_item_focus);
            }
        });
        if (click != null) tv.setOnClickListener(click);
        return tv;
    }

    /**
     * Asks for a URL, rejects invalid or already listed addresses with a toast, then appends the
     * URL, saves the list, reports it as enabled and starts fetching it.
     */
    private static void addDialog(final PlayerActivity activity, final Runnable refresh) {
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setTextSize(14f);
        input.setTextColor(0xE6FFFFFF);
        input.setHint("http://example.com/live.txt");
        new AlertDialog.Builder(activity)
                .setTitle("添加远程直播源")
                .setView(input)
                .setPositiveButton("保存并抓取", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The input is trimmed, so surrounding spaces never reach the validation
                        // or the duplicate check.
                        String url = input.getText() == null ? "" : input.getText().toString().trim();
                        if (!ExtraSources.isValidUrl(url)) {
                            Toast.makeText(activity, "地址无效（需 http/https 且无空格）",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        List<String> cur = new ArrayList<>(ExtraSources.list(activity));
                        // The duplicate check is an exact string match, so addresses that differ
                        // only in form, such as a trailing slash, are both accepted.
                        if (cur.contains(url)) {
                            Toast.makeText(activity, "该地址已存在", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        cur.add(url);
                        ExtraSources.save(activity, cur);
                        // Only the callback is wrapped in a try block; an exception from
                        // fetchExtraSource propagates out of the click handler.
                        try { activity.onExtraSourceToggled(url, true); } catch (Throwable ignore) {}
                        activity.fetchExtraSource(url, true);
                        // refresh may be null here, so it is checked before running.
                        if (refresh != null) refresh.run();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static int dp(Activity a, int v) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. Example: 15 dp at density
        // 1.5 gives 22.5 + 0.5 = 23 px.
        return (int) (v * a.getResources().getDisplayMetrics().density + 0.5f);
    }
}

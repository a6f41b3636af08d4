/*
 * Builds and shows a modal dialog that lists the lockable settings cards from FEATURES and lets
 * the user toggle whether each one is hidden. show() assembles a scrolling vertical layout and
 * creates one row per FEATURES entry through makeRow. Each row's click flips the flag held by
 * AdminGate, redraws that row through renderRow and fires the caller's OnChanged callback. Changes
 * are stored at click time, so the dialog has no confirm or cancel buttons. Any failure while
 * building or showing the dialog is caught and reported with a short toast.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.AdminGate;
import com.pelrotec.livetv.data.SetCards;

/** "功能显示管理"：决定设置页上哪些可锁的功能卡出现。 */
final class AdminVisDialog {

    private AdminVisDialog() {}

    /**
     * Called after every successful toggle so the caller can refresh the settings page; a click on
     * the admin row returns before reaching it.
     */
    interface OnChanged { void onChanged(); }

    // [键, kind 供 SetCards 取标题, 描述]
    private static final Object[][] FEATURES = {
            {AdminGate.F_ADMIN,  SetCards.CARD_ADMIN, "管理密码 · 决定下面这些卡是否出现"},
            {AdminGate.F_FILTER, SetCards.CARD_FILTER, "白名单 / 黑名单 / 口令 · 家庭日常功能"},
            {AdminGate.F_PROXY,  SetCards.CARD_PROXY, "加速 / 换线路 · 高级网络配置"},
    };

    /**
     * Entry point taking the hosting activity and an optional callback, which may be null. The
     * whole build runs inside one try block, so a layout or resource error becomes a toast instead
     * of a crash.
     */
    static void show(final Activity a, final OnChanged onChanged) {
        // Nothing is shown for a null or finishing activity, since a dialog cannot be attached to
        // a window that is going away.
        if (a == null || a.isFinishing()) return;
        try {
            // Captured once for row focusability and FocusNav; the show listener asks UiMode again
            // when the dialog is displayed.
            final boolean tv = UiMode.isTv(a);

            LinearLayout root = new LinearLayout(a);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundResource(R.drawable.bg_dialog);
            // The same padding is used for left, top and right, while the bottom gets a smaller 8
            // dp.
            final int pad = dp(a, 18);
            root.setPadding(pad, pad, pad, dp(a, 8));

            TextView title = new TextView(a);
            title.setText("功能显示管理");
            title.setTextSize(17);
            title.setTextColor(0xFFF0F6FF);

            TextView desc = new TextView(a);
            desc.setText("决定设置页上哪些功能卡片出现。点一下立即生效，无需确认。");
            desc.setTextSize(13);
            desc.setTextColor(0xFF8A97AD);
            desc.setLineSpacing(dp(a, 3), 1f);
            desc.setPadding(0, dp(a, 6), 0, 0);

            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            root.addView(title, new LinearLayout.LayoutParams(-1, -2));
            root.addView(desc, new LinearLayout.LayoutParams(-1, -2));
            root.addView(gap(a, 14));

            final FocusNav nav = new FocusNav(tv);
            // Rows are kept in an array so each click listener can redraw its own row by index
            // without searching the layout.
            final Row[] rows = new Row[FEATURES.length];
            for (int i = 0; i < FEATURES.length; i++) {
                // idx is a final copy of the loop counter so the anonymous listener can capture
                // it.
                final int idx = i;
                Row row = makeRow(a, tv, i);
                rows[i] = row;
                row.root.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String key = (String) FEATURES[idx][0];
                        int kind = (Integer) FEATURES[idx][1];
                        // A row whose key equals the literal "admin" cannot be toggled: the click
                        // only shows a toast, and neither AdminGate nor the callback is touched.
                        if ("admin".equals(key)) {
                            try { Toast.makeText(a, "「管理员解锁」卡片始终显示，不能隐藏",
                                    Toast.LENGTH_SHORT).show(); } catch (Throwable ig) {}
                            return;
                        }
                        // The new hidden state is the inverse of what AdminGate reports now. It is
                        // written back, and the row is redrawn with that same value, so the label
                        // matches the stored flag without a second read.
                        boolean nowHidden = !AdminGate.isGuarded(a, key);
                        AdminGate.setGuarded(a, key, nowHidden);
                        renderRow(rows[idx], kind, nowHidden);
                        if (onChanged != null) onChanged.onChanged();
                    }
                });
                // Row roots are registered with FocusNav in FEATURES order, and apply() runs only
                // after every row has been added.
                nav.add(row.root);
                root.addView(row.root, new LinearLayout.LayoutParams(-1, -2));
                root.addView(gap(a, 8));
            }
            nav.apply();

            TextView foot = new TextView(a);
            foot.setText("改完立即保存。若把两张功能卡都隐藏了，「管理员解锁」卡片始终在，重新输一次管理密码即可打开这里改回来。");
            foot.setTextSize(12);
            foot.setTextColor(0xFF6E7C94);
            foot.setLineSpacing(dp(a, 2), 1f);
            foot.setPadding(0, dp(a, 8), 0, dp(a, 4));
            root.addView(foot, new LinearLayout.LayoutParams(-1, -2));

            // The content is wrapped in a NavScrollView so all rows stay reachable when the dialog
            // is taller than the screen.
            final NavScrollView scroll = new NavScrollView(a);
            scroll.addView(root);
            final AlertDialog dlg = new AlertDialog.Builder(a).setView(scroll).create();
            // Window sizing and initial focus are applied in the show listener, after the dialog's
            // window and views are in place.
            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface d) {
                    Window win = dlg.getWindow();
                    if (win != null) {
                        // With a transparent window background, root's bg_dialog drawable is the
                        // only visible background.
                        win.setBackgroundDrawableResource(android.R.color.transparent);
                        win.setGravity(Gravity.CENTER);
                        WindowManager.LayoutParams lp = win.getAttributes();
                        // Width is a fraction of the screen: 62% on TV and 86% otherwise. A 1920
                        // px wide TV gives (int)(1920 × 0.62) = 1190 px.
                        lp.width = (int) (a.getResources().getDisplayMetrics().widthPixels * (UiMode.isTv(a) ? 0.62f : 0.86f));
                        win.setAttributes(lp);
                    }
                    // On TV the first registered row takes focus, so D-pad navigation starts
                    // inside the list.
                    if (UiMode.isTv(a)) {
                        View first = nav.first();
                        if (first != null) first.requestFocus();
                    }
                }
            });
            dlg.show();
        } catch (Throwable t) {
            // The toast is guarded as well, because the activity may already be unusable when the
            // failure happened.
            try { Toast.makeText(a, "打不开功能显示管理，请重试", Toast.LENGTH_SHORT).show(); } catch (Throwable ig) {}
        }
    }

    /** 单行：色标条 + 标题 + 副标题 + 右侧状态标签。 */
    private static final class Row {
        /**
         * The clickable card, which is also the view registered with FocusNav.
         */
        View root;
        /**
         * Thin strip at the card's left edge whose colour shows the hidden state.
         */
        View bar;
        /**
         * Right-hand label holding the state text.
         */
        TextView state;
    }

    /**
     * Builds the card for FEATURES[idx]: a 3 dp colour bar, a text block with the SetCards title
     * for the entry's kind and its description, and a state label. The initial state is then
     * painted from AdminGate.
     */
    private static Row makeRow(Activity a, boolean tv, int idx) {
        Object[] def = FEATURES[idx];
        int kind = (Integer) def[1];
        Row row = new Row();

        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.bg_item_focus);
        card.setPadding(dp(a, 12), dp(a, 10), dp(a, 14), dp(a, 10));
        // The card is focusable only on TV, but clicks are enabled in every mode.
        UiMode.setFocusable(card, tv);
        UiMode.setClickableAlways(card);
        row.root = card;

        // 色标条（显示中 #5A6A84 / 已隐藏 #54A0FF）
        View bar = new View(a);
        bar.setBackgroundColor(0xFF5A6A84);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(a, 3), -1);
        blp.rightMargin = dp(a, 12);
        card.addView(bar, blp);
        row.bar = bar;

        // 文本块
        LinearLayout txt = new LinearLayout(a);
        txt.setOrientation(LinearLayout.VERTICAL);
        TextView titleText = new TextView(a);
        titleText.setTextSize(16);
        titleText.setTextColor(0xFFF0F6FF);
        titleText.setText(SetCards.title(kind));
        txt.addView(titleText, new LinearLayout.LayoutParams(-2, -2));
        TextView descText = new TextView(a);
        descText.setTextSize(12);
        descText.setTextColor(0xFF8A97AD);
        descText.setText((String) def[2]);
        descText.setPadding(0, dp(a, 2), 0, 0);
        txt.addView(descText, new LinearLayout.LayoutParams(-2, -2));
        // Width 0 with weight 1 lets the text block fill the space between the bar and the state
        // label, which pushes the label to the right edge.
        card.addView(txt, new LinearLayout.LayoutParams(0, -2, 1f));

        // 右侧状态
        TextView st = new TextView(a);
        st.setTextSize(14);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
        slp.leftMargin = dp(a, 10);
        card.addView(st, slp);
        row.state = st;

        // The first paint reads the stored flag; after this, only the click handler repaints the
        // row.
        renderRow(row, kind, AdminGate.isGuarded(a, (String) def[0]));
        return row;
    }

    /**
     * Paints the bar colour and state label. Kind 2 always gets the neutral bar and a fixed
     * always-shown label, whatever hidden says. Any other kind gets a blue bar and blue text when
     * hidden, and a neutral bar with green text otherwise.
     */
    private static void renderRow(Row row, int kind, boolean hidden) {
        // A null row is ignored.
        if (row == null) return;
        if (kind == 2) {
            row.bar.setBackgroundColor(0xFF5A6A84);
            row.state.setText("始终显示");
            row.state.setTextColor(0xFF8A97AD);
            return;
        }
        row.bar.setBackgroundColor(hidden ? 0xFF54A0FF : 0xFF5A6A84);
        row.state.setText(hidden ? "已隐藏" : "显示中");
        row.state.setTextColor(hidden ? 0xFF54A0FF : 0xFF5FD98A);
    }

    /**
     * Spacer that is 1 px wide and dpH dp tall, placed between stacked views.
     */
    private static View gap(Activity a, int dpH) {
        View v = new View(a);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(a, dpH)));
        return v;
    }

    /**
     * Converts dp to pixels and rounds half up: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0,
     * truncated to 5.
     */
    private static int dp(Activity a, int v) {
        return (int) (v * a.getResources().getDisplayMetrics().density + 0.5f);
    }
}

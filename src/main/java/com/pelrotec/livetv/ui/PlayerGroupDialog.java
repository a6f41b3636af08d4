/*
 * Builds a modal AlertDialog of focusable text rows for one feature group on the player screen,
 * driven by remote-control DPAD and OK. show checks the activity and group, then wraps showGroup
 * so that any failure becomes a toast. showGroup lays out a hint, a scrollable list of rows and a
 * negative button, then moves focus to the first row once the dialog is shown. Each row click goes
 * to onItem, which either calls a PlayerActivity action and rewrites that row through labelOf, or
 * dismisses the dialog and opens another screen. When a parent group is given, BACK and the
 * negative button dismiss the dialog and reopen the parent with NO_PARENT.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.ExtraSources;
import com.pelrotec.livetv.data.PlaySettings;
import com.pelrotec.livetv.data.PlayerConfig;

/**
 * 播放页功能分组对话框：每个分组一列可获得焦点的行，遥控 DPAD 选择、OK 执行。
 *
 * 行为要点：
 *   · 开关 / 可编辑值项（播放暂停、画面比例、台标时间、出口IP）点一下原地切换，窗口不关，行文字刷新。
 *   · 动作项（信号诊断、配置直播源、播放设置、查看源信息）先关当前分组再打开目标。
 *   · 任何异常一律兜成 toast。
 *
 *   0 播放控制
 *   1 画面比例        ← 可编辑，原地循环
 *   2 台标时间
 *   3 信号诊断        → 弹 DiagOverlay
 *   4 出口IP          ← 原地切
 *   5 配置直播源      → 弹 SourceDialog
 *   6 播放设置        → 开播放设置
 *   7 查看源信息      → 弹 SourceInfoDialog
 */
final class PlayerGroupDialog {

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private PlayerGroupDialog() {}

    /** 没有可返回的父分组 */
    static final int NO_PARENT = -1;

    /** 显示一个分组弹窗，不带返回目标。 */
    static void show(final PlayerActivity a, int group) {
        show(a, group, NO_PARENT);
    }

    /**
     * 显示一个分组弹窗。
     *
     * @param group       目标功能分组
     * @param parentGroup 返回键 / 「返回」按钮要回到的父分组；
     *                    {@link #NO_PARENT} 表示不跳回。
     */
    static void show(final PlayerActivity a, int group, int parentGroup) {
        // Returns without showing anything for a null or finishing activity and for any group
        // outside 0 to 3, so only groups 0 to 3 ever reach showGroup.
        if (a == null || a.isFinishing() || group < 0 || group >= 4) return;
        try {
            showGroup(a, group, parentGroup);
        } catch (Throwable t) {
            // 兜底：无论哪步抛错，至少弹个 toast
            Toast.makeText(a, "打不开「" + PlaySettings.groupName(group) + "」：" + t.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static void showGroup(final PlayerActivity a, final int group, int parentGroup) {
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        // Sizes go through dp so padding scales with screen density, e.g. 20 dp at density 2.0
        // gives 40 px.
        int padH = dp(a, 20), padTop = dp(a, 12);
        wrap.setPadding(padH, padTop, padH, dp(a, 8));

        TextView hint = new TextView(a);
        // The count comes from groupSize, so it includes slots that the loop below skips for a
        // negative item id.
        hint.setText("共 " + PlaySettings.groupSize(group) + " 项 · OK 执行，执行后窗口不关，可连续调");
        hint.setTextSize(12f);
        hint.setTextColor(0xFF8A97AD);
        hint.setPadding(dp(a, 2), 0, dp(a, 2), dp(a, 8));
        wrap.addView(hint);

        final LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        // The rows sit in a ScrollView so a long group stays reachable by DPAD within the dialog's
        // height.
        ScrollView sv = new ScrollView(a);
        sv.addView(box);
        wrap.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The negative button gets a null listener, so by default it just dismisses;
        // bindBackToParent replaces its click handler when a parent exists.
        final AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle(PlaySettings.groupIcon(group) + " " + PlaySettings.groupName(group))
                .setView(wrap)
                .setNegativeButton(parentGroup == NO_PARENT ? "完成" : "‹ 返回", null)
                .create();

        // dlg is created before the rows so each row's click listener can capture it and hand it
        // to onItem for dismissal.
        for (int i = 0; i < PlaySettings.groupSize(group); i++) {
            final int item = PlaySettings.groupItem(group, i);
            // A negative item id marks an empty slot and produces no row.
            if (item < 0) continue;
            TextView row = row(a);
            row.setText(labelOf(a, item));
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { onItem(a, dlg, item, group, (TextView) v); }
            });
            box.addView(row);
        }

        // 显示后焦点落到第一项；下一帧还没拿到焦点就再请求一次。
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface d) {
                // Bound inside onShow because AlertDialog.getButton only returns the button once
                // the dialog has been shown.
                bindBackToParent(a, dlg, parentGroup);
                if (box.getChildCount() > 0) {
                    final View first = box.getChildAt(0);
                    first.post(new Runnable() { public void run() {
                        first.requestFocus();
                        first.post(new Runnable() { public void run() {
                            if (!first.hasFocus()) first.requestFocus();
                        }});
                    }});
                }
            }
        });
        dlg.show();
    }

    /**
     * 让遥控器 BACK 键和「返回」按钮统一回到父级。
     */
    private static void bindBackToParent(final PlayerActivity a, final AlertDialog dlg, final int parentGroup) {
        // NO_PARENT is -1, so the range check alone already rejects it; an out-of-range parent
        // leaves BACK and the button with their default behavior.
        if (parentGroup == NO_PARENT || parentGroup < 0 || parentGroup >= 4) return;
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent ev) {
                // Returning true on the UP event consumes it, so the dialog's default cancel does
                // not also run; other keys return false and keep normal handling, including DPAD.
                if (keyCode == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_UP) {
                    backToParent(a, dlg, parentGroup);
                    return true;
                }
                return false;
            }
        });
        // If the button lookup fails, the catch leaves the negative button with its default
        // dismiss behavior while the BACK handler stays bound.
        try { dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { backToParent(a, dlg, parentGroup); }
        }); } catch (Throwable ignore) {}
    }

    /** 返回父级：先关当前，再显示父（父的返回目标为 NO_PARENT，不越级）。 */
    private static void backToParent(PlayerActivity a, Dialog cur, int parentGroup) {
        if (cur != null) cur.dismiss();
        // Reopening goes through show, so the parent is range-checked again and any failure while
        // building it becomes a toast.
        show(a, parentGroup, NO_PARENT);
    }

    /**
     * 给一个已经建好的弹窗补返回键 /「返回」按钮行为：回到 parentGroup。
     * parentGroup==NO_PARENT 时不绑。
     */
    static void attachBack(final PlayerActivity a, final AlertDialog dlg, final int parentGroup) {
        // Same binding as bindBackToParent, but for a dialog built elsewhere; setOnKeyListener
        // replaces any key listener the dialog already had, and if it is called before the dialog
        // is shown, getButton finds no button and only the BACK handler takes effect.
        if (a == null || dlg == null || parentGroup == NO_PARENT
                || parentGroup < 0 || parentGroup >= 4) return;
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent ev) {
                if (keyCode == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_UP) {
                    if (d != null) d.dismiss();
                    show(a, parentGroup, NO_PARENT);
                    return true;
                }
                return false;
            }
        });
        try { dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                show(a, parentGroup, NO_PARENT);
            }
        }); } catch (Throwable ignore) {}
    }

    /**
     * 点击一个 subItem。
     *   · 开关/可编辑值：执行后窗口不关，原行刷新新值。
     *   · 动作项：关当前分组 → 开目标。
     * 异常一律兜成 toast。
     */
    private static void onItem(PlayerActivity a, Dialog cur, int item, int group, TextView tv) {
        // The four in-place items fall through to the row refresh below; the four action items
        // dismiss cur first and return, so no refresh runs on a dialog that is already gone.
        if (a == null) return;
        try {
        // An id that matches no case does nothing but still reaches the refresh, where labelOf
        // yields a dash.
        switch (item) {
            // —— 开关 / 可编辑值：原地翻转，窗口不关
            case PlaySettings.MENU_PLAY: {
                a.actTogglePlayPause();
            } break;

            case PlaySettings.MENU_SCALE: {
                a.actCycleScale();
            } break;

            case PlaySettings.MENU_CLOCK: {
                a.actToggleClock();
            } break;

            case PlaySettings.MENU_EGRESS: {
                a.actToggleEgress();
            } break;

            // —— 动作项：关当前 → 弹目标
            case PlaySettings.MENU_DIAG: {
                if (cur != null) cur.dismiss();
                DiagOverlay.show(a);
                return;                                  // 动作项末尾不再 refresh
            }

            case PlaySettings.MENU_SOURCE: {
                if (cur != null) cur.dismiss();
                SourceDialog.show(a, group);
                return;
            }

            case PlaySettings.MENU_SETTING: {
                if (cur != null) cur.dismiss();
                a.actOpenPlayerSetting(group);
                return;
            }

            case PlaySettings.MENU_URLS: {
                // 查看源信息 → 只读源表弹窗（SourceInfoDialog），关当前再弹目标。
                if (cur != null) cur.dismiss();
                SourceInfoDialog.show(a, group);
                return;
            }
        }
        // 执行后到这：刷新本行文字和分组标签
        if (tv != null) tv.setText(labelOf(a, item));
        a.actRefreshGroupLabels();
        } catch (Throwable t) {
            Toast.makeText(a, "操作失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** 带键名 + 当前值的普通 item 标题。 */
    static String labelOf(PlayerActivity a, int item) {
        // Toggle and value items read live state from PlayerActivity or PlayerConfig on every
        // call, so a second call after an action gives the updated text; action items without a
        // value return fixed text.
        switch (item) {
            case PlaySettings.MENU_PLAY: return a.actPlayLabel();
            case PlaySettings.MENU_SCALE: return "画面比例 · " + PlaySettings.scaleName(a.actScaleMode());
            case PlaySettings.MENU_CLOCK: return PlaySettings.clockName(a.actShowClock());
            case PlaySettings.MENU_DIAG: return "信号诊断";
            case PlaySettings.MENU_EGRESS: return PlaySettings.egressName(a.actShowEgress());
            case PlaySettings.MENU_SOURCE: return "配置直播源";
            case PlaySettings.MENU_SETTING: return PlaySettings.settingName(PlayerConfig.isCustomized());
            // The main-source flag and the count of enabled extra sources are combined into one
            // suffix by PlaySettings.sourcesSuffix.
            case PlaySettings.MENU_URLS: return "查看源信息 · "
                    + PlaySettings.sourcesSuffix(ExtraSources.isMainOn(a), a.actEnabledExtraCount());
            default: return "—";
        }
    }

    /** 取值摘要。 */
    static String valueOf(PlayerActivity a, int item) {
        // MENU_PLAY, MENU_DIAG and unknown ids have no value summary and give an empty string.
        switch (item) {
            // Gives only the value part for an item, without the item name that labelOf adds.
            case PlaySettings.MENU_SCALE: return PlaySettings.scaleName(a.actScaleMode());
            case PlaySettings.MENU_CLOCK: return a.actShowClock() ? "开" : "关";
            case PlaySettings.MENU_EGRESS: return a.actShowEgress() ? "开" : "关";
            // The source item reports the same fixed text regardless of state.
            case PlaySettings.MENU_SOURCE: return "远程";
            case PlaySettings.MENU_SETTING: return PlayerConfig.isCustomized() ? "已改*" : "默认";
            case PlaySettings.MENU_URLS: return PlaySettings.sourcesSuffix(ExtraSources.isMainOn(a), a.actEnabledExtraCount());
            default: return "";
        }
    }

    // —— 对话框行：普通底 / 焦点底切换
    private static TextView row(Activity a) {
        // Rows are focusable and clickable, even in touch mode, so DPAD navigation and OK presses
        // reach them.
        TextView tv = new TextView(a);
        tv.setTextSize(15f);
        tv.setTextColor(0xE6FFFFFF);
        // Starts with the unfocused background; the focus listener below swaps between the two
        // drawables.
        tv.setBackgroundResource(R.drawable.bg_item_focus);
        tv.setPadding(dp(a, 14), dp(a, 12), dp(a, 14), dp(a, 12));
        tv.setFocusable(true);
        tv.setFocusableInTouchMode(true);
        tv.setClickable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);
        // 行文字由调用方用 setText 拼好（"画面比例 · 填满"）；这里只做焦点态
        tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus ? R.drawable.bg_item_active : R.drawable.bg_item_focus);
            }
        });
        return tv;
    }

    private static int dp(Activity a, int d) {
        // Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 14 dp at density 1.5
        // gives 21.5, which becomes 21, and 12 dp at 1.33 gives 16.46, which becomes 16.
        return (int) (d * a.getResources().getDisplayMetrics().density + 0.5f);
    }
}

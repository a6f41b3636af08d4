/*
 * Builds a remote-friendly page for editing player parameters inside a PlayerActivity: a summary
 * header, a scrolling list with one row per PlayerParams spec, and save, cancel and reset buttons.
 * Edits go straight into the in-memory config through PlayerParams, so opening the page snapshots
 * PlayerConfig.encode() into sBackup, and each cancel path decodes that snapshot back. The
 * positive button persists the config, refreshes the log level and asks the activity to reconnect.
 * Small sub-dialogs each edit one value, then call refresh, which reruns the static sRebuild
 * redraw while the page is open. When opened from a parameter group page, back and the negative
 * button return to that group.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.PlayerConfig;
import com.pelrotec.livetv.data.PlayerParams;

import java.util.List;

/**
 * 播放参数页：User-Agent 与缓冲等参数。OK 选中改值，保存后重连生效。
 */
final class PlayerSettingDialog {

    /** 重建列表的 Runnable，便于改完后就地刷新（不关弹窗）。 */
    private static Runnable sRebuild;
    /** 打开页时的参数快照：取消 / 返回时回滚，免得半截改动悄悄生效。 */
    private static String sBackup;

    private PlayerSettingDialog() {}

    static void show(final PlayerActivity player) {
        // -1 marks the direct entry, so the title has no back arrow and the negative button simply
        // cancels.
        show(player, -1);
    }

    /**
     * @param parentGroup 从总参数组页返回的组号；-1 表示直接入口，否则「取消/返回」回该组列表。
     */
    static void show(final PlayerActivity player, final int parentGroup) {
        // A dialog cannot be attached to a null or finishing activity, so the page is silently
        // skipped in those cases.
        if (player == null || player.isFinishing()) return;
        try {
            showPage(player, parentGroup);
        } catch (Throwable t) {
            Toast.makeText(player, "打不开播放参数页：" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private static void showPage(final PlayerActivity player, final int parentGroup) {
        // 打开页时快照当前参数；取消 / 返回回滚，免得无意编辑悄悄生效
        sBackup = PlayerConfig.encode();

        LinearLayout root = new LinearLayout(player);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(player, 20);
        root.setPadding(pad, dp(player, 10), pad, dp(player, 6));

        final TextView summary = new TextView(player);
        summary.setTextSize(13);
        summary.setTextColor(0xFF5FD98A);
        root.addView(summary);

        final LinearLayout listBox = new LinearLayout(player);
        listBox.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(player);
        scroll.addView(listBox);
        // Uses MATCH_PARENT width, zero height and weight 1, so the scroll area takes whatever
        // space is left below the summary line.
        root.addView(scroll, new LinearLayout.LayoutParams(
                -1, 0, 1f));

        final AlertDialog dlg = new AlertDialog.Builder(player)
                .setTitle(parentGroup == -1
                        ? "设置 · 播放参数"
                        : "‹ 设置 · 播放参数")
                .setView(root)
                .setPositiveButton("保存并重连", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Edits are already live in memory, so this only persists them. The log
                        // level and reconnect follow so the saved values take effect now.
                        PlayerConfig.save(player);
                        refreshLogLevel();
                        if (player != null) player.applyPlayerConfigAndReconnect();
                    }
                })
                .setNegativeButton(parentGroup == -1 ? "取消" : "‹ 返回", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // 回滚本页未保存的编辑
                        if (sBackup != null) PlayerConfig.decode(sBackup);
                        sBackup = null;
                    }
                })
                .setNeutralButton("恢复默认", null)
                // 返回键 / 点外面取消同样回滚
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // The back key and taps outside the dialog end up here, and they roll back
                        // exactly like the negative button.
                        if (sBackup != null) PlayerConfig.decode(sBackup);
                        sBackup = null;
                    }
                })
                .create();

        // 重建列表（改值后就地重绘，高亮变化）
        final Runnable rebuild = new Runnable() {
            @Override
            public void run() {
                // Clears the old rows first, so each rebuild redraws the list instead of appending
                // duplicates.
                listBox.removeAllViews();
                StringBuilder head = new StringBuilder();
                head.append("User-Agent：").append(PlayerConfig.UA());
                head.append("\n缓冲 ").append(PlayerConfig.LIVE_MIN_BUFFER())
                        .append(" / ").append(PlayerConfig.LIVE_MAX_BUFFER())
                        .append(" ms · 起播 ")
                        .append(PlayerConfig.LIVE_BUFFER_FOR_PLAYBACK()).append(" ms");
                if (PlayerConfig.isCustomized()) {
                    head.append("\n（已自定义，非出厂值）");
                }
                summary.setText(head.toString());

                // There is one row per spec, in PlayerParams.all() order. A star prefix marks
                // specs whose current value differs from the default. Default rows get two spaces
                // instead so their labels stay aligned.
                List<PlayerParams.Spec> list = PlayerParams.all();
                for (int i = 0; i < list.size(); i++) {
                    final PlayerParams.Spec s = list.get(i);
                    boolean def = PlayerParams.isDefault(s);
                    String title = (def ? "  " : "★ ") + s.label + " · "
                            + PlayerParams.rowValue(s);
                    listBox.addView(row(player, title, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            edit(player, s);
                        }
                    }));
                }

                // 说明：改完要保存并重连才生效
                TextView tip = new TextView(player);
                tip.setText("OK / 点按 = 修改该项 · ★ = 已改动（非出厂值）\n"
                        + "改完点「保存并重连」才会生效；点「取消」原样退回。\n"
                        + "User-Agent 留空 = 恢复默认 okHttp/Mod-1.5.0.0");
                tip.setTextSize(12);
                tip.setTextColor(0xFF8A97AD);
                tip.setPadding(dp(player, 6), dp(player, 10), dp(player, 6), dp(player, 4));
                listBox.addView(tip);
            }
        };
        // Publishes the redraw so sub-dialogs can trigger it through refresh while this page is
        // open. The immediate run fills the page before it is shown.
        sRebuild = rebuild;
        rebuild.run();

        // 弹窗关闭时别让旧 Runnable 还拿着 listBox
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) { sRebuild = null; }
        });
        // getButton returns the buttons only after show, so the overrides below must come after
        // this call.
        dlg.show();

        // Only group numbers 0 to 3 get back-to-group handling. Any other value keeps the plain
        // cancel behaviour, although the title still shows the arrow.
        if (parentGroup != -1 && parentGroup >= 0 && parentGroup < 4) {
            final Runnable back = new Runnable() {
                @Override
                public void run() {
                    if (sBackup != null) PlayerConfig.decode(sBackup);
                    sBackup = null;
                    PlayerGroupDialog.show(player, parentGroup, -1);
                }
            };
            // Acts on key-up only, so the down event of the same press cannot close the dialog
            // before the group page reopens. Returning true stops the default cancel, which would
            // otherwise roll back a second time.
            dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface d, int keyCode, KeyEvent ev) {
                    // 返回键抬起时关弹窗回组页（与「返回」按钮相同）
                    if (keyCode == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_UP) {
                        dlg.dismiss();
                        back.run();
                        return true;
                    }
                    return false;
                }
            });
            // Replacing the button's view listener bypasses the builder's negative listener. back
            // then does the rollback itself and reopens the group list.
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    back.run();
                }
            });
        }
        // The neutral listener was null in the builder and is set here on the button, so pressing
        // it does not close the page while the confirmation is open.
        dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(player)
                        .setTitle("恢复默认参数")
                        .setMessage("会把全部参数恢复为出厂值（含 User-Agent）。\n当前改动将丢失，确定吗？")
                        .setPositiveButton("恢复", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // The reset only changes memory. It is persisted only when the
                                // user later presses save and reconnect, and a cancel still
                                // decodes the snapshot back.
                                PlayerParams.resetAll();
                                Toast.makeText(player, "已恢复默认，记得「保存并重连」",
                                        Toast.LENGTH_SHORT).show();
                                refresh(player); // 就地刷新，不关弹窗
                            }
                        })
                        .setNegativeButton("算了", null)
                        .show();
            }
        });
    }

    private static void edit(final Activity a, final PlayerParams.Spec s) {
        // Boolean specs flip at once with no sub-dialog. Text specs go to the text editor, and
        // every other type is treated as an integer.
        if (s.isBool()) {
            boolean on = PlayerParams.toggle(s);
            Toast.makeText(a, s.label + " · " + (on ? "开" : "关"),
                    Toast.LENGTH_SHORT).show();
            refresh(a);
        } else if (s.type == PlayerParams.TYPE_TEXT) {
            editText(a, s);
        } else {
            editInt(a, s);
        }
    }

    /**
     * Redraws the page if it is still open, then lets the activity react to the change whether or
     * not the page is showing.
     */
    private static void refresh(Activity a) {
        Runnable r = sRebuild;
        if (r != null) r.run();
        if (a instanceof PlayerActivity) {
            ((PlayerActivity) a).onPlayerParamEdited();
        }
    }

    private static void editInt(final Activity a, final PlayerParams.Spec s) {
        final EditText et = new EditText(a);
        et.setSingleLine(true);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setTextSize(16);
        et.setTextColor(0xE6FFFFFF);
        // Starts from the current value with the cursor at the end. The hint shows the spec's min
        // and max.
        et.setText(String.valueOf(PlayerParams.intOf(s)));
        et.setSelection(et.getText().length());
        et.setHint(s.min + " ~ " + s.max);

        new AlertDialog.Builder(a)
                .setTitle(s.label + "（" + PlayerParams.rangeText(s) + "）")
                .setMessage(s.hint)
                .setView(et)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        String raw = et.getText() == null ? "" : et.getText().toString();
                        PlayerParams.Parsed p = PlayerParams.parse(s, raw);
                        // Unparseable input leaves the value unchanged and only explains why in a
                        // long toast.
                        if (!p.ok) {
                            Toast.makeText(a,
                                    s.label + "：" + p.message + "（未修改）",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        PlayerParams.apply(s, p.value);
                        // A clamped value is still applied, and the parse message is shown so the
                        // user sees what was stored instead.
                        if (p.clamped) {
                            Toast.makeText(a, s.label + "：" + p.message, Toast.LENGTH_LONG).show();
                        }
                        refresh(a);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static void editText(final Activity a, final PlayerParams.Spec s) {
        final EditText et = new EditText(a);
        et.setSingleLine(true);
        et.setTextSize(14);
        et.setTextColor(0xE6FFFFFF);
        et.setText(PlayerParams.textOf(s));
        et.setSelection(et.getText().length());
        et.setHint("okHttp/Mod-1.5.0.0");

        new AlertDialog.Builder(a)
                .setTitle(s.label)
                .setMessage(s.hint + "\n留空 = 恢复默认：「okHttp/Mod-1.5.0.0」")
                .setView(et)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Trimming turns whitespace-only input into an empty string before it
                        // reaches PlayerParams.apply.
                        String raw = et.getText() == null ? "" : et.getText().toString().trim();
                        PlayerParams.apply(s, raw);
                        // Reads back through PlayerConfig.UA() after applying, so the toast shows
                        // the value actually in effect and not the raw input.
                        Toast.makeText(a, "User-Agent 已设为：\n" + PlayerConfig.UA(),
                                Toast.LENGTH_LONG).show();
                        refresh(a);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static TextView row(Activity a, String text, View.OnClickListener click) {
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setTextSize(14);
        tv.setTextColor(0xE6FFFFFF);
        tv.setSingleLine(false);
        // Rows must take focus in both touch and non-touch mode so a remote's D-pad can walk the
        // list and OK can click a row.
        tv.setFocusable(true);
        tv.setFocusableInTouchMode(true);
        int p = dp(a, 10);
        tv.setPadding(p, dp(a, 12), p, dp(a, 12));
        tv.setBackgroundResource(R.drawable.bg_item_focus);
        tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The background swaps with focus, so the focused row on a remote stays visible.
                v.setBackgroundResource(hasFocus ? R.drawable.bg_item_active : R.drawable.bg_item_focus);
            }
        });
        tv.setOnClickListener(click);
        return tv;
    }

    /** 通过反射调用 App.applyLogLevel，让日志级别即时生效。 */
    private static void refreshLogLevel() {
        try {
            // The App class is looked up by name and called with a null target, which only works
            // for a static method. Any failure, such as a missing class or method, is ignored so
            // that saving still succeeds.
            Class<?> app = Class.forName("com.pelrotec.livetv.App");
            app.getMethod("applyLogLevel").invoke(null);
        } catch (Throwable ignored) {}
    }

    private static int dp(Activity a, int d) {
        // Converts dp to pixels and rounds half up, e.g. 10 dp at density 1.75 gives 17.5 + 0.5 =
        // 18 px.
        return (int) (d * a.getResources().getDisplayMetrics().density + 0.5f);
    }
}

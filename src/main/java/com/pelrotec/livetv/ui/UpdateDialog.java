/*
 * Offers to install an update that has already been downloaded. maybeShow asks UpdateManager for a
 * pending ready download and skips it when its version code is ignored; show and showImpl then
 * build the message and the dialog. The buttons are created with null listeners and get their real
 * handlers in onShow, where getButton can return them. Back and "later" both call consume(a,
 * true), while a successful hand-off to the installer calls consume(a, false). Exceptions are
 * caught: maybeShow then returns false and show shows a toast.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrotec.livetv.data.ApkDownloader;
import com.pelrotec.livetv.data.ApkInstaller;
import com.pelrotec.livetv.data.UpdateManager;

/**
 * 新版本提示弹窗。
 *
 * 显示条件：
 *   - UpdateManager 有就绪的新版本
 *   - 该 versionCode 不在忽略列表里
 *
 * 行为：
 *   - 「立即安装」→ 调起系统安装
 *   - 「稍后」    → 仅本次不显示；下次打开 App 再次提示
 *   - 返回键      → 同「稍后」
 */
public final class UpdateDialog {

    private UpdateDialog() {}

    /** 若有就绪的新版本且未被忽略，弹窗提示；返回 true = 已弹。 */
    public static boolean maybeShow(final Activity a) {
        if (a == null || a.isFinishing()) return false;
        try {
            // A null result means no downloaded update is waiting.
            ApkDownloader.Ready r = UpdateManager.pending(a);
            if (r == null) return false;
            if (UpdateManager.isIgnored(a, r.versionCode)) return false;
            show(a, r);
            // Returns true once show is reached, even if showImpl then throws and only a toast
            // appears.
            return true;
        } catch (Throwable t) { return false; }
    }

    public static void show(final Activity a, final ApkDownloader.Ready ready) {
        if (a == null || a.isFinishing() || ready == null) return;
        try { showImpl(a, ready); }
        catch (Throwable t) {
            Toast.makeText(a, "更新提示打开失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private static void showImpl(final Activity a, final ApkDownloader.Ready ready) {
        int pad = dp(a, 20);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, dp(a, 12), pad, dp(a, 6));

        TextView tv = new TextView(a);
        tv.setTextSize(13);
        tv.setTextColor(0xE6FFFFFF);
        tv.setLineSpacing(dp(a, 3), 1f);
        tv.setText(message(a, ready));
        col.addView(tv);

        TextView hint = new TextView(a);
        hint.setText("本次提示结束后，下次打开应用会再次提醒");
        hint.setTextSize(11);
        hint.setTextColor(0xFF8A97AD);
        int hpad = dp(a, 2);
        hint.setPadding(hpad, dp(a, 10), hpad, hpad);
        col.addView(hint);

        // Null listeners here, because the real click handlers are attached in onShow once the
        // buttons exist.
        final AlertDialog d = new AlertDialog.Builder(a)
                .setTitle("发现新版本  v" + ready.versionName)
                .setView(col)
                .setPositiveButton("立即安装", null)
                .setNegativeButton("稍后", null)
                .create();

        // 返回键 = 稍后（仅本次）
        d.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent e) {
                // Matching only ACTION_DOWN makes consume run once per press, not again on the
                // key-up event.
                if (keyCode == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_DOWN) {
                    dialog.dismiss();
                    UpdateManager.consume(a, true);     // 仅本次
                    return true;
                }
                return false;
            }
        });
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface di) {
                // getButton is read inside onShow because the buttons are only created when the
                // dialog is shown.
                Button ok     = d.getButton(DialogInterface.BUTTON_POSITIVE);
                Button cancel = d.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (ok != null) {
                    // Posting defers the focus request until the button's queued work runs after
                    // the current show pass.
                    ok.post(new Runnable() {
                        @Override public void run() {
                            try { ok.requestFocus(); } catch (Throwable ignore) {}
                        }
                    });
                    // Replacing the button's own click listener removes AlertDialog's automatic
                    // dismiss, so each handler dismisses the dialog itself.
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            d.dismiss();
                            doInstall(a, ready);
                        }
                    });
                }
                if (cancel != null) {
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            d.dismiss();
                            UpdateManager.consume(a, true);   // 仅本次
                        }
                    });
                }
            }
        });
        d.show();
    }

    private static void doInstall(final Activity a, final ApkDownloader.Ready ready) {
        // Only when the installer was actually launched is the update consumed; on the permission
        // and failure branches consume is not called, so the pending state stays as UpdateManager
        // had it.
        ApkInstaller.Outcome o = ApkInstaller.install(a, ready.path);
        if (o.wentToInstall) {
            UpdateManager.consume(a, false);
        } else if (o.askedForPermission) {
            Toast.makeText(a, "请先允许「宁波电视Pro」安装应用，然后返回重试", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(a, "暂时无法调起安装，请稍后重试", Toast.LENGTH_LONG).show();
        }
    }

    private static String message(Activity a, ApkDownloader.Ready ready) {
        String mine = UpdateManager.myVersionName(a);
        StringBuilder sb = new StringBuilder();
        sb.append("宁波电视Pro 已为你准备好新版本 v").append(ready.versionName);
        // The current version is appended only when it is non-null and non-empty.
        if (mine != null && !mine.isEmpty()) sb.append("（当前 v").append(mine).append("）");
        sb.append("。\n\n");
        sb.append("点击「立即安装」将打开系统安装界面，按提示完成覆盖安装即可。\n");
        sb.append("安装过程中无需卸载，观看记录与收藏都会保留。\n\n");
        sb.append("若选择「稍后」，本次不再提醒，下次打开应用时会再次提示。");
        return sb.toString();
    }

    private static int dp(Activity a, int v) {
        // Rounds half-up like SourceInfoDialog.dp, e.g. 12 dp at density 2.75 gives 33 + 0.5 =
        // 33.5, truncated to 33.
        return (int) (v * a.getResources().getDisplayMetrics().density + 0.5f);
    }
}

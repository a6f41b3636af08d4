/*
 * Shows a modal numeric-keypad dialog for entering a 4–8 digit passcode, either checking it
 * against a Checker or, in set mode, taking it twice and requiring both entries to match. The
 * three entry points skip null or finishing activities and catch any failure, then call show. show
 * inflates the layout, builds an AlertDialog and creates one Feed that holds the digit buffer and
 * the confirmation state. Keypad clicks and hardware key events (digits, delete, enter) both call
 * the same Feed methods, so touch, remote and keyboard input share one state. On TV the keys are
 * made focusable and linked into a DPAD grid starting at key 1. The callback runs after the dialog
 * is dismissed, either on a passing check or on a matching confirmation.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.ChannelFilter;
import com.pelrotec.livetv.data.FilterStore;
import com.pelrotec.livetv.data.PassSession;

/**
 * 自定义数字键盘口令弹层。
 *
 * <p>同时服务手机 / 平板 / 电视盒子：
 * <ul>
 *   <li>触屏：点键区按钮输入、点确定提交</li>
 *   <li>遥控器：数字键直接输入、DPAD 移动焦点、确定提交、返回取消</li>
 *   <li>物理键盘：数字键直接输入、回车提交、退格删除</li>
 * </ul>
 *
 * <p>不弹系统键盘。
 */
final class PassDialog {

    /**
     * Receives the accepted passcode, always a 4–8 digit string, after the dialog has been
     * dismissed.
     */
    interface OnSet {
        void onSet(String pass);
    }

    /**
     * Used only in verify mode, and only after the entry has passed ChannelFilter.isValidPass;
     * returning false clears the buffer and asks again.
     */
    interface Checker {
        boolean check(String pass);
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private PassDialog() {
    }

    // ===== 校验口令 =====
    static void showVerify(Activity activity, Runnable onOk) {
        // A null or finishing activity opens nothing, so onOk never runs.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Any throwable while building the dialog is caught here, so onOk is not run; the toast is
        // attempted and its own failure is swallowed.
        try {
            show(activity, "请输入口令",
                    UiMode.isTv(activity)
                            ? "口令解锁后，本次使用期间不再询问；重启应用后再要。"
                            : "输入口令继续观看。输对后本次不再询问，重启应用后再要。",
                    false,
                    new Checker() {
                        @Override
                        public boolean check(String pass) {
                            // Verification delegates to FilterStore.checkPass, using the activity
                            // as context.
                            return FilterStore.checkPass(activity, pass);
                        }
                    },
                    new OnSet() {
                        @Override
                        public void onSet(String pass) {
                            // The session is unlocked before onOk runs; onOk is optional and
                            // skipped when null.
                            PassSession.unlock();
                            if (onOk != null) {
                                onOk.run();
                            }
                        }
                    });
        } catch (Throwable t) {
            // 口令弹层出错时不放行：本次操作不执行
            try {
                Toast.makeText(activity, "口令弹层异常，请重试", Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {
            }
        }
    }

    // ===== 输入口令（自定义校验）=====
    static void showInput(Activity activity, String title, String hint,
                          Checker checker, OnSet cb) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            UiMode.isTv(activity);
            // Runs in verify mode with the caller's checker; a null checker makes every
            // format-valid entry fail as a wrong passcode.
            show(activity, title, hint, false, checker, cb);
        } catch (Throwable t) {
            try {
                Toast.makeText(activity, "弹层异常，请重试", Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {
            }
        }
    }

    // ===== 设置口令 =====
    static void showSet(Activity activity, OnSet cb) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            // Set mode with no checker: the passcode is accepted once two valid entries match, not
            // checked against anything.
            show(activity, "设置口令",
                    UiMode.isTv(activity)
                            ? "输 4~8 位数字，按确定后再输一遍确认。请记住口令。"
                            : "点击下面的数字键盘，输 4~8 位数字，点「确定」后再输一遍确认。请记住口令。",
                    true,
                    null,
                    cb);
        } catch (Throwable t) {
            Toast.makeText(activity, "打不开口令设置：" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ===== 内部 show =====
    private static void show(final Activity activity,
                             String title,
                             String hint,
                             boolean setMode,
                             final Checker checker,
                             final OnSet cb) {
        // Inflated with no parent; the whole inflated view becomes the dialog content, while key
        // and text lookups go through pass_root when present.
        View inflated = activity.getLayoutInflater().inflate(R.layout.dialog_pass, null);
        if (inflated == null) {
            return;
        }
        View inner = inflated.findViewById(R.id.pass_root);
        if (inner == null) {
            inner = inflated;
        }
        final View root = inner;
        final boolean isTv = UiMode.isTv(activity);

        // Any of these may be null if the layout lacks the id; every later use is null-checked.
        TextView titleV = root.findViewById(R.id.pass_title);
        TextView hintV = root.findViewById(R.id.pass_hint);
        TextView dotsV = root.findViewById(R.id.pass_dots);
        TextView errV = root.findViewById(R.id.pass_error);
        TextView footV = root.findViewById(R.id.pass_foot);

        if (titleV != null) {
            titleV.setText(title);
        }
        if (hintV != null) {
            hintV.setText(hint);
        }
        if (footV != null) {
            footV.setText(isTv
                    ? "遥控器数字键可直接输入 · 返回键取消"
                    : "点击下面的数字键盘输入 · 返回键取消");
        }

        // The dialog is created but not shown yet, so the key and show listeners below are
        // attached before dlg.show.
        final AlertDialog dlg = new AlertDialog.Builder(activity)
                .setView(inflated)
                .create();

        // One Feed with a fresh buffer per dialog, shared by every button click and the dialog key
        // listener.
        final Feed feed = new Feed(checker, bufHolder(), dotsV, errV, hintV, dlg, cb, setMode);

        // 绑定 12 个按键
        bindKey(root, R.id.pass_k1, feed, 1, null, isTv);
        bindKey(root, R.id.pass_k2, feed, 2, null, isTv);
        bindKey(root, R.id.pass_k3, feed, 3, null, isTv);
        bindKey(root, R.id.pass_k4, feed, 4, null, isTv);
        bindKey(root, R.id.pass_k5, feed, 5, null, isTv);
        bindKey(root, R.id.pass_k6, feed, 6, null, isTv);
        bindKey(root, R.id.pass_k7, feed, 7, null, isTv);
        bindKey(root, R.id.pass_k8, feed, 8, null, isTv);
        bindKey(root, R.id.pass_k9, feed, 9, null, isTv);
        bindKey(root, R.id.pass_k0, feed, 0, null, isTv);
        // Delete and OK use negative key values, so press can tell them apart from digits 0–9 and
        // bindKey writes the label instead of a number.
        bindKey(root, R.id.pass_kdel, feed, KEY_DEL, "删除", isTv);
        bindKey(root, R.id.pass_kok, feed, KEY_OK, "确定", isTv);
        if (isTv) {
            // The id order is the keypad read row by row (1 2 3 / 4 5 6 / 7 8 9 / del 0 ok);
            // navKeypad derives neighbours from array positions alone.
            navKeypad(root,
                    new int[]{
                            R.id.pass_k1, R.id.pass_k2, R.id.pass_k3,
                            R.id.pass_k4, R.id.pass_k5, R.id.pass_k6,
                            R.id.pass_k7, R.id.pass_k8, R.id.pass_k9,
                            R.id.pass_kdel, R.id.pass_k0, R.id.pass_kok
                    });
        }

        // 物理键盘 / 遥控器数字键 / 确定键（挂在对话框上：焦点在键盘按键上时也能收到）
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Only key-down is handled, so each physical press acts once; key-up events fall
                // through.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                int digit = digitOf(keyCode);
                if (digit >= 0) {
                    feed.digit(digit);
                    return true;
                }
                // KEYCODE_DEL is the backspace key; it removes the last digit.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    feed.del();
                    return true;
                }
                // OK on a focused keypad key presses that key.
                if ((keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && root.findFocus() == null) {
                    feed.ok();
                    return true;
                }
                // Unhandled keys fall through to default dialog handling. These include Enter or
                // centre while a keypad key has focus, which the focused button's click then
                // handles, and Back, which cancels the dialog.
                return false;
            }
        });

        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The window is styled once shown. The width is a fraction of screen width,
                // truncated: a 1920 px TV gets 1920*0.62 = 1190 px, a 1080 px phone gets 1080*0.86
                // = 928 px.
                Window w = dlg.getWindow();
                if (w != null) {
                    w.setBackgroundDrawableResource(android.R.color.transparent);
                    w.setGravity(Gravity.CENTER);
                    WindowManager.LayoutParams lp = w.getAttributes();
                    lp.width = (int) (activity.getResources().getDisplayMetrics().widthPixels
                            * (isTv ? 0.62f : 0.86f));
                    w.setAttributes(lp);
                }
                // On TV, key 1 takes focus so DPAD and OK work at once; root takes focus if that
                // key is missing.
                if (isTv) {
                    // 默认焦点 1，DPAD 可直接移动 / OK 直接按
                    View first = root.findViewById(R.id.pass_k1);
                    if (first != null) {
                        first.requestFocus();
                    } else {
                        root.requestFocus();
                    }
                } else {
                    // 手机/平板：由点击驱动，容器不取焦点
                    root.setFocusable(false);
                    root.setFocusableInTouchMode(false);
                }
            }
        });

        dlg.show();
        // Draws the initial eight empty dots after the dialog is shown.
        feed.refresh();
    }

    // 新建输入缓冲
    private static StringBuilder bufHolder() {
        // Each dialog gets a new empty builder, so no input carries over between dialogs.
        return new StringBuilder();
    }

    // TV 模式下按键九宫格互指 DPAD 焦点链（root 为弹层内根 view）
    private static void navKeypad(View root, int[] ids) {
        // Position i sits in rows of three: column is i%3, up and down are i∓3, and left and right
        // are i∓1 within the row. Out-of-range targets point back to the key itself, so focus
        // never leaves the keypad. Example for i=10 (key 0): up 7 (key 8), down stays 10 since 13
        // ≥ 12, left 9 (delete), right 11 (OK).
        int n = ids.length;
        for (int i = 0; i < n; i++) {
            View v = root.findViewById(ids[i]);
            if (v == null) {
                continue;
            }
            // setNextFocus*Id needs a real id, so one is generated if the view has none.
            if (v.getId() == View.NO_ID) {
                v.setId(View.generateViewId());
            }
            int col = i % 3;
            int up = i - 3 < 0 ? i : i - 3;
            int down = i + 3 >= n ? i : i + 3;
            // 按行布局，每行三键；边缘键指向自身
            int left = col > 0 ? i - 1 : i;
            int right = col < 2 && i + 1 < n ? i + 1 : i;
            View vUp = root.findViewById(ids[up]);
            View vDown = root.findViewById(ids[down]);
            View vLeft = root.findViewById(ids[left]);
            View vRight = root.findViewById(ids[right]);
            if (vUp != null) {
                v.setNextFocusUpId(vUp.getId());
            }
            if (vDown != null) {
                v.setNextFocusDownId(vDown.getId());
            }
            if (vLeft != null) {
                v.setNextFocusLeftId(vLeft.getId());
            }
            if (vRight != null) {
                v.setNextFocusRightId(vRight.getId());
            }
        }
    }

    // 特殊值：删除/确定
    private static final int KEY_DEL = -1;
    /**
     * Both values are below zero, so they never collide with the digits 0–9 passed as key.
     */
    private static final int KEY_OK = -2;

    /**
     * Missing views are skipped silently; each bound view's click routes its fixed key value into
     * feed.press.
     */
    private static void bindKey(View root, int id, final Feed feed, final int key,
                                String label, boolean asFocusable) {
        View v = root.findViewById(id);
        if (v == null) {
            return;
        }
        // TV 要可聚焦走 DPAD / OK
        UiMode.setFocusable(v, asFocusable);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                feed.press(key);
            }
        });
        // 按键文字：有标签用标签，数字键显示数字
        if (v instanceof TextView) {
            // The label wins for delete and OK; digits show their number; views that are not
            // TextViews keep their layout content.
            if (label != null) {
                ((TextView) v).setText(label);
            } else if (key >= 0) {
                ((TextView) v).setText(String.valueOf(key));
            }
        }
    }

    /**
     * Maps top-row and numpad digit keycodes to 0–9 and returns -1 for anything else, which the
     * key listener treats as not a digit.
     */
    private static int digitOf(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                return 0;
            case KeyEvent.KEYCODE_1:
                return 1;
            case KeyEvent.KEYCODE_2:
                return 2;
            case KeyEvent.KEYCODE_3:
                return 3;
            case KeyEvent.KEYCODE_4:
                return 4;
            case KeyEvent.KEYCODE_5:
                return 5;
            case KeyEvent.KEYCODE_6:
                return 6;
            case KeyEvent.KEYCODE_7:
                return 7;
            case KeyEvent.KEYCODE_8:
                return 8;
            case KeyEvent.KEYCODE_9:
                return 9;
            default:
                break;
        }
        // 小键盘数字键
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            // The numpad codes are consecutive, so for example KEYCODE_NUMPAD_7 minus
            // KEYCODE_NUMPAD_0 gives 7.
            return keyCode - KeyEvent.KEYCODE_NUMPAD_0;
        }
        return -1;
    }

    // ===== 状态机 =====
    private static final class Feed {
        /**
         * All view references may be null and are checked before use; buf is the only input store
         * and holds at most eight digit characters.
         */
        private final Checker checker;
        private final StringBuilder buf;
        private final TextView dots;
        private final TextView error;
        private final TextView hint;
        private final AlertDialog dlg;
        private final OnSet cb;
        private final boolean setMode;
        /**
         * In set mode, first holds the first valid entry until it is confirmed or rejected;
         * confirming tracks the same stage and only changes the dot colour.
         */
        private String first = null;
        private boolean confirming = false;

        Feed(Checker checker, StringBuilder buf, TextView dots, TextView error, TextView hint,
             AlertDialog dlg, OnSet cb, boolean setMode) {
            this.checker = checker;
            this.buf = buf;
            this.dots = dots;
            this.error = error;
            this.hint = hint;
            this.dlg = dlg;
            this.cb = cb;
            this.setMode = setMode;
        }

        /**
         * Values other than the two specials and 0–9 are ignored.
         */
        void press(int key) {
            if (key == KEY_DEL) {
                del();
            } else if (key == KEY_OK) {
                ok();
            } else if (key >= 0) {
                digit(key);
            }
        }

        void digit(int d) {
            // Input stops at eight digits; further presses are dropped but still redraw.
            if (buf.length() < 8) {
                buf.append((char) ('0' + d));
            }
            refresh();
        }

        void del() {
            if (buf.length() > 0) {
                buf.setLength(buf.length() - 1);
            }
            refresh();
        }

        void ok() {
            String cur = buf.toString();
            // The format is checked before any check or comparison; with three digits this shows
            // "当前 3 位" and keeps the buffer so more digits can be added.
            if (!ChannelFilter.isValidPass(cur)) {
                showError("口令须为 4~8 位数字，当前 " + cur.length() + " 位");
                return;
            }
            hideError();
            if (!setMode) {
                // The dialog is dismissed before the callback. On a failed check the buffer is
                // cleared and the error stays visible until the next valid OK.
                if (checker != null && checker.check(cur)) {
                    dlg.dismiss();
                    if (cb != null) {
                        cb.onSet(cur);
                    }
                } else {
                    buf.setLength(0);
                    showError("口令不对，请重输");
                    refresh();
                }
                return;
            }
            // First stage of set mode: store the entry, clear the buffer and ask for it again.
            if (first == null) {
                first = cur;
                confirming = true;
                buf.setLength(0);
                if (hint != null) {
                    hint.setText("请再输一遍确认（两遍必须一致）");
                }
                refresh();
                return;
            }
            // A mismatch drops the stored entry and returns to the first stage, so both entries
            // must be typed again.
            if (!first.equals(cur)) {
                first = null;
                confirming = false;
                buf.setLength(0);
                showError("两次输入不一致，请重新设置");
                if (hint != null) {
                    hint.setText("输 4~8 位数字，按确定后再输一遍确认。");
                }
                refresh();
                return;
            }
            // Both entries match: close the dialog, then report the passcode.
            dlg.dismiss();
            if (cb != null) {
                cb.onSet(cur);
            }
        }

        void refresh() {
            int n = buf.length();
            StringBuilder s = new StringBuilder();
            // Always eight slots whatever the length; for example, three digits draw "● ● ● ○ ○ ○
            // ○ ○".
            for (int i = 0; i < 8; i++) {
                if (i > 0) {
                    s.append(' ');
                }
                s.append(i < n ? "●" : "○");
            }
            if (dots != null) {
                dots.setText(s.toString());
                // The dots switch colour while the confirmation entry is being typed.
                dots.setTextColor(confirming ? 0xFFFFC64D : 0xFF9FD8FF);
            }
        }

        /**
         * Makes the error visible; it is hidden again only by the next valid OK.
         */
        private void showError(String msg) {
            if (error != null) {
                error.setText(msg);
                error.setVisibility(View.VISIBLE);
            }
        }

        /**
         * GONE rather than INVISIBLE, so the hidden error takes no space in the layout.
         */
        private void hideError() {
            if (error != null) {
                error.setVisibility(View.GONE);
            }
        }
    }
}

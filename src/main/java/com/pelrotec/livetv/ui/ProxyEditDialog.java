/*
 * Builds and shows a modal dialog that either adds a proxy node or edits one looked up by id in a
 * ProxyList; in edit mode the fields are filled from that entry. Each of the two test buttons
 * reads the current form, validates it with ProxyConfig, and runs a ProxyTest check on a daemon
 * thread. The result is posted back to the UI thread, and both buttons stay disabled while a check
 * runs. Text watchers on host, port, user and password wipe any shown result once those fields
 * change. Save validates again, rejects an exact host, port and type duplicate when adding, and
 * hands the form to OnDone.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.ProxyConfig;
import com.pelrotec.livetv.data.ProxyList;
import com.pelrotec.livetv.data.ProxyTest;

/**
 * Static helper only; the private constructor prevents instances.
 */
final class ProxyEditDialog {

    private ProxyEditDialog() {}

    /**
     * Receives the outcome after Cancel or Save closes the dialog; when saved is false, every
     * other argument is an empty string or zero.
     */
    interface OnDone {
        void onDone(boolean saved, String name, int type, String host, int port,
                    String user, String pass);
    }

    /**
     * Returns silently for a null or finishing activity, and turns any throwable raised while
     * building the dialog into a short toast carrying its message, so a layout or lookup failure
     * does not reach the caller.
     */
    static void show(Activity activity, String entryId, ProxyList origin, OnDone cb) {
        if (activity == null || activity.isFinishing()) return;
        try { doShow(activity, entryId, origin, cb); }
        catch (Throwable t) {
            Toast.makeText(activity, "打不开编辑弹层：" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every view lookup is null-checked before use, so a layout that lacks a control still opens
     * with the remaining ones working.
     */
    private static void doShow(final Activity activity, String entryId,
                              final ProxyList origin, final OnDone cb) {
        final View v = activity.getLayoutInflater().inflate(R.layout.dialog_proxy_edit, null);
        if (v == null) return;
        TextView title = v.findViewById(R.id.proxy_edit_title);
        final EditText etName = v.findViewById(R.id.proxy_edit_name);
        final RadioButton rbSocks5 = v.findViewById(R.id.proxy_edit_type_socks5);
        final RadioButton rbHttp = v.findViewById(R.id.proxy_edit_type_http);
        final EditText etHost = v.findViewById(R.id.proxy_edit_host);
        final EditText etPort = v.findViewById(R.id.proxy_edit_port);
        final EditText etUser = v.findViewById(R.id.proxy_edit_user);
        final EditText etPass = v.findViewById(R.id.proxy_edit_pass);
        final Button btnTest     = v.findViewById(R.id.proxy_edit_btn_test);
        final Button btnTestReal = v.findViewById(R.id.proxy_edit_btn_test_real);
        final TextView testResult = v.findViewById(R.id.proxy_edit_test_result);
        Button btnCancel = v.findViewById(R.id.proxy_edit_btn_cancel);
        Button btnSave   = v.findViewById(R.id.proxy_edit_btn_save);

        // A null entryId means add mode; an id that byId does not resolve to an entry also gives
        // add mode with empty fields.
        final ProxyList.Entry editing = (entryId != null) ? origin.byId(entryId) : null;
        final boolean isEdit = editing != null;

        if (title != null) title.setText(isEdit ? "编辑节点" : "添加节点");
        if (rbSocks5 != null && rbHttp != null) {
            // type 2 = HTTP，其余按 SOCKS5
            if (isEdit && editing.type == ProxyConfig.TYPE_HTTP) rbHttp.setChecked(true);
            else rbSocks5.setChecked(true);
        }
        if (etName != null) etName.setText(isEdit ? editing.name : "");
        if (etHost != null) etHost.setText(isEdit ? editing.host : "");
        if (etPort != null) {
            // A stored port of zero or less leaves the field empty so the hint shows; an empty
            // field later becomes the selected type's default through parsePort.
            etPort.setText(isEdit && editing.port > 0 ? String.valueOf(editing.port) : "");
            etPort.setHint("SOCKS5 默认 1080 / HTTP 默认 8080");
        }
        if (etUser != null) etUser.setText(isEdit ? editing.user : "");
        if (etPass != null) {
            etPass.setText(isEdit ? editing.pass : "");
            // Masks the password while it is typed.
            etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // The clear-on-change watcher is attached only when the quick test button exists; the name
        // field is not watched because it plays no part in a test.
        if (btnTest != null) {
            // 改任何东西都把上次测试结果清掉，免得显示旧结论。
            final Runnable clearResult = new Runnable() {
                @Override public void run() {
                    if (testResult != null) testResult.setText("");
                }
            };
            TextWatcher watcher = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                    clearResult.run();
                }
                @Override public void afterTextChanged(Editable s) {}
            };
            if (etHost != null) etHost.addTextChangedListener(watcher);
            if (etPort != null) etPort.addTextChangedListener(watcher);
            if (etUser != null) etUser.addTextChangedListener(watcher);
            if (etPass != null) etPass.addTextChangedListener(watcher);
        }

        // —— 测试按钮 ——
        // —— 测试按钮（便捷档）──
        if (btnTest != null) {
            btnTest.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (testResult == null) return;

                    // Reads the form the same way Save does, so a test checks the values that
                    // would be stored; an empty port falls back to the default for the selected
                    // type.
                    int type = (rbHttp != null && rbHttp.isChecked()) ? ProxyConfig.TYPE_HTTP : ProxyConfig.TYPE_SOCKS5;
                    String host = ProxyConfig.cleanHost(
                            etHost == null || etHost.getText() == null
                                ? "" : etHost.getText().toString());
                    int port = ProxyConfig.parsePort(
                            etPort == null || etPort.getText() == null
                                ? "" : etPort.getText().toString().trim(),
                            ProxyConfig.defaultPort(type));
                    String user = etUser == null || etUser.getText() == null
                            ? "" : etUser.getText().toString().trim();
                    String pass = etPass == null || etPass.getText() == null
                            ? "" : etPass.getText().toString();

                    // Any validation failure is reported as a missing address when the cleaned
                    // host is empty, and as a bad port otherwise.
                    if (!ProxyConfig.isValid(type, host, port)) {
                        testResult.setText("✘ " + (host.isEmpty() ? "还没填地址" : "端口不合法")
                                + "\n先把地址和端口（1-65535）填对再测。");
                        testResult.setTextColor(COLOR_FAIL);
                        return;
                    }

                    // Both test buttons are disabled so two checks cannot write into the same
                    // result view at once; both worker paths below re-enable them.
                    btnTest.setEnabled(false);
                    if (btnTestReal != null) btnTestReal.setEnabled(false);
                    testResult.setText("⏳ " + ProxyTest.testingText(type, host, port)
                            + "\n正在握手：TCP → 认证 → 转发（最多约 6 秒）");
                    testResult.setTextColor(COLOR_WAIT);


                    // The network check runs off the UI thread; the daemon flag keeps this thread
                    // from holding the process alive.
                    Thread t = new Thread(new Runnable() {
                        @Override public void run() {
                            final ProxyTest.Result r;
                            try {
                                r = ProxyTest.test(type, host, port, user, pass);
                            } catch (Throwable ex) {
                                // A thrown error shows its message, or the exception's simple
                                // class name when the message is null.
                                activity.runOnUiThread(new Runnable() { @Override public void run() {
                                    if (testResult != null) {
                                        testResult.setText("✘ 测试出错\n"
                                                + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
                                        testResult.setTextColor(COLOR_FAIL);
                                    }
                                    btnTest.setEnabled(true);
                                    if (btnTestReal != null) btnTestReal.setEnabled(true);
                                }});
                                return;
                            }
                            activity.runOnUiThread(new Runnable() { @Override public void run() {
                                // If the activity is finishing, nothing is updated and the buttons
                                // are left as they are.
                                if (activity.isFinishing()) return;
                                showResult(testResult, r);
                                btnTest.setEnabled(true);
                                if (btnTestReal != null) btnTestReal.setEnabled(true);
                            }});
                        }
                    }, "proxy-edit-test");
                    t.setDaemon(true);
                    t.start();
                }
            });
        }

        // —— 测试按钮（链路档：走播放时用的那条路）——
        if (btnTestReal != null) {
            btnTestReal.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (testResult == null) return;

                    // Same form reading and validation as the quick test, so both tests judge
                    // identical input.
                    int type = (rbHttp != null && rbHttp.isChecked()) ? ProxyConfig.TYPE_HTTP : ProxyConfig.TYPE_SOCKS5;
                    String host = ProxyConfig.cleanHost(
                            etHost == null || etHost.getText() == null
                                ? "" : etHost.getText().toString());
                    int port = ProxyConfig.parsePort(
                            etPort == null || etPort.getText() == null
                                ? "" : etPort.getText().toString().trim(),
                            ProxyConfig.defaultPort(type));
                    String user = etUser == null || etUser.getText() == null
                            ? "" : etUser.getText().toString().trim();
                    String pass = etPass == null || etPass.getText() == null
                            ? "" : etPass.getText().toString();

                    if (!ProxyConfig.isValid(type, host, port)) {
                        testResult.setText("✘ " + (host.isEmpty() ? "还没填地址" : "端口不合法")
                                + "\n先把地址和端口（1-65535）填对再测。");
                        testResult.setTextColor(COLOR_FAIL);
                        return;
                    }

                    // btnTestReal is non-null here because this listener is only set on it.
                    // btnTest may be null and is checked.
                    btnTestReal.setEnabled(false);
                    if (btnTest != null) btnTest.setEnabled(false);
                    testResult.setText("⏳ 正在验证代理链路（最多约 15 秒）…\n这一步走的就是播放时用的那条路 —— 它通了，播放就一定走代理。");
                    testResult.setTextColor(COLOR_WAIT);


                    Thread t = new Thread(new Runnable() {
                        @Override public void run() {
                            final ProxyTest.Result r;
                            try {
                                r = ProxyTest.testRealPath(type, host, port, user, pass, null, 8000);
                            } catch (Throwable ex) {
                                activity.runOnUiThread(new Runnable() { @Override public void run() {
                                    if (testResult != null) {
                                        testResult.setText("✘ 链路测试出错\n"
                                                + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
                                        testResult.setTextColor(COLOR_FAIL);
                                    }
                                    btnTestReal.setEnabled(true);
                                    if (btnTest != null) btnTest.setEnabled(true);
                                }});
                                return;
                            }
                            activity.runOnUiThread(new Runnable() { @Override public void run() {
                                if (activity.isFinishing()) return;
                                showResult(testResult, r);
                                // Only a passing real-path check appends the conclusion line
                                // beneath the formatted result.
                                if (r.ok) {
                                    testResult.append("\n✔ 结论：这个节点能用来播放，切台会真的走它。");
                                }
                                btnTestReal.setEnabled(true);
                                if (btnTest != null) btnTest.setEnabled(true);
                            }});
                        }
                    }, "proxy-edit-test-real");
                    t.setDaemon(true);
                    t.start();
                }
            });
        }

        final AlertDialog dlg = new AlertDialog.Builder(activity).setView(v).create();
        // Touching outside does not close the dialog; the back key still can, and then OnDone is
        // not called because no cancel listener is set.
        dlg.setCanceledOnTouchOutside(false);

        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View vv) {
                    dlg.dismiss();
                    // Dismisses first, then reports saved=false with empty values.
                    if (cb != null) cb.onDone(false, "", 0, "", 0, "", "");
                }
            });
        }

        if (btnSave != null) {
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View vv) {
                    int type = (rbHttp != null && rbHttp.isChecked()) ? ProxyConfig.TYPE_HTTP : ProxyConfig.TYPE_SOCKS5;
                    String host = ProxyConfig.cleanHost(
                            etHost == null || etHost.getText() == null ? "" : etHost.getText().toString());
                    int port = ProxyConfig.parsePort(
                            etPort == null || etPort.getText() == null ? "" : etPort.getText().toString().trim(),
                            ProxyConfig.defaultPort(type));
                    // The name is trimmed and may be empty; it is not validated.
                    String name = etName == null || etName.getText() == null ? "" : etName.getText().toString().trim();
                    String user = etUser == null || etUser.getText() == null ? "" : etUser.getText().toString().trim();
                    String pass = etPass == null || etPass.getText() == null ? "" : etPass.getText().toString();

                    // Invalid input shows a toast and keeps the dialog open so the user can
                    // correct it.
                    if (!ProxyConfig.isValid(type, host, port)) {
                        Toast.makeText(activity,
                                host.isEmpty() ? "请填写服务器地址" : "端口无效（1-65535）",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 同主机+端口+类型已有节点 → 不重复添加（编辑时不检查）
                    if (!isEdit && origin != null) {
                        // Example: adding SOCKS5 on port 1080 when an entry already has the same
                        // cleaned host, port 1080 and SOCKS5 closes the dialog and reports
                        // saved=false; the same host with HTTP or another port is added. Hosts are
                        // compared with case-sensitive String.equals.
                        for (int i = 0; i < origin.size(); i++) {
                            ProxyList.Entry o = origin.get(i);
                            if (o.host.equals(host) && o.port == port && o.type == type) {
                                Toast.makeText(activity, "列表里已有这个地址的节点（未重复添加）",
                                        Toast.LENGTH_SHORT).show();
                                dlg.dismiss();
                                if (cb != null) cb.onDone(false, "", 0, "", 0, "", "");
                                return;
                            }
                        }
                    }
                    // On success the dialog closes before the callback, which receives the cleaned
                    // host and the parsed or defaulted port.
                    dlg.dismiss();
                    if (cb != null) cb.onDone(true, name, type, host, port, user, pass);
                }
            });
        }

        // 弹层宽度按屏幕宽度比例设置；TV 上把焦点放到第一个要填的框
        // Window attributes are set once the dialog is shown. The transparent background lets the
        // layout's own background show. Width is 86% of the screen, for example 1920 px gives 1651
        // px.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface di) {
                Window w = dlg.getWindow();
                if (w != null) {
                    w.setBackgroundDrawableResource(android.R.color.transparent);
                    w.setGravity(Gravity.CENTER);
                    WindowManager.LayoutParams lp = w.getAttributes();
                    int sw = activity.getResources().getDisplayMetrics().widthPixels;
                    lp.width = (int) (sw * 0.86f);
                    w.setAttributes(lp);
                }
                // On a TV, focus goes to the host field when editing and to the name field when
                // adding; elsewhere focus is left as the framework sets it.
                if (isEdit && etHost != null && UiMode.isTv(activity)) etHost.requestFocus();
                else if (!isEdit && etName != null && UiMode.isTv(activity)) etName.requestFocus();
            }
        });
        dlg.show();
    }

    /**
     * Colours are ARGB with full alpha: green for a pass, red for a failure or invalid input,
     * grey-blue while a check is waiting.
     */
    private static final int COLOR_OK   = 0xFF5FD98A;
    private static final int COLOR_FAIL = 0xFFFF6B6B;
    private static final int COLOR_WAIT = 0xFF8A97AD;

    /**
     * Shows ProxyTest's formatted text in green or red depending on r.ok; a null view or null
     * result leaves the view unchanged.
     */
    private static void showResult(TextView tv, ProxyTest.Result r) {
        if (tv == null || r == null) return;
        tv.setText(ProxyTest.prettyText(r));
        tv.setTextColor(r.ok ? COLOR_OK : COLOR_FAIL);
    }
}

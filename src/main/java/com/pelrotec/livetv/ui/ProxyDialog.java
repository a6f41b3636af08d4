/*
 * Builds and runs the proxy settings dialog: it inflates a layout, wires up an on/off row, a list
 * of proxy nodes, a scope choice between all channels and picked channels, and a smart-direct
 * checkbox, then shows them in an AlertDialog. The on/off state, scope and picked keys are a draft
 * held in single-element arrays, and ProxyStore receives them only when the save button is
 * pressed. Node edits and the smart checkbox are written to ProxyStore at once. renderNodes,
 * openEdit and confirmRemove call one another to redraw the node rows after each change, passing
 * one BatchState along so speed-test results survive the redraw. A background thread tests a
 * snapshot of the nodes, posts each result to the UI thread, and stops once the dismiss listener
 * sets the shared closed flag.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.Channel;
import com.pelrotec.livetv.data.ChannelRepository;
import com.pelrotec.livetv.data.DiagLog;
import com.pelrotec.livetv.data.ProxyConfig;
import com.pelrotec.livetv.data.ProxyList;
import com.pelrotec.livetv.data.ProxyRule;
import com.pelrotec.livetv.data.ProxyStore;
import com.pelrotec.livetv.data.ProxyTest;
import com.pelrotec.livetv.data.SetCards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 代理设置弹窗。
 *
 * <p>内容：
 * <ul>
 *   <li><b>开关</b>：关闭时所有频道直连</li>
 *   <li><b>节点列表</b>：增删改立即保存，可切换当前节点、批量测速</li>
 *   <li><b>范围</b>：已选频道 / 全部频道走节点；已选时点入口行弹出多选弹窗</li>
 *   <li><b>智能直连</b>：播放直连优先，失败回落；解析恒走节点</li>
 * </ul>
 */
final class ProxyDialog {

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private ProxyDialog() {}

    /**
     * Callback run after a save. It receives the ProxyStore.active value read right after the
     * draft was written.
     */
    interface OnSaved {
        void onSaved(boolean active);
    }

    /**
     * Returns without showing anything for a null or finishing activity. Any Throwable thrown
     * while building the dialog becomes a short toast with its message instead of propagating to
     * the caller.
     */
    static void show(final Activity activity, final OnSaved onSaved) {
        if (activity == null || activity.isFinishing()) return;
        try {
            doShow(activity, onSaved);
        } catch (Throwable t) {
            Toast.makeText(activity, "打不开代理设置：" + t.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each view lookup below is null-checked before use, so a layout without a given id just loses
     * that feature instead of failing.
     */
    private static void doShow(final Activity activity, final OnSaved onSaved) {
        final View body = activity.getLayoutInflater()
                .inflate(R.layout.dialog_proxy, null);
        // If inflation yields no view, no dialog is created or shown.
        if (body == null) return;
        // Read once here to decide focusability; the show listener reads UiMode.isTv again when it
        // picks the first focus.
        final boolean isTv = UiMode.isTv(activity);

        final TextView switchState = body.findViewById(R.id.proxy_switch_state);
        final LinearLayout nodesList = body.findViewById(R.id.proxy_nodes_list);
        final TextView btnAdd = body.findViewById(R.id.proxy_btn_add);
        final TextView btnTest = body.findViewById(R.id.proxy_btn_test);
        final RadioButton rbScopeSel = body.findViewById(R.id.proxy_scope_selected);
        final RadioButton rbScopeAll = body.findViewById(R.id.proxy_scope_all);
        final CheckBox cbSmart = body.findViewById(R.id.proxy_smart_toggle);
        final TextView pickRow = body.findViewById(R.id.proxy_pick_channels);
        final TextView status = body.findViewById(R.id.proxy_status);
        final Button btnCancel = body.findViewById(R.id.proxy_btn_cancel);
        final Button btnSave = body.findViewById(R.id.proxy_btn_save);
        final View rowSwitch = body.findViewById(R.id.proxy_row_switch);

        // 开关行等非按钮控件只在 TV 上可获焦，让 DPAD 找到它们。
        if (rowSwitch != null) {
            rowSwitch.setFocusable(isTv);
            rowSwitch.setFocusableInTouchMode(isTv);
        }
        if (btnAdd != null) {
            btnAdd.setFocusable(isTv);
            btnAdd.setFocusableInTouchMode(isTv);
        }
        if (btnTest != null) {
            btnTest.setFocusable(isTv);
            btnTest.setFocusableInTouchMode(isTv);
        }
        if (cbSmart != null) {
            cbSmart.setFocusable(isTv);
            cbSmart.setFocusableInTouchMode(isTv);
        }

        // 焦点顺序：开关 → 测速 → 节点 → 加 → 范围 → 智能 → 勾选 → 按钮。
        // FocusNav.chain 按这个顺序连 next*Id；左右方向手动补。
        final Runnable rechain = new Runnable() {
            @Override
            public void run() {
                // Does nothing off TV. It runs after each renderNodes (passed in as afterRender)
                // and after scope clicks, because node rows and pickRow visibility change and the
                // chain must be rebuilt from the current views.
                if (!isTv) return;
                List<View> order = new ArrayList<View>();
                if (rowSwitch != null) order.add(rowSwitch);
                if (btnTest != null && btnTest.getVisibility() == View.VISIBLE) order.add(btnTest);
                if (nodesList != null) {
                    // Each focusable node row is followed by its own edit and delete buttons, so
                    // the D-pad walks row, edit, delete before moving to the next row.
                    for (int i = 0; i < nodesList.getChildCount(); i++) {
                        View row = nodesList.getChildAt(i);
                        if (row == null || !row.isFocusable()) continue;
                        order.add(row);
                        View edit = row.findViewById(R.id.node_edit);
                        if (edit != null && edit.isFocusable()) order.add(edit);
                        View del = row.findViewById(R.id.node_del);
                        if (del != null && del.isFocusable()) order.add(del);
                    }
                }
                if (btnAdd != null) order.add(btnAdd);
                if (rbScopeSel != null && rbScopeSel.getVisibility() == View.VISIBLE) order.add(rbScopeSel);
                if (rbScopeAll != null && rbScopeAll.getVisibility() == View.VISIBLE) order.add(rbScopeAll);
                if (cbSmart != null && cbSmart.getVisibility() == View.VISIBLE) order.add(cbSmart);
                if (pickRow != null && pickRow.getVisibility() == View.VISIBLE) order.add(pickRow);
                if (btnCancel != null) order.add(btnCancel);
                if (btnSave != null) order.add(btnSave);
                // The views are passed to FocusNav.chain in the order collected above, so hidden
                // controls, which were skipped, are not part of the chain.
                FocusNav.chain(true, order.toArray(new View[0]));
                // 左右兜底：多数项左右指回自己（两个范围按钮互指），避免焦点跳出。
                if (rowSwitch != null) {
                    rowSwitch.setNextFocusLeftId(rowSwitch.getId());
                    rowSwitch.setNextFocusRightId(rowSwitch.getId());
                }
                if (btnSave != null) {
                    btnSave.setNextFocusRightId(btnSave.getId());
                    // Cancel and save form a pair: left from save reaches cancel, and left from
                    // cancel stays on cancel.
                    if (btnCancel != null) btnSave.setNextFocusLeftId(btnCancel.getId());
                }
                if (btnCancel != null) btnCancel.setNextFocusLeftId(btnCancel.getId());
                if (rbScopeAll != null) rbScopeAll.setNextFocusRightId(rbScopeAll.getId());
                if (rbScopeSel != null && rbScopeAll != null) {
                    rbScopeSel.setNextFocusLeftId(rbScopeSel.getId());
                    rbScopeSel.setNextFocusRightId(rbScopeAll.getId());
                    rbScopeAll.setNextFocusLeftId(rbScopeSel.getId());
                    rbScopeAll.setNextFocusRightId(rbScopeAll.getId());
                }
                if (cbSmart != null) {
                    cbSmart.setNextFocusLeftId(cbSmart.getId());
                    cbSmart.setNextFocusRightId(cbSmart.getId());
                }
            }
        };

        // 草稿状态：开关 + 范围 + 已选频道 + 智能。
        // 节点列表通过 ProxyList 的增改立即落盘——那是单独的持久行为，不属于草稿。
        final boolean[] on = {ProxyStore.isOn(activity)};
        // Set by the first save click so that a second click while the dialog closes does nothing.
        final boolean[] saving = {false};

        // Loaded once and shared by every node handler. Handlers change it in memory and
        // refreshNodes writes the whole list back through ProxyStore.save.
        final ProxyList list = ProxyStore.load(activity);
        // 草稿 = 点"保存并应用"才落盘的状态；刚进来时从真实配置拷一份，后续所有勾选改动只改这里的 copy。
        final int[] scope = {ProxyStore.mode(activity)};
        // A mutable copy. The pick dialog callback replaces its contents in place, so
        // refreshStatus and refreshPickRow, which hold this same list, see the new picks.
        final List<String> picked = new ArrayList<String>(ProxyStore.keys(activity));
        final boolean[] smart = {ProxyStore.smart(activity)};

        final Runnable refreshStatus = new Runnable() {
            @Override public void run() {
                // Reads the current draft values on each run, so every handler can call it after
                // changing any of them.
                refreshStatus(activity, status, on[0], list, scope[0], picked, smart[0]);
            }
        };

        refreshSwitch(switchState, on[0]);
        if (rowSwitch != null) {
            rowSwitch.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Only the draft flips here; ProxyStore.setOn is called only by the save
                    // button.
                    on[0] = !on[0];
                    refreshSwitch(switchState, on[0]);
                    refreshStatus.run();
                }
            });
        }

        if (rbScopeSel != null && rbScopeAll != null) {
            // MODE_ALL means all channels. Any other stored value is shown, and treated
            // everywhere below, as "selected channels".
            if (scope[0] == ProxyRule.MODE_ALL) rbScopeAll.setChecked(true);
            else rbScopeSel.setChecked(true);
        }
        if (cbSmart != null) {
            cbSmart.setChecked(smart[0]);
        }

        // 频道勾选入口只在范围为「已选频道」时显示。
        final Runnable refreshPickRow = new Runnable() {
            @Override public void run() {
                if (pickRow == null) return;
                // Any scope other than MODE_ALL counts as selected channels, which matches the
                // radio choice made above.
                boolean selectedScope = scope[0] != ProxyRule.MODE_ALL;
                pickRow.setVisibility(selectedScope ? View.VISIBLE : View.GONE);
                if (!selectedScope) return;
                // Example: with no picks the row shows the not-yet-picked text in the warning
                // color; with 3 picks it shows "已选 3 个" in the other color.
                int n = picked.size();
                String s = "选择走节点的频道 ›   " +
                        (n == 0 ? "还没选（当前全部直连）" : "已选 " + n + " 个");
                pickRow.setText(s);
                pickRow.setTextColor(n == 0 ? 0xFFFFC64D : 0xFF5FD98A);
            }
        };
        // Initial fill before any listener exists, so the pick row and status match the loaded
        // draft when the dialog opens.
        refreshPickRow.run();
        refreshStatus.run();

        View.OnClickListener rbClick = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A null view falls back to MODE_SELECTED, the selected-channels scope.
                scope[0] = (v != null && v.getId() == R.id.proxy_scope_all)
                        ? ProxyRule.MODE_ALL : ProxyRule.MODE_SELECTED;
                refreshPickRow.run();
                refreshStatus.run();
                // Runs after refreshPickRow so the new visibility of pickRow is already set when
                // the focus chain is rebuilt.
                rechain.run();  // 范围变化时 pickRow 的可见性变，重编焦点链。
            }
        };
        if (rbScopeSel != null) rbScopeSel.setOnClickListener(rbClick);
        if (rbScopeAll != null) rbScopeAll.setOnClickListener(rbClick);
        // 智能直连点击即存，不等「保存并应用」。
        if (cbSmart != null) cbSmart.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Unlike the rest of the draft, this value is written to ProxyStore at once, so
                // cancelling the dialog keeps it. Saving writes the same value again.
                smart[0] = cbSmart.isChecked();
                ProxyStore.setSmart(activity, smart[0]);
                refreshStatus.run();
            }
        });

        if (pickRow != null) pickRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The pick dialog starts from the current draft picks. A null keys list in the
                // callback leaves the draft empty.
                ProxyPickDialog.show(activity, picked, new ProxyPickDialog.OnPicked() {
                    @Override public void onPicked(List<String> keys) {
                        picked.clear();
                        if (keys != null) picked.addAll(keys);
                        refreshPickRow.run();
                        refreshStatus.run();
                    }
                });
            }
        });

        // ===== 节点列表 =====
        final Runnable refreshNodes = new Runnable() {
            // Used as both afterActivate and afterEdit: each node change persists the whole list
            // and refreshes the status text, but the rows themselves are redrawn by the caller.
            @Override public void run() {
                ProxyStore.save(activity, list);
                refreshStatus.run();
            }
        };
        // 测速状态在整个对话框生命周期共享，集中放在 BatchState 里。
        final BatchState batch = new BatchState();
        // testing blocks a second run while one is in progress; closed is set by the dismiss
        // listener and read by the test thread.
        final boolean[] testing = {false};
        final boolean[] closed = {false};
        // First render also fills batch.views and runs rechain once rows exist.
        renderNodes(activity, nodesList, list, refreshNodes, refreshNodes, rechain, batch);

        if (btnAdd != null) btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A null edit id tells openEdit that this is a new node.
                openEdit(activity, list, null, refreshNodes, nodesList,
                        refreshNodes, refreshNodes, rechain, batch);
            }
        });

        // 测速全部节点：后台逐个测试，最快的单独标出。只改节点列表的显示。
        if (btnTest != null) {
            UiMode.setClickableAlways(btnTest);
            btnTest.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Nothing to test: shows a hint toast and starts no thread.
                    if (list.isEmpty()) {
                        Toast.makeText(activity, "还没有节点 —— 先点「＋ 添加节点」", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (testing[0]) {
                        Toast.makeText(activity, "正在测试中，请稍等…", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    testing[0] = true;
                    btnTest.setText("⏳ 测试中…");
                    // 快照：测速期间节点列表可能被用户操作（删除/改名），锁死一份再跑。
                    final List<ProxyList.Entry> snapshot = new ArrayList<ProxyList.Entry>();
                    for (int i = 0; i < list.size(); i++) {
                        ProxyList.Entry e = list.get(i);
                        if (e != null) snapshot.add(e);
                    }
                    // A new run drops all results and the fastest mark from the previous run
                    // before marking rows as testing.
                    batch.results.clear();
                    batch.testingIds.clear();
                    batch.fastestId = null;
                    // Entries without an id are still tested and counted, but they have no row to
                    // update.
                    for (ProxyList.Entry e : snapshot) {
                        if (e.id == null) continue;
                        batch.testingIds.add(e.id);
                        // A row may not have a view; renderNodes restores its testing state from
                        // testingIds when it redraws.
                        TextView tv = batch.views.get(e.id);
                        if (tv != null) {
                            tv.setVisibility(View.VISIBLE);
                            tv.setText("⏳ 正在测试…");
                            tv.setTextColor(ProxyTest.testingColor());
                        }
                    }
                    Thread t = new Thread(new Runnable() {
                        @Override public void run() {
                            List<ProxyTest.Result> results = new ArrayList<ProxyTest.Result>();
                            for (final ProxyList.Entry e : snapshot) {
                                // Checked before each test so a dismissed dialog stops the loop
                                // before the next network test.
                                if (closed[0]) break;
                                // 没填完整的节点不测，直接给出补全提示。
                                final ProxyTest.Result r = e.isValid()
                                        ? ProxyTest.test(e.type, e.host, e.port, e.user, e.pass)
                                        : new ProxyTest.Result(false, "节点没填完整",
                                                "需要协议 + 地址 + 端口，点「编辑」补全", 0L, 0);
                                results.add(r);
                                // Checked again because a single test can take long enough for the
                                // dialog to be dismissed meanwhile.
                                if (closed[0]) break;
                                // View and state changes are posted to the UI thread. The result
                                // is stored by id in batch.results so a later redraw can show it
                                // again.
                                activity.runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        if (closed[0] || e.id == null) return;
                                        batch.testingIds.remove(e.id);
                                        batch.results.put(e.id, r);
                                        TextView tv = batch.views.get(e.id);
                                        if (tv != null) {
                                            tv.setText(ProxyTest.rowText(r));
                                            tv.setTextColor(ProxyTest.rowColor(r));
                                        }
                                    }
                                });
                            }
                            // 最快的节点单独标记，toast 汇总。
                            final int bestIdx = ProxyTest.fastestIndex(results);
                            // bestIdx indexes results, which line up with snapshot, so the same
                            // index gives the fastest entry's id; a negative or out-of-range index
                            // gives null.
                            final String fid = (bestIdx >= 0 && bestIdx < snapshot.size())
                                    ? snapshot.get(bestIdx).id : null;
                            final String bestName = (bestIdx >= 0 && bestIdx < snapshot.size()
                                    && snapshot.get(bestIdx) != null)
                                    ? snapshot.get(bestIdx).display() : null;
                            // -1 marks that there was no fastest result; it is passed to
                            // batchSummary as the best time.
                            final long bestMs = (bestIdx >= 0 && results.get(bestIdx) != null)
                                    ? results.get(bestIdx).millis : -1L;
                            int okCount = 0;
                            // Example: 5 nodes with 3 successful tests give total 5 and fOk 3 for
                            // the summary toast.
                            for (ProxyTest.Result r : results) if (r != null && r.ok) okCount++;
                            final int total = snapshot.size();
                            final int fOk = okCount;
                            if (closed[0]) return;
                            activity.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    if (closed[0]) return;
                                    // The busy flag is cleared only in this final post, so the
                                    // test button stays blocked until the summary is shown.
                                    testing[0] = false;
                                    batch.testingIds.clear();
                                    batch.fastestId = fid;
                                    if (fid != null) {
                                        TextView tv = batch.views.get(fid);
                                        ProxyTest.Result r = batch.results.get(fid);
                                        // Only the text of the fastest row changes, to the marked
                                        // version; its color stays the one set when its result
                                        // arrived.
                                        if (tv != null && r != null) tv.setText(ProxyTest.rowText(r, true));
                                    }
                                    if (btnTest != null) btnTest.setText("⚡ 重新测试");
                                    Toast.makeText(activity,
                                            ProxyTest.batchSummary(total, fOk, bestMs, bestName),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                    t.setName("nbtv-node-batch-test");
                    // A daemon thread does not keep the process alive if it is still testing when
                    // the app exits.
                    t.setDaemon(true);
                    t.start();
                }
            });
        }

        final AlertDialog dlg = new AlertDialog.Builder(activity)
                .setView(body).create();
        // Closing by a touch outside dismisses the dialog like cancel, so the draft is discarded.
        dlg.setCanceledOnTouchOutside(true);

        if (btnCancel != null) btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dlg.dismiss(); }
        });
        if (btnSave != null) btnSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The guard flag and the disabled buttons together make the first click the only
                // one that writes.
                if (saving[0]) return;
                saving[0] = true;
                btnSave.setEnabled(false);
                if (btnCancel != null) btnCancel.setEnabled(false);
                ProxyStore.setOn(activity, on[0]);
                ProxyStore.setMode(activity, scope[0]);
                // Picks are pruned against the channel list before they are stored, so the stored
                // keys can be fewer than the draft.
                ProxyStore.setKeys(activity, pruneInvisiblePicks(activity, picked));
                ProxyStore.setSmart(activity, smart[0]);
                // Read after all four writes; the same value goes to the toast and to onSaved.
                boolean active = ProxyStore.active(activity);
                // Dismissing fires the dismiss listener, which sets closed and stops any test
                // still running.
                dlg.dismiss();
                Toast.makeText(activity, saveToast(activity, active, list),
                        Toast.LENGTH_SHORT).show();
                if (onSaved != null) onSaved.onSaved(active);
            }
        });

        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface di) {
                Window w = dlg.getWindow();
                if (w != null) {
                    w.setBackgroundDrawableResource(android.R.color.transparent);
                    w.setGravity(Gravity.CENTER);
                    WindowManager.LayoutParams lp = w.getAttributes();
                    // The window is 86% of the screen width. Example: a 1920 px wide screen gives
                    // 1920 × 0.86 = 1651.2, truncated to 1651 px.
                    lp.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.86f);
                    w.setAttributes(lp);
                }
                // TV 首焦开关行；触屏也要显式拿焦点。
                if (UiMode.isTv(activity)) {
                    // On TV the switch row takes focus only if it was made focusable. On touch it
                    // is first made focusable in touch mode so that requestFocus can succeed.
                    if (rowSwitch != null && rowSwitch.isFocusable()) rowSwitch.requestFocus();
                } else if (rowSwitch != null) {
                    rowSwitch.setFocusableInTouchMode(true);
                    rowSwitch.requestFocus();
                }
            }
        });
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface di) {
                // Set on any dismissal path (cancel, save, outside touch or back), which the test
                // thread checks before and after each test and before posting.
                closed[0] = true;  // 测速后台线程据此退出，不再碰已销毁的 Activity
            }
        });
        dlg.show();
    }

    /** 节点列表渲染：空态一行提示；有节点就一行一个。
     *  测速相关的可变状态放在 {@link BatchState} 里，重渲时按它回填。 */
    private static void renderNodes(final Activity activity,
                                    final LinearLayout box,
                                    final ProxyList list,
                                    final Runnable afterActivate,
                                    final Runnable afterEdit,
                                    final Runnable afterRender,
                                    final BatchState batch) {
        // renderNodes rebuilds every row from list and then runs afterRender, which is rechain
        // when called from this dialog.
        if (box == null) return;
        box.removeAllViews();
        // 重渲前清批次视图索引——老的 TextView 都被 removeAllViews 销毁了。测速状态字典不动。
        if (batch != null) batch.views.clear();
        final boolean isTv = UiMode.isTv(activity);
        final int pad = UiMode.dp(activity, 2);

        // The empty-state text still runs afterRender, so the focus chain drops the rows that were
        // just removed.
        if (list.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("还没有节点 —— 点下面「＋ 添加节点」先把节点加进来。\n升级前配置过的节点会自动出现在这里。");
            empty.setTextColor(0xFF8A97AD);
            empty.setTextSize(13f);
            empty.setPadding(UiMode.dp(activity, 8), pad, UiMode.dp(activity, 8), pad);
            box.addView(empty, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            if (afterRender != null) afterRender.run();
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            final ProxyList.Entry e = list.get(i);
            if (e == null) continue;
            View row = activity.getLayoutInflater()
                    .inflate(R.layout.item_proxy_node, box, false);
            if (row == null) continue;

            TextView radio = row.findViewById(R.id.node_radio);
            TextView name = row.findViewById(R.id.node_name);
            TextView sub = row.findViewById(R.id.node_summary);
            TextView test = row.findViewById(R.id.node_test);
            View btnEdit = row.findViewById(R.id.node_edit);
            View btnDel = row.findViewById(R.id.node_del);

            // Captured per row at render time. The click handler relies on it, so after any
            // activation the list must be redrawn to refresh it.
            final boolean isActive = e.id != null && e.id.equals(list.activeId());
            if (radio != null) {
                radio.setText(isActive ? "●" : "○");
                radio.setTextColor(isActive ? 0xFF5FD98A : 0xFF8A97AD);
            }
            if (name != null) {
                name.setText(ProxyConfig.rowTitle(e.type, e.host, e.port, e.name));
                name.setTextColor(isActive ? 0xFF5FD98A : 0xFFFFFFFF);
            }
            if (sub != null) {
                sub.setText(ProxyConfig.rowSub(
                        e.type, e.host, e.port, e.user, e.pass, e.name, isActive));
                // Incomplete entries get a different summary color from complete ones.
                sub.setTextColor(e.isValid() ? 0xFF8A97AD : 0xFFFFC64D);
            }
            // 测速：从批次状态恢复——测试中的行显示"正在测试"，测完的行显示结论；
            // 重渲后按当前结果原样回填，不丢状态。
            if (test != null && e.id != null && batch != null) {
                batch.views.put(e.id, test);
                if (batch.testingIds.contains(e.id)) {
                    test.setVisibility(View.VISIBLE);
                    test.setText("⏳ 正在测试…");
                    test.setTextColor(ProxyTest.testingColor());
                } else {
                    ProxyTest.Result r = batch.results.get(e.id);
                    if (r == null) {
                        test.setVisibility(View.GONE);
                    } else {
                        test.setVisibility(View.VISIBLE);
                        test.setText(ProxyTest.rowText(r, e.id.equals(batch.fastestId)));
                        test.setTextColor(ProxyTest.rowColor(r));
                    }
                }
            }

            // 焦点：列表项 + 操作按钮每个都是独立焦点目标。
            row.setFocusable(isTv);
            row.setFocusableInTouchMode(isTv);
            UiMode.setClickableAlways(row);
            // The id is captured so the click activates this entry even if the list is changed
            // before the click.
            final String pickedId = e.id;
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (isActive) {
                        Toast.makeText(activity, "这个节点已经在用了",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // setActive changes only memory; afterActivate then persists the list before
                    // the toast and the redraw.
                    list.setActive(pickedId);
                    if (afterActivate != null) afterActivate.run();
                    String picked = e.display();
                    Toast.makeText(activity,
                            "已切换，下一次播放走「" + picked + "」",
                            Toast.LENGTH_SHORT).show();
                    // A full redraw moves the active marker and rebuilds the focus chain through
                    // afterRender.
                    renderNodes(activity, box, list, afterActivate, afterEdit,
                            afterRender, batch);
                }
            });

            if (btnEdit != null) {
                btnEdit.setFocusable(isTv);
                btnEdit.setFocusableInTouchMode(isTv);
                UiMode.setClickableAlways(btnEdit);
                btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // afterEdit serves as the save callback, so an edit persists through the
                        // same path as the other node changes.
                        openEdit(activity, list, pickedId, afterEdit, box,
                                afterActivate, afterEdit, afterRender, batch);
                    }
                });
            }
            if (btnDel != null) {
                btnDel.setFocusable(isTv);
                btnDel.setFocusableInTouchMode(isTv);
                UiMode.setClickableAlways(btnDel);
                btnDel.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The entry object itself is passed; confirmRemove removes it by its id.
                        confirmRemove(activity, list, e, afterActivate, box,
                                afterEdit, afterRender, batch);
                    }
                });
            }

            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rlp.bottomMargin = pad;
            box.addView(row, rlp);
        }
        if (afterRender != null) afterRender.run();
    }

    /** 打开节点编辑（id=null=新建）。回来后列表+状态重渲；测速状态经 batch 一路透传。 */
    private static void openEdit(final Activity activity, final ProxyList list,
                                 final String editId, final Runnable afterSave,
                                 final LinearLayout box, final Runnable afterActivate,
                                 final Runnable afterEdit, final Runnable afterRender,
                                 final BatchState batch) {
        // The edit dialog reports its result through OnDone; when ok is false, nothing changes and
        // nothing is saved or redrawn.
        ProxyEditDialog.show(activity, editId, list,
                new ProxyEditDialog.OnDone() {
            @Override public void onDone(boolean ok, String type, int index,
                                         String host, int port, String user, String pass) {
                if (!ok) return;
                // A new node is appended. When the list then has exactly one entry, the toast adds
                // that it was enabled automatically.
                if (editId == null) {
                    ProxyList.Entry added = list.add(
                            type, index, host, port, user, pass);
                    Toast.makeText(activity, "已添加「" + added.display() + "」"
                            + (list.size() == 1 ? "（第一个节点，已自动启用）" : ""),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // update returns false when no entry has editId, for example after the node
                    // was deleted while the edit dialog was open.
                    boolean updated = list.update(editId, type, index, host, port, user, pass);
                    Toast.makeText(activity, updated ? "已保存修改" : "节点不存在（可能已被删除）",
                            Toast.LENGTH_SHORT).show();
                }
                // The list is persisted first, then the rows are redrawn so the new or changed
                // entry appears.
                if (afterSave != null) afterSave.run();
                renderNodes(activity, box, list, afterActivate, afterEdit,
                        afterRender, batch);
            }
        });
    }

    private static void confirmRemove(final Activity activity, final ProxyList list,
                                      final ProxyList.Entry e,
                                      final Runnable afterActivate,
                                      final LinearLayout box, final Runnable afterEdit,
                                      final Runnable afterRender,
                                      final BatchState batch) {
        // The confirmation text differs when the entry being deleted is the active one.
        new AlertDialog.Builder(activity)
                .setTitle("删除节点")
                .setMessage("确定删除「" + e.display() + "」吗？\n"
                        + (e.id != null && e.id.equals(list.activeId())
                        ? "这是正在使用的节点，删除后自动改用列表第一个（如果还有）。"
                        : "其它节点不受影响。"))
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // remove returns null when the id is no longer in the list. The list is
                        // still persisted and redrawn in that case.
                        ProxyList.Entry removed = list.remove(e.id);
                        Toast.makeText(activity, removed == null
                                ? "节点不存在" : "已删除「" + removed.display() + "」",
                                Toast.LENGTH_SHORT).show();
                        if (afterActivate != null) afterActivate.run();
                        renderNodes(activity, box, list, afterActivate, afterEdit,
                                afterRender, batch);
                    }
                })
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    /**
     * Shows the draft on/off state, not the stored one.
     */
    private static void refreshSwitch(TextView tv, boolean on) {
        if (tv == null) return;
        tv.setText(on ? "已开启  ●" : "已关闭  ○");
        tv.setTextColor(on ? 0xFF5FD98A : 0xFF8A97AD);
    }

    /** 状态摘要：当前是否生效、节点、范围、当前节点详情，再加一行下一步提示。 */
    private static void refreshStatus(Activity activity, TextView tv, boolean on, ProxyList list,
                                      int scope, List<String> picked, boolean smart) {
        if (tv == null) return;
        // The active entry is looked up each time, so a node switch or deletion is reflected on
        // the next refresh.
        ProxyList.Entry e = list == null ? null : list.activeEntry();
        boolean valid = e != null && e.isValid();
        boolean selectedScope = scope != ProxyRule.MODE_ALL;
        // Example: selected scope with an empty pick list sets noPicks, and the status then says
        // that all channels connect directly.
        boolean noPicks = selectedScope && picked.isEmpty();
        boolean effective = on && valid;

        StringBuilder sb = new StringBuilder("当前：");
        // Branch order: switched off, then active node incomplete, then no picks, then in effect.
        // An empty or null list falls to the final "no nodes" text.
        if (!on) {
            sb.append("直连（不走代理）");
        } else if (list != null && !list.isEmpty()) {
            if (!valid) {
                sb.append("开启中，但当前节点没填完整 —— 全部直连");
            } else if (noPicks) {
                sb.append("已生效（走「").append(e.display())
                        .append("」），但还没选频道 —— 全部直连");
            } else {
                sb.append("已生效 · 走「").append(e.display()).append("」");
            }
        } else {
            sb.append("开启中，但还没有节点 —— 全部直连");
        }
        if (on && valid && smart) {
            sb.append(" · 智能直连（播放直连优先，失败回落；解析恒走节点）");
        }

        sb.append("\n  节点    ");
        // When the list has nodes but no active entry, the node line shows "无" in place of a name.
        if (list != null && !list.isEmpty()) {
            sb.append(list.size()).append(" 个 · 用「")
                    .append(e == null ? "无" : e.display()).append("」");
        } else {
            sb.append("（还没有，点上面添加）");
        }

        sb.append("\n  范围    ").append(ProxyRule.modeName(scope));
        if (noPicks) {
            sb.append("（还没选）");
        } else if (selectedScope) {
            sb.append("（已选 ").append(picked.size()).append(" 个）");
        }
        sb.append('\n');

        // Protocol, address and authentication lines appear only when there is an active entry.
        if (e != null) {
            sb.append("  协议    ").append(ProxyConfig.typeName(e.type));
            sb.append("\n  地址    ").append(e.host.isEmpty() ? "（未填写）" : e.host)
                    .append(':').append(e.port);
            sb.append("\n  认证    ")
                    .append(ProxyConfig.needsAuth(e.user, e.pass) ? "已填写账号密码" : "无");
            sb.append('\n');
        }

        // Exactly one hint line is added, chosen in this order: no nodes, incomplete node,
        // switched off, no picks, then the general note.
        if (on && (list == null || list.isEmpty())) {
            sb.append("\n⚠ 先点「＋ 添加节点」把节点加进来。");
        } else if (on && !valid) {
            sb.append("\n⚠ 当前节点没填完整 —— 现在仍是直连。点它右边的「编辑」补全。");
        } else if (!on) {
            sb.append("\n（开关关闭时，下面的节点只是备用，不生效）");
        } else if (noPicks) {
            sb.append("\n点上面「选择走节点的频道」勾选要加速的频道。");
        } else {
            sb.append("\n节点的增删改**立即保存**；开关/范围走「保存并应用」。下一次播放生效。");
        }
        tv.setText(sb.toString());
        // One color applies only when the proxy is on, the active node is complete and the scope
        // has picks or covers all channels; every other case uses the second color.
        tv.setTextColor(effective && !noPicks ? 0xFF9FD8FF : 0xFFB9C6DC);
    }

    /**
     * 草稿落盘时清掉已不在频道表里的勾选。
     * 优先用远程频道全集，取不到再用首页频道；都取不到就保留原状（别为了修剪而损失信息）。
     */
    private static List<String> pruneInvisiblePicks(Activity activity, List<String> picked) {
        // Any failure during loading or pruning falls through to the catch below and returns the
        // picks unchanged.
        try {
            List<Channel> chs = new ChannelRepository(activity).rawUniverse();
            // The full remote channel list is preferred. If it is null or empty, the home channel
            // list is used and the log notes the fallback.
            boolean fellBack = chs == null || chs.isEmpty();
            if (fellBack) chs = new ChannelRepository(activity).buildHome();
            // With no channel list at all, a copy of the picks is kept, since pruning against
            // nothing would remove every key.
            if (chs == null || chs.isEmpty()) return new ArrayList<String>(picked);
            List<String> kept = ProxyRule.pruneSafely(picked, chs);
            if (kept.size() != picked.size()) {
                int pruned = picked.size() - kept.size();
                // 日志里最多列出 4 个被剔除的频道。
                StringBuilder dropped = new StringBuilder();
                // Example: 6 keys dropped logs the count 6 and names only the first 4, joined by
                // '、'.
                int dn = 0;
                for (String k : picked) {
                    if (kept.contains(k)) continue;
                    if (dn++ > 0) dropped.append('、');
                    dropped.append(k);
                    if (dn >= 4) break;
                }
                DiagLog.proxy("勾选清理：剔除 " + pruned + " 个（远程已无此台）→ " + dropped);
            }
            DiagLog.proxy("勾选保存：" + kept.size() + " 个频道走节点"
                    + (fellBack ? "（注意：频道库用的是内置兜底，未拿到远程列表）" : ""));
            return kept;
        } catch (Throwable ignored) {
            return new ArrayList<String>(picked);
        }
    }

    /**
     * Scope, keys and smart are read back from ProxyStore, which the save handler has just
     * written, so the toast describes the stored state.
     */
    private static String saveToast(Activity activity, boolean active, ProxyList list) {
        if (!active) return "已关闭：直连播放";
        ProxyList.Entry e = list == null ? null : list.activeEntry();
        String nodeName = e == null || !e.isValid() ? "（无可用节点）" : e.display();
        int scope = ProxyStore.mode(activity);
        List<String> keys = ProxyStore.keys(activity);
        boolean smartOn = ProxyStore.smart(activity);
        // Example: selected scope with 3 stored keys gives "3 个频道"; with none it says that all
        // channels connect directly for now.
        String sp = scope == ProxyRule.MODE_ALL
                ? "全部频道"
                : (keys.isEmpty() ? "还没选频道，暂时全部直连" : keys.size() + " 个频道");
        return "已开启：" + nodeName + " · " + sp + (smartOn ? " · 智能直连" : "");
    }

    /** 测速批次状态：结果、测试中的节点、最快节点，以及节点 id 到测速行视图的索引。
     *  关弹窗时线程退出用的 closed 标记不在这里。 */
    private static final class BatchState {
        /**
         * Test results keyed by node id, so they survive redraws and node reordering.
         */
        final Map<String, ProxyTest.Result> results = new HashMap<String, ProxyTest.Result>();
        /**
         * Ids whose test has started and whose result has not yet been posted.
         */
        final Set<String> testingIds = new HashSet<String>();
        /**
         * Node id to its current test view. It is cleared on each redraw because the old views are
         * removed.
         */
        final Map<String, TextView> views = new HashMap<String, TextView>();
        /**
         * Id of the fastest entry from the last finished run, or null.
         */
        String fastestId;
    }

    /** 代理设置卡片标签：关着时显示"未启用"；开着时显示节点名和范围（全部频道 / N 个频道 / 未选频道）。 */
    static String cardLabel(Activity activity) {
        boolean on = ProxyStore.active(activity);
        String head = SetCards.title(1);
        if (!on) return head + "\n未启用";
        ProxyList list = ProxyStore.load(activity);
        ProxyList.Entry e = list.activeEntry();
        // An active setting with no active entry gives an empty node name.
        String name = e == null ? "" : e.display();
        int scope = ProxyStore.mode(activity);
        List<String> keys = ProxyStore.keys(activity);
        String picks;
        if (scope == ProxyRule.MODE_ALL) picks = "全部频道";
        else picks = keys.isEmpty() ? "未选频道" : keys.size() + " 个频道";
        boolean smartOn = ProxyStore.smart(activity);
        return head + "\n已开启 · " + name + "\n"
                + (smartOn ? picks + " · 智能直连" : picks) + "走节点";
    }

    /** 代理节点设置项的单行标签：未启用，或"已开启 · 节点名 · 范围"。 */
    static String entryLabel(Activity activity) {
        // Single-line label built from the stored settings in the same way as cardLabel, differing
        // only in wording and layout.
        boolean on = ProxyStore.active(activity);
        if (!on) return "🚀  代理节点（加速 / 换线路）   未启用  ›";
        ProxyList list = ProxyStore.load(activity);
        ProxyList.Entry e = list.activeEntry();
        String name = e == null ? "" : e.display();
        int scope = ProxyStore.mode(activity);
        List<String> keys = ProxyStore.keys(activity);
        String picks;
        if (scope == ProxyRule.MODE_ALL) picks = "全部频道";
        else picks = keys.isEmpty() ? "还没选频道" : keys.size() + " 个频道";
        boolean smartOn = ProxyStore.smart(activity);
        return "🚀  代理节点  已开启 · " + name + " · "
                + (smartOn ? picks + " · 智能直连" : picks) + "走节点  ›";
    }
}

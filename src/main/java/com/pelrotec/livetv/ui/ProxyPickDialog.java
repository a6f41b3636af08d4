/*
 * Builds and shows a dialog where the user ticks which channels should go through the proxy, with
 * channels grouped into categories that can be folded. Channels are loaded and made unique by key.
 * Two selection stores are then kept in step: the checked map (key → ticked) drives the row
 * checkboxes and the count, and the picked list feeds the group state, chip and summary helpers.
 * Every selection handler updates both stores, then reruns the per-group refresh runnables and the
 * count and summary labels. On TV the focus chain is rebuilt after each fold change. Save hands
 * the ticked keys to the callback in channel load order.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.Channel;
import com.pelrotec.livetv.data.ChannelRepository;
import com.pelrotec.livetv.data.ProxyRule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 「勾哪个台走代理」选择弹窗。
 *
 * 1) 分类可收起/展开(点分类标题行)，收起时其下频道隐藏，频道多时更好选
 * 2) 分类头的勾位和「全选」可整类勾选/取消
 * 3) 电视上用 NextFocusLeft/Right/Up/Down 把焦点链固定在 分类头→频道→按钮 路径上
 */
final class ProxyPickDialog {

    /**
     * Receives the ticked keys only from Save; Cancel and touching outside dismiss without calling
     * it.
     */
    interface OnPicked { void onPicked(List<String> selectedKeys); }

    private ProxyPickDialog() {}

    /**
     * preSelected may be null. callback may also be null, in which case Save only closes the
     * dialog.
     */
    static void show(final Activity activity, List<String> preSelected,
                     final OnPicked callback) {
        // A null or finishing activity returns silently, so no dialog is built for a window that
        // is going away.
        if (activity == null || activity.isFinishing()) return;
        try {
            showInternal(activity, preSelected, callback);
        } catch (Throwable t) {
            Toast.makeText(activity, "打不开频道列表：" + t.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The raw universe is preferred. The home list is used only when that call throws, returns
     * null or returns an empty list. Both failures are swallowed, so the result is an empty list,
     * never null.
     */
    private static List<Channel> loadChannels(Activity activity) {
        List<Channel> all = null;
        try { all = new ChannelRepository(activity).rawUniverse(); } catch (Throwable ignored) {}
        if (all == null || all.isEmpty()) {
            try { all = new ChannelRepository(activity).buildHome(); } catch (Throwable ignored) {}
        }
        List<Channel> out = new ArrayList<>();
        // Used as an ordered set of keys already taken. The first channel with a key wins and
        // later ones with the same key are dropped, so load order is kept.
        Map<String, Boolean> seen = new LinkedHashMap<>();
        if (all != null) {
            for (Channel c : all) {
                if (c == null) continue;
                String k = ProxyRule.keyOf(c);
                // Channels with an empty key never get a row and so can never be saved; e.g. keys
                // [a, "", a, b] give rows for a and b only.
                if (k.isEmpty() || seen.containsKey(k)) continue;
                seen.put(k, Boolean.TRUE);
                out.add(c);
            }
        }
        return out;
    }

    private static void showInternal(final Activity activity, List<String> preSelected,
                                     final OnPicked callback) {
        View root = activity.getLayoutInflater().inflate(R.layout.dialog_proxy_pick, null);
        if (root == null) return;

        final LinearLayout list = root.findViewById(R.id.pick_list);
        final TextView tvCount = root.findViewById(R.id.pick_count);
        final TextView tvSummary = root.findViewById(R.id.pick_summary);
        final Button btnAll = root.findViewById(R.id.pick_select_all);
        final Button btnNone = root.findViewById(R.id.pick_clear_all);
        final Button btnFold = root.findViewById(R.id.pick_fold);
        final Button btnCancel = root.findViewById(R.id.pick_cancel);
        final Button btnSave = root.findViewById(R.id.pick_save);
        final TextView tvTip = root.findViewById(R.id.pick_tip);

        final List<Channel> channels = loadChannels(activity);
        final Map<String, Boolean> checked = new LinkedHashMap<>();
        // Every loaded key starts unticked. Only keys present in both preSelected and the list are
        // then flipped on, so preSelected [x, y] with only y loaded leaves one tick and x is lost
        // on Save.
        for (Channel c : channels) checked.put(ProxyRule.keyOf(c), Boolean.FALSE);
        if (preSelected != null) for (String k : preSelected) if (checked.containsKey(k)) checked.put(k, Boolean.TRUE);

        final List<ProxyRule.Group> groups = ProxyRule.groupBy(channels);

        // On non-TV devices rows and heads are not made focusable and the explicit left/right
        // links are not set.
        final boolean tv = UiMode.isTv(activity);
        final int gap = UiMode.dp(activity, 2);

        // 当前已勾选的 key（只含本列表里存在的频道）
        final List<String> picked = new ArrayList<>();
        // picked is derived from checked, so both stores start identical and picked has no
        // duplicate keys.
        for (Map.Entry<String, Boolean> e : checked.entrySet()) {
            if (Boolean.TRUE.equals(e.getValue())) picked.add(e.getKey());
        }

        final FocusNav nav = new FocusNav(tv);
        final List<CheckBox> boxes = new ArrayList<>();
        final List<TextView> names = new ArrayList<>();
        // 与 boxes / names 按下标对应的频道（按分组的行序，不是 channels 的原序）
        final List<Channel> rowChannels = new ArrayList<>();
        // 每个分类折叠刷新函数 + 收起状态
        final List<Runnable> folds = new ArrayList<>();
        // One runnable per group head repaints its glyph, colours, state text and chip. All of
        // them rerun after any selection change, because Select all or None can change every head.
        final List<Runnable> refresh = new ArrayList<>();
        final Map<String, Boolean> collapsed = new LinkedHashMap<>();
        // One-element holders let the fold runnables created inside the loop call runnables that
        // are only assigned after the loop. The null checks cover any call made before assignment.
        final Runnable[] rewireEdge = new Runnable[1];
        final Runnable[] refreshFold = new Runnable[1];

        list.removeAllViews();
        final List<View> groupHeads = new ArrayList<>();   // 每个分类头
        final List<View> groupBoxes = new ArrayList<>();   // 分类头左勾位
        final List<View> groupChips = new ArrayList<>();

        for (final ProxyRule.Group g : groups) {
            // Groups with no pre-ticked channel start collapsed, so on open only categories
            // holding selections are expanded.
            final boolean initCollapsed = (g.countChecked(picked) == 0); //默认收起无已选的
            collapsed.put(g.name, initCollapsed);

            // 1) 分类头
            View head = activity.getLayoutInflater().inflate(R.layout.item_pick_group, list, false);
            // Either the head or any of its child views may be missing, so every later use of them
            // is null-guarded.
            final TextView tvGN = head == null ? null : (TextView) head.findViewById(R.id.pick_group_name);
            final TextView tvGS = head == null ? null : (TextView) head.findViewById(R.id.pick_group_state);
            final TextView tvGB = head == null ? null : (TextView) head.findViewById(R.id.pick_group_box);
            final TextView tvGA = head == null ? null : (TextView) head.findViewById(R.id.pick_group_arrow);
            final TextView tvGC = head == null ? null : (TextView) head.findViewById(R.id.pick_group_chip);
            if (tvGN != null) tvGN.setText(g.displayName());

            final List<View> rowsOfGroup = new ArrayList<>();
            // 2) 分类头勾选状态刷新
            refresh.add(new Runnable() {
                @Override public void run() {
                    if (tvGS != null) {
                        tvGS.setText(ProxyRule.groupStateText(g, picked));
                    }
                    boolean all = g.allChecked(picked);
                    // There are three states: all ticked, partly ticked (neither all nor none), or
                    // none. For example, 2 of 5 ticked gives part = true and the half glyph.
                    boolean part = !all && !g.noneChecked(picked);
                    if (tvGB != null) {
                        tvGB.setText(all ? "●" : (part ? "◐" : "○"));
                        tvGB.setTextColor(all ? 0xFF5FD98A : (part ? 0xFFFFC64D : 0xFF8A97AD));
                    }
                    if (tvGN != null) tvGN.setTextColor(all ? 0xFF5FD98A : 0xFFFFFFFF);
                    if (tvGS != null) tvGS.setTextColor(all ? 0xFF5FD98A : (part ? 0xFFFFC64D : 0xFF8A97AD));
                    if (tvGC != null) tvGC.setText(ProxyRule.pickChipLabel(all));
                }
            });

            // 3) 折叠展开函数
            final Runnable applyCollapse = new Runnable() {
                @Override public void run() {
                    // A missing entry counts as expanded.
                    boolean now = Boolean.TRUE.equals(collapsed.get(g.name));
                    for (View rv : rowsOfGroup) rv.setVisibility(now ? View.GONE : View.VISIBLE);
                    if (tvGA != null) tvGA.setText(now ? "▸" : "▾");
                }
            };
            folds.add(applyCollapse);

            final Runnable toggleFold = new Runnable() {
                @Override
                public void run() {
                    // Flips only this group's flag, then hides or shows its rows. The focus chain
                    // is rebuilt so hidden rows stop being focus targets. The fold-all label is
                    // refreshed because one toggle can change whether any group is still expanded.
                    collapsed.put(g.name, !Boolean.TRUE.equals(collapsed.get(g.name)));
                    applyCollapse.run();
                    nav.rewire();
                    if (rewireEdge[0] != null) rewireEdge[0].run();
                    if (refreshFold[0] != null) refreshFold[0].run();
                }
            };

            // 4) 分类头点击：整头=折叠展开，子控件分别绑各自动作 防冲突
            if (head != null) {
                View.OnClickListener toggleAll = new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Applies the group's target state to picked, then rebuilds the whole
                        // checked map from picked through applyPicked, so both stores agree before
                        // the boxes are synced.
                        boolean on = g.toggleTarget(picked);
                        ProxyRule.setGroup(picked, g, on);
                        applyPicked(checked, picked);
                        syncBoxes(boxes, names, checked, rowChannels);
                        for (Runnable r : refresh) r.run();
                        refreshCount(tvCount, checked);
                        refreshSummary(tvSummary, groups, picked);
                    }
                };
                // The head takes focus only on TV; on touch devices it still receives clicks
                // through setClickableAlways.
                head.setFocusable(tv);
                head.setFocusableInTouchMode(tv);
                UiMode.setClickableAlways(head);
                head.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { toggleFold.run(); }
                });
                head.setOnLongClickListener(new View.OnLongClickListener() {
                    // A long press also folds the group, and it returns true so the long click is
                    // consumed.
                    @Override public boolean onLongClick(View v) { toggleFold.run(); return true; }
                });
                // The box and the chip both run the same whole-group toggle and are added to nav
                // as separate focus stops.
                if (tvGB != null) { UiMode.setClickableAlways(tvGB); tvGB.setOnClickListener(toggleAll); nav.add(tvGB); nav.keepFocusable(tvGB); groupBoxes.add(tvGB); }
                if (tvGC != null) { UiMode.setClickableAlways(tvGC); tvGC.setOnClickListener(toggleAll); nav.add(tvGC); nav.keepFocusable(tvGC); }
                nav.add(head);
                groupHeads.add(head);
                // tvGC is added even when null, so index i in groupChips lines up with groupHeads.
                groupChips.add(tvGC);
                LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Heads get twice the gap above them, which separates categories more than rows.
                hp.topMargin = gap * 2; hp.bottomMargin = gap;
                list.addView(head, hp);
            }

            // 5) 单个频道行
            for (final Channel ch : g.channels) {
                final String key = ProxyRule.keyOf(ch);
                View row = activity.getLayoutInflater().inflate(R.layout.item_pick_channel, list, false);
                // A row that fails to inflate is skipped before anything is added to boxes, names
                // or rowChannels, which keeps the three lists index-aligned.
                if (row == null) continue;
                final CheckBox cb = row.findViewById(R.id.pick_item_box);
                final TextView tvName = row.findViewById(R.id.pick_item_name);
                TextView tvGroup = row.findViewById(R.id.pick_item_group);
                if (tvName != null) tvName.setText(ch.name == null ? "" : ch.name);
                if (tvGroup != null) {
                    // Only the group with an empty name shows the "未分组" tag on its rows.
                    boolean unGrouped = g.name.isEmpty();
                    tvGroup.setText(unGrouped ? "未分组" : "");
                    tvGroup.setVisibility(unGrouped ? View.VISIBLE : View.GONE);
                }
                if (cb != null) cb.setChecked(Boolean.TRUE.equals(checked.get(key)));
                // cb is added even when null, so index i in boxes, names and rowChannels always
                // refers to the same row.
                boxes.add(cb);
                names.add(tvName);
                rowChannels.add(ch);
                row.setFocusable(tv);
                row.setFocusableInTouchMode(tv);
                nav.add(row);
                rowsOfGroup.add(row);
                UiMode.setClickableAlways(row);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // A row click flips only this key and updates checked and picked directly,
                        // with no rebuild from picked.
                        boolean nv = !Boolean.TRUE.equals(checked.get(key));
                        checked.put(key, nv);
                        setPickedKey(picked, key, nv);
                        if (cb != null) cb.setChecked(nv);
                        if (tvName != null) tvName.setTextColor(nv ? 0xFF5FD98A : 0xFFFFFFFF);
                        for (Runnable r : refresh) r.run();
                        refreshCount(tvCount, checked);
                        refreshSummary(tvSummary, groups, picked);
                    }
                });
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rp.bottomMargin = gap;
                list.addView(row, rp);
                // Sets the initial name colour for pre-ticked rows. syncBoxes uses the same colour
                // value later.
                if (tvName != null && Boolean.TRUE.equals(checked.get(key))) {
                    tvName.setTextColor(0xFF5FD98A);
                }
            }
            // Applies this group's initial fold state as soon as its rows exist.
            applyCollapse.run();
        }
        for (Runnable r : refresh) r.run();
        for (Runnable f : folds) f.run();

        // 6) 焦点链：分类头左右、顶部按钮、底部取消/保存
        rewireEdge[0] = new Runnable() { @Override public void run() {
            // Edge buttons are passed to nav and its chain is applied. On TV, explicit links then
            // override left and right inside the header rows and the button bars. Pointing a
            // view's next-focus id at itself makes that direction a dead end, which keeps focus
            // inside the row.
            nav.edge(btnAll, btnCancel);
            nav.apply();
            if (!tv) return;
            // 分类头一行：勾位 ↔ 标题 ↔ 「全选」
            for (int i = 0; i < groupBoxes.size() && i < groupHeads.size(); i++) {
                View left = groupBoxes.get(i);
                View right = groupHeads.get(i);
                if (left == null || right == null) continue;
                left.setNextFocusRightId(right.getId());
                left.setNextFocusLeftId(left.getId());
                right.setNextFocusLeftId(left.getId());
                View chip = i < groupChips.size() ? groupChips.get(i) : null;
                // Without a chip, pressing right on the title stays on the title.
                right.setNextFocusRightId(chip == null ? right.getId() : chip.getId());
                if (chip != null) { chip.setNextFocusLeftId(right.getId()); chip.setNextFocusRightId(chip.getId()); }
            }
            // 顶部三个按钮
            if (btnAll != null && btnNone != null && btnFold != null) {
                btnAll.setNextFocusRightId(btnNone.getId());
                btnAll.setNextFocusLeftId(btnAll.getId());
                btnNone.setNextFocusLeftId(btnAll.getId());
                btnNone.setNextFocusRightId(btnFold.getId());
                btnFold.setNextFocusLeftId(btnNone.getId());
                btnFold.setNextFocusRightId(btnFold.getId());
                btnAll.setNextFocusUpId(btnAll.getId());
                btnNone.setNextFocusUpId(btnAll.getId());
                btnFold.setNextFocusUpId(btnAll.getId());
                // Down from any top button goes to nav's first item. That item can change with
                // folding, which is why this runnable reruns after every fold.
                View f = nav.first();
                if (f != null) {
                    btnAll.setNextFocusDownId(f.getId());
                    btnNone.setNextFocusDownId(f.getId());
                    btnFold.setNextFocusDownId(f.getId());
                }
            }
            // 底部取消/保存左右互通
            if (btnCancel != null && btnSave != null) {
                btnCancel.setNextFocusRightId(btnSave.getId());
                btnCancel.setNextFocusLeftId(btnCancel.getId());
                btnSave.setNextFocusLeftId(btnCancel.getId());
                btnSave.setNextFocusRightId(btnSave.getId());
                // 保存键向上跳到最后一个可聚焦项
                View last = nav.last();
                if (last != null) btnSave.setNextFocusUpId(last.getId());
            }
        }};
        // Runs only after every head and row has been registered with nav.
        rewireEdge[0].run();

        // 7) 全部收起/展开按钮
        refreshFold[0] = new Runnable() { @Override public void run() {
            if (btnFold == null) return;
            // The label offers to collapse while any group is still expanded.
            btnFold.setText(anyExpanded(collapsed) ? "全部收起" : "全部展开");
        }};
        refreshFold[0].run();
        if (btnFold != null) {
            UiMode.setClickableAlways(btnFold);
            btnFold.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    boolean expanded = anyExpanded(collapsed);
                    // If any group is expanded, every flag is set to true (collapse all); only
                    // when all are collapsed are they set to false. For example, with 3 groups and
                    // one open, all three collapse.
                    for (Map.Entry<String, Boolean> e : collapsed.entrySet()) e.setValue(expanded);
                    for (Runnable f : folds) f.run();
                    nav.rewire();
                    if (rewireEdge[0] != null) rewireEdge[0].run();
                    refreshFold[0].run();
                    Toast.makeText(activity, expanded ? "已收起全部分类" : "已展开全部分类",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        // 8) 计数初始化
        refreshCount(tvCount, checked);
        refreshSummary(tvSummary, groups, picked);
        if (tvTip != null) {
            tvTip.setText("点分类右边的「全选」= 整类一次性勾上（再点一下取消）；点分类标题 = 展开/收起频道；点单个频道 = 只选那一个。");
        }

        if (btnAll != null) {
            btnAll.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Ticks every loaded key, then picked is refilled with all keys so both stores
                    // match.
                    for (String key : new ArrayList<>(checked.keySet())) checked.put(key, Boolean.TRUE);
                    picked.clear();
                    picked.addAll(checked.keySet());
                    syncBoxes(boxes, names, checked, rowChannels);
                    for (Runnable r : refresh) r.run();
                    refreshCount(tvCount, checked);
                    refreshSummary(tvSummary, groups, picked);
                }
            });
        }

        if (btnNone != null) {
            btnNone.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Clears both stores before repainting every row and head.
                    for (String key : new ArrayList<>(checked.keySet())) checked.put(key, Boolean.FALSE);
                    picked.clear();
                    syncBoxes(boxes, names, checked, rowChannels);
                    for (Runnable r : refresh) r.run();
                    refreshCount(tvCount, checked);
                    refreshSummary(tvSummary, groups, picked);
                }
            });
        }

        final AlertDialog dlg = new AlertDialog.Builder(activity).setView(root).create();
        // Touching outside dismisses the dialog like Cancel, without calling the callback.
        dlg.setCanceledOnTouchOutside(true);
        if (btnCancel != null) btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dlg.dismiss(); }
        });
        if (btnSave != null) btnSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                List<String> out = new ArrayList<>();
                // The output follows channel load order, not tick order. For example, with order
                // a, b, c and ticks made on c then a, the result is [a, c]. The contains check
                // stops a repeated key from being added twice.
                for (Channel ch : channels) {
                    String key = ProxyRule.keyOf(ch);
                    if (Boolean.TRUE.equals(checked.get(key)) && !out.contains(key)) out.add(key);
                }
                // The dialog is dismissed before the callback runs.
                dlg.dismiss();
                if (callback != null) callback.onPicked(out);
            }
        });

        // 9) lp 和焦点初始化
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                Window w = dlg.getWindow();
                if (w != null) {
                    w.setBackgroundDrawableResource(android.R.color.transparent);
                    w.setGravity(Gravity.CENTER);
                    WindowManager.LayoutParams lp = w.getAttributes();
                    // The dialog takes 90% of the screen width and 86% of its height, truncated;
                    // 1920×1080 gives 1728×928.
                    lp.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90f);
                    lp.height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.86f);
                    w.setAttributes(lp);
                }
                if (tv) {
                    // On TV, initial focus goes to nav's first item, or to the list's first child
                    // when nav has none.
                    View f = nav.first();
                    if (f == null && list.getChildCount() > 0) f = list.getChildAt(0);
                    if (f != null) f.requestFocus();
                }
            }
        });
        dlg.show();
    }

    /**
     * Returns true when any flag is not TRUE, so a missing or false entry counts as expanded. An
     * empty map gives false, and the button then reads "全部展开".
     */
    private static boolean anyExpanded(Map<String, Boolean> collapsed) {
        for (Map.Entry<String, Boolean> e : collapsed.entrySet()) {
            if (!Boolean.TRUE.equals(e.getValue())) return true;
        }
        return false;
    }

    /**
     * Rebuilds every checked value from membership in the given list. Keys that are in the list
     * but not in checked are not added.
     */
    private static void applyPicked(Map<String, Boolean> checked, List<String> preSelected) {
        for (String key : new ArrayList<>(checked.keySet())) {
            checked.put(key, Boolean.valueOf(preSelected.contains(key)));
        }
    }

    /**
     * channels here is the row-order list, so index i matches boxes and names. The loop stops at
     * the shortest of the three.
     */
    private static void syncBoxes(List<CheckBox> boxes, List<TextView> names,
                                  Map<String, Boolean> checked, List<Channel> channels) {
        for (int i = 0; i < channels.size() && i < boxes.size() && i < names.size(); i++) {
            String key = ProxyRule.keyOf(channels.get(i));
            boolean on = Boolean.TRUE.equals(checked.get(key));
            CheckBox cb = boxes.get(i);
            if (cb != null) cb.setChecked(on);
            TextView tv = names.get(i);
            if (tv != null) tv.setTextColor(on ? 0xFF5FD98A : 0xFFFFFFFF);
        }
    }

    /**
     * Adds the key once when on and removes one occurrence when off. A null key is ignored.
     */
    private static void setPickedKey(List<String> preSelected, String key, boolean on) {
        if (key == null) return;
        if (on) { if (!preSelected.contains(key)) preSelected.add(key); }
        else preSelected.remove(key);
    }

    private static void refreshSummary(TextView tvSummary, List<ProxyRule.Group> groups,
                                       List<String> preSelected) {
        if (tvSummary == null) return;
        // The summary text depends only on the group list and the picked keys, so it must be
        // called after picked is updated.
        tvSummary.setText(ProxyRule.groupsSummary(groups, preSelected));
    }

    private static void refreshCount(TextView tvCount, Map<String, Boolean> checked) {
        if (tvCount == null) return;
        int n = 0;
        // Counts only TRUE values; for example, 3 ticks give "已选 3 个频道走代理节点…", and 0 switches to
        // the all-direct message in a different colour.
        for (Boolean b : checked.values()) if (Boolean.TRUE.equals(b)) n++;
        if (n == 0) {
            tvCount.setText("已选 0 个 —— 没有勾选时全部频道保持直连");
            tvCount.setTextColor(0xFFFFC64D);
        } else {
            tvCount.setText("已选 " + n + " 个频道走代理节点，其余保持直连");
            tvCount.setTextColor(0xFF5FD98A);
        }
    }
}

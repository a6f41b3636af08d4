/*
 * Shows a modal picker over the channel list where the user marks whole categories or single
 * channels, and hands the chosen key list back on save. show guards the activity and turns any
 * failure into a toast. showPickDialog loads deduplicated channels, groups them by trimmed sub,
 * and inflates one header plus a set of channel rows per group into a single list container. Every
 * click handler edits one shared pickedKeys list, then applyPicked rebuilds the per-channel
 * checked map, syncBoxes repaints the rows, the group refreshers redraw the headers, and
 * refreshCount/refreshSummary redraw the totals. Any fold change alters which rows are visible, so
 * the FocusNav chain and the remote-key edges are rebuilt after it. Save passes a copy of
 * pickedKeys to the callback, while Cancel or a touch outside the dialog drops it.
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
import android.widget.TextView;
import android.widget.Toast;

import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.Channel;
import com.pelrotec.livetv.data.ChannelFilter;
import com.pelrotec.livetv.data.ChannelRepository;
import com.pelrotec.livetv.data.ProxyRule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 频道筛选的可视化勾选弹窗。
 *
 * 含义听当前模式：白名单=显示 / 黑名单=隐藏 / 口令=要密码。
 * 按 channel.sub 分组，可"整类"或"单个频道"勾选：
 *   - 点分类右边的勾选点 = 整类勾上，再点一下取消；
 *   - 点分类标题 = 展开/收起该分类的频道；
 *   - 点单个频道 = 只选那一个；
 *   - 点"全选"= 所有分类一次性标记为整类；点"取消全选"= 全部清空。
 */
final class FilterPickDialog {

    /** 用户点“保存”后回调，返回已选的键。 */
    interface OnPicked {
        /**
         * Receives a new ArrayList copied from the working list, so the receiver can keep or
         * change it freely. Keys keep their insertion order, with category keys and single-channel
         * keys mixed together.
         */
        void onPicked(List<String> selectedKeys);
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private FilterPickDialog() {
    }

    /**
     * Returns silently when there is no activity or it is finishing, because no dialog could be
     * attached then. Anything thrown while building the dialog, Errors included, becomes a short
     * toast with its message instead of reaching the caller, and onPicked is then never called.
     */
    static void show(Activity act, List<String> initialKeys, OnPicked onPicked) {
        if (act == null || act.isFinishing()) {
            return;
        }
        try {
            showPickDialog(act, initialKeys, onPicked);
        } catch (Throwable t) {
            Toast.makeText(act, "打不开频道列表：" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries rawUniverse first. It falls back to buildHome when that throws or yields null or an
     * empty list, and returns an empty list when both fail. The result skips null channels and
     * empty keys and keeps only the first channel per key. For example, [A(k1), B(k1), C("")]
     * becomes [A].
     */
    private static List<Channel> loadChannels(Activity act) {
        List<Channel> src = null;
        try {
            src = new ChannelRepository(act).rawUniverse();
        } catch (Throwable ignored) {
            // 读不到就退化为聚合后的 home（至少有频道可选）
        }
        if (src == null || src.isEmpty()) {
            try {
                ChannelRepository r = new ChannelRepository(act);
                src = r.buildHome();
            } catch (Throwable ignored) {
            }
        }
        List<Channel> out = new ArrayList<>();
        // Used only as an ordered set of keys already taken.
        java.util.Map<String, Boolean> seen = new java.util.LinkedHashMap<>();
        if (src == null) {
            return out;
        }
        for (Channel channel : src) {
            if (channel == null) {
                continue;
            }
            String key = ChannelFilter.keyOf(channel);
            // Dropping duplicate keys here is what lets later code treat a channel key and a list
            // position as matching one to one.
            if (key.isEmpty() || seen.containsKey(key)) {
                continue;
            }
            seen.put(key, Boolean.TRUE);
            out.add(channel);
        }
        return out;
    }

    /**
     * Groups keep the order in which their first channel appears. A null or blank sub goes into
     * the "" group, and trimming merges " News" with "News". Every channel's sub is trimmed the
     * same way in applyPicked, so category keys line up with these group names.
     */
    private static List<Map.Entry<String, List<Channel>>> groupBy(List<Channel> channels) {
        LinkedHashMap<String, List<Channel>> map = new LinkedHashMap<>();
        for (Channel ch : channels) {
            if (ch == null) {
                continue;
            }
            String group = ch.sub == null ? "" : ch.sub.trim();
            List<Channel> list = map.get(group);
            if (list == null) {
                list = new ArrayList<>();
                map.put(group, list);
            }
            list.add(ch);
        }
        return new ArrayList<>(map.entrySet());
    }

    /**
     * Returns without showing anything if the layout fails to inflate. Every found view is
     * null-checked before use except listBox, which is used unconditionally. The order of setup
     * matters: all rows must exist before the first applyPicked/syncBoxes pass and before the
     * edges are wired.
     */
    private static void showPickDialog(Activity act, List<String> initialKeys, OnPicked onPicked) {
        View root = act.getLayoutInflater().inflate(R.layout.dialog_filter_pick, null);
        if (root == null) {
            return;
        }
        final LinearLayout listBox = root.findViewById(R.id.fpick_list);
        final TextView countText = root.findViewById(R.id.fpick_count);
        final TextView summaryText = root.findViewById(R.id.fpick_summary);
        final Button btnAll = root.findViewById(R.id.fpick_select_all);
        final Button btnNone = root.findViewById(R.id.fpick_clear_all);
        final Button btnFold = root.findViewById(R.id.fpick_fold);
        final Button btnCancel = root.findViewById(R.id.fpick_cancel);
        final Button btnSave = root.findViewById(R.id.fpick_save);
        final TextView tipText = root.findViewById(R.id.fpick_tip);

        // The order of this list fixes the index that checkBoxes and nameViews follow.
        final List<Channel> channels = loadChannels(act);
        final List<Map.Entry<String, List<Channel>>> groups = groupBy(channels);
        // 已选键集合（整类键由 ChannelFilter.catKeyOf 生成，单频道键由 ChannelFilter.keyOf 生成）
        final List<String> pickedKeys = new ArrayList<>();
        // pickedKeys is the working copy. The shown code never writes to the caller's list, so
        // Cancel just lets the copy go.
        if (initialKeys != null) {
            pickedKeys.addAll(initialKeys);
        }
        // 与 channels 按下标一一对应的 CheckBox、名字 TextView
        final List<CheckBox> checkBoxes = new ArrayList<>();
        final List<TextView> nameViews = new ArrayList<>();
        // Filling with nulls lets rows be placed later by index with set(). Slots whose row fails
        // to inflate stay null, and syncBoxes skips them.
        for (Channel channel : channels) {
            checkBoxes.add(null);
            nameViews.add(null);
        }
        // 本次实际展示出来的频道勾选状态。
        final java.util.Map<String, Boolean> checked = new java.util.LinkedHashMap<>();
        // One entry per listed channel. At this point only exact channel keys from initialKeys
        // mark an entry true. Category selections are folded in later by applyPicked.
        for (Channel channel : channels) {
            checked.put(ChannelFilter.keyOf(channel), Boolean.FALSE);
        }
        // Initial keys that match no listed channel, such as category keys or channels no longer
        // offered, are ignored here but stay in pickedKeys, so Save returns them unchanged.
        if (initialKeys != null) {
            for (String key : initialKeys) {
                if (checked.containsKey(key)) {
                    checked.put(key, Boolean.TRUE);
                }
            }
        }

        // 分组折叠状态（默认全部折叠）。
        // 如果传入的已选里有这一类的"某个频道"或"整类"，就默认展开那一组。
        final java.util.Map<String, Boolean> collapsed = new java.util.LinkedHashMap<>();
        // A group starts expanded if any of its channel keys, or its category key, is already
        // picked. For example, with one "News" channel picked, "News" opens and every other group
        // stays folded. The "" group has no category key, so only its channel keys can open it.
        for (java.util.Map.Entry<String, List<Channel>> g : groups) {
            boolean startExpanded = false;
            List<String> gkeys = keysOf(g.getValue());
            if (anyKeyIn(gkeys, pickedKeys)) {
                startExpanded = true;
            } else if (!g.getKey().isEmpty() &&
                    pickedKeys.contains(ChannelFilter.catKeyOf(g.getKey()))) {
                startExpanded = true;
            }
            collapsed.put(g.getKey(), !startExpanded);
        }

        // The tv flag decides row focusability and whether explicit remote-key neighbours are set.
        // gap is 2dp turned into pixels and used for row margins.
        final boolean tv = UiMode.isTv(act);
        final int gap = UiMode.dp(act, 2.0F);
        final List<Runnable> groupRefreshers = new ArrayList<>();
        final List<Runnable> collapseRunners = new ArrayList<>();
        // TV 遥控器焦点链
        final FocusNav nav = new FocusNav(tv);
        // 每个分组的勾选点、标题行、右侧全选钮，供左右键连线用
        final List<View> groupBoxes = new ArrayList<>();
        final List<View> groupHeads = new ArrayList<>();
        final List<View> groupChips = new ArrayList<>();
        // 连线 / 折叠按钮文案刷新的 runnable 句柄，建完列表后才赋值
        final Runnable[] wireEdgesRef = new Runnable[1];
        final Runnable[] refreshFoldRef = new Runnable[1];

        listBox.removeAllViews();
        for (final java.util.Map.Entry<String, List<Channel>> group : groups) {
            final String groupName = group.getKey();
            final boolean isBlank = groupName.isEmpty();
            // The unnamed group has no category key. Its "whole" state is worked out from all of
            // its channel keys instead.
            final String catKey = isBlank ? "" : ChannelFilter.catKeyOf(groupName);
            // Holds the same distinct keys keysOf would return, captured once for this group's
            // handlers.
            final List<String> keysInGroup = new ArrayList<>();
            for (Channel ch : group.getValue()) {
                String key = ChannelFilter.keyOf(ch);
                if (!key.isEmpty() && !keysInGroup.contains(key)) {
                    keysInGroup.add(key);
                }
            }
            final List<View> itemRows = new ArrayList<>();

            // 分组标题行
            View header = act.getLayoutInflater().inflate(R.layout.item_pick_group, listBox, false);
            // If the header fails to inflate, every header view reference is null and the group is
            // shown without a header row.
            final TextView groupState = header == null ? null : header.findViewById(R.id.pick_group_state);
            final TextView groupBox = header == null ? null : header.findViewById(R.id.pick_group_box);
            final TextView groupChip = header == null ? null : header.findViewById(R.id.pick_group_chip);
            final TextView groupArrow = header == null ? null : header.findViewById(R.id.pick_group_arrow);
            final TextView gName = header == null ? null : header.findViewById(R.id.pick_group_name);
            if (gName != null) {
                gName.setText(isBlank ? "未分组" : groupName);
            }
            // 刷新这个分类“整类”的勾选状态，同时归纳 partial（部分钩上）
            final Runnable refreshGroup = new Runnable() {
                @Override
                public void run() {
                    // Draws three states. Whole gives green ●, partial gives amber ◐ with "已选
                    // n/total", and none gives grey ○. For example, 2 of 5 channels picked singly
                    // gives "已选 2/5". total counts channels and n counts distinct keys; these
                    // agree because loadChannels removed duplicate keys.
                    boolean groupWholeChecked = isBlank
                            ? allKeysIn(keysInGroup, pickedKeys)
                            : pickedKeys.contains(catKey);
                    boolean partial = !groupWholeChecked && anyKeyIn(keysInGroup, pickedKeys);
                    int total = group.getValue().size();
                    if (groupState != null) {
                        if (groupWholeChecked) {
                            groupState.setText(isBlank
                                    ? "已全选 " + total + " 个"
                                    : "整类 · " + total + " 个频道");
                        } else if (partial) {
                            int n = countIn(keysInGroup, pickedKeys);
                            groupState.setText("已选 " + n + "/" + total);
                        } else {
                            groupState.setText(total + " 个");
                        }
                    }
                    if (groupBox != null) {
                        groupBox.setText(groupWholeChecked ? "●" : partial ? "◐" : "○");
                        groupBox.setTextColor(groupWholeChecked ? 0xFF5FD98A
                                : partial ? 0xFFFFC64D : 0xFF8A97AD);
                    }
                    if (gName != null) {
                        gName.setTextColor(groupWholeChecked ? 0xFF5FD98A : 0xFFFFFFFF);
                    }
                    if (groupState != null) {
                        groupState.setTextColor(groupWholeChecked ? 0xFF5FD98A
                                : partial ? 0xFFFFC64D : 0xFF8A97AD);
                    }
                    if (groupChip != null) {
                        groupChip.setText(ProxyRule.pickChipLabel(groupWholeChecked));
                    }
                }
            };
            groupRefreshers.add(refreshGroup);
            // Shows or hides only this group's channel rows. A missing or false map entry counts
            // as expanded.
            final Runnable applyCollapse = new Runnable() {
                @Override
                public void run() {
                    boolean c = Boolean.TRUE.equals(collapsed.get(groupName));
                    for (View item : itemRows) {
                        item.setVisibility(c ? View.GONE : View.VISIBLE);
                    }
                    if (groupArrow != null) {
                        groupArrow.setText(c ? "▸" : "▾");
                    }
                }
            };
            collapseRunners.add(applyCollapse);

            if (header != null) {
                // The order is required. First update the map, then change visibility, then rewire
                // the focus chain so hidden rows drop out of it, then reset the edges, and finally
                // relabel the fold-all button.
                final Runnable toggleFold = new Runnable() {
                    @Override
                    public void run() {
                        boolean cur = Boolean.TRUE.equals(collapsed.get(groupName));
                        collapsed.put(groupName, !cur);
                        applyCollapse.run();
                        // 折叠态变了 → 可见条目变了，重建焦点链
                        nav.rewire();
                        if (wireEdgesRef[0] != null) {
                            wireEdgesRef[0].run();
                        }
                        if (refreshFoldRef[0] != null) {
                            refreshFoldRef[0].run();
                        }
                    }
                };
                // 勾选点 / 右侧全选钮：整类勾选开关
                final View.OnClickListener groupBtnListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean whole = isBlank
                                ? allKeysIn(keysInGroup, pickedKeys)
                                : pickedKeys.contains(catKey);
                        if (whole) {
                            if (isBlank) {
                                pickedKeys.removeAll(keysInGroup);
                            } else {
                                pickedKeys.remove(catKey);
                            }
                        } else {
                            if (isBlank) {
                                addAllKeys(pickedKeys, keysInGroup);
                            } else {
                                if (!pickedKeys.contains(catKey)) {
                                    pickedKeys.add(catKey);
                                }
                                pickedKeys.removeAll(keysInGroup);
                            }
                        }
                        applyPicked(channels, pickedKeys, checked);
                        syncBoxes(checkBoxes, nameViews, channels, checked);
                        for (Runnable r : groupRefreshers) {
                            r.run();
                        }
                        refreshCount(countText, groups, pickedKeys);
                        refreshSummary(summaryText, groups, pickedKeys);
                    }
                };
                // Headers take focus only on TV, so touch taps act at once without first moving
                // focus.
                header.setFocusable(tv);
                header.setFocusableInTouchMode(tv);
                UiMode.setClickableAlways(header);
                header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFold.run();
                    }
                });
                // A long press also toggles the fold, and returning true consumes the event so no
                // click follows.
                header.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        toggleFold.run();
                        return true;
                    }
                });
                if (groupBox != null) {
                    UiMode.setClickableAlways(groupBox);
                    groupBox.setOnClickListener(groupBtnListener);
                    // Within each group, views join the focus chain in this order: box, chip,
                    // header, then that group's channel rows.
                    nav.add(groupBox);
                    nav.keepFocusable(groupBox);
                    groupBoxes.add(groupBox);
                }
                if (groupChip != null) {
                    UiMode.setClickableAlways(groupChip);
                    groupChip.setOnClickListener(groupBtnListener);
                    nav.add(groupChip);
                    nav.keepFocusable(groupChip);
                }
                nav.add(header);
                groupHeads.add(header);
                // A null chip is still stored, which keeps groupChips in step with groupHeads by
                // index for the edge wiring.
                groupChips.add(groupChip);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The header gets twice gap above it
                // and gap below.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.topMargin = gap * 2;
                lp.bottomMargin = gap;
                listBox.addView(header, lp);
            }

            // A row is built for every channel, including folded ones. Folding only hides rows.
            for (Channel channel : group.getValue()) {
                final String key = ChannelFilter.keyOf(channel);
                View item = act.getLayoutInflater().inflate(R.layout.item_pick_channel, listBox, false);
                // A row that fails to inflate is skipped, and its checkBoxes and nameViews slots
                // stay null.
                if (item == null) {
                    continue;
                }
                final CheckBox cb = item.findViewById(R.id.pick_item_box);
                final TextView nm = item.findViewById(R.id.pick_item_name);
                final TextView gTag = item.findViewById(R.id.pick_item_group);
                if (nm != null) {
                    nm.setText(channel.name == null ? "" : channel.name);
                }
                if (gTag != null) {
                    gTag.setVisibility(View.GONE); // 分组用标题行表示，单频道行不重复
                }
                if (cb != null) {
                    // Only an exact channel key ticks the box here. Rows under a whole-category
                    // pick are ticked by the applyPicked/syncBoxes pass after the loop.
                    cb.setChecked(pickedKeys.contains(key));
                }
                // 按 channels 的顺序对齐 checkBoxes / nameViews（syncBoxes 按下标对应）
                for (int idx = 0; idx < channels.size(); idx++) {
                    if (channels.get(idx) == channel) {
                        checkBoxes.set(idx, cb);
                        nameViews.set(idx, nm);
                        break;
                    }
                }
                item.setFocusable(tv);
                item.setFocusableInTouchMode(tv);
                nav.add(item);
                itemRows.add(item);
                UiMode.setClickableAlways(item);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The target state is the opposite of whether this exact key is currently
                        // picked.
                        boolean want = !pickedKeys.contains(key);
                        // 整类已钩上时不让单独改，要先取消该分类
                        if (!isBlank && pickedKeys.contains(catKey)) {
                            Toast.makeText(act, "「" + groupName + "」已整类勾选；"
                                    + "先点右边的「取消全选」再单独勾选", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (want) {
                            if (!pickedKeys.contains(key)) {
                                pickedKeys.add(key);
                            }
                        } else {
                            pickedKeys.remove(key);
                        }
                        // Repaints only this row directly rather than through
                        // applyPicked/syncBoxes. That is enough here because the group cannot be
                        // whole-category at this point.
                        if (cb != null) {
                            cb.setChecked(want);
                        }
                        if (nm != null) {
                            nm.setTextColor(want ? 0xFF5FD98A : 0xFFFFFFFF);
                        }
                        for (Runnable r : groupRefreshers) {
                            r.run();
                        }
                        refreshCount(countText, groups, pickedKeys);
                        refreshSummary(summaryText, groups, pickedKeys);
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.bottomMargin = gap;
                listBox.addView(item, lp);
                // Gives initially picked rows the green name colour at once. The later syncBoxes
                // pass also applies it.
                if (nm != null && pickedKeys.contains(key)) {
                    nm.setTextColor(0xFF5FD98A);
                }
            }
            // 按初始折叠态收口
            applyCollapse.run();
        }

        // 初始化各分组与各频道行的勾选状态显示（整类勾选的分组，其频道行也显示为已勾）
        applyPicked(channels, pickedKeys, checked);
        syncBoxes(checkBoxes, nameViews, channels, checked);
        for (Runnable r : groupRefreshers) {
            r.run();
        }

        // 遥控器方向键连线：分组行内 勾选点 → 分组标题 → 右侧全选钮；
        // 顶部三键、底部两键各自成排，两端停在自身。
        wireEdgesRef[0] = new Runnable() {
            @Override
            public void run() {
                nav.edge(btnAll, btnCancel);
                nav.apply();
                if (!tv) {
                    return;
                }
                for (int i = 0; i < groupBoxes.size() && i < groupHeads.size(); i++) {
                    View gb = groupBoxes.get(i);
                    View hv = groupHeads.get(i);
                    if (gb == null || hv == null) {
                        continue;
                    }
                    gb.setNextFocusRightId(hv.getId());
                    gb.setNextFocusLeftId(gb.getId());
                    hv.setNextFocusLeftId(gb.getId());
                    View chip = groupChips.size() > i ? groupChips.get(i) : null;
                    hv.setNextFocusRightId(chip == null ? hv.getId() : chip.getId());
                    if (chip != null) {
                        chip.setNextFocusLeftId(hv.getId());
                        chip.setNextFocusRightId(chip.getId());
                    }
                }
                // 全选 · 取消全选 · 全部折叠/展开：向上停在本排，向下进入列表第一项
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
                    // Read again on every run, so after a fold change Down from the top buttons
                    // goes to whatever nav reports as first at that moment.
                    View first = nav.first();
                    if (first != null) {
                        btnAll.setNextFocusDownId(first.getId());
                        btnNone.setNextFocusDownId(first.getId());
                        btnFold.setNextFocusDownId(first.getId());
                    }
                }
                // 底栏 取消 · 保存：保存向上回到列表最后一项
                if (btnCancel != null && btnSave != null) {
                    btnCancel.setNextFocusRightId(btnSave.getId());
                    btnCancel.setNextFocusLeftId(btnCancel.getId());
                    btnSave.setNextFocusLeftId(btnCancel.getId());
                    btnSave.setNextFocusRightId(btnSave.getId());
                    // Up from Save goes to nav.last(), also read again on each run. Cancel keeps
                    // the default upward search.
                    View last = nav.last();
                    if (last != null) {
                        btnSave.setNextFocusUpId(last.getId());
                    }
                }
            }
        };
        // Runs once now, and again from toggleFold and the fold-all button after each fold change.
        wireEdgesRef[0].run();

        // “折叠/展开全部”按钮：有已展开的 → 显示“全部收起”；全折叠 → 显示“全部展开”。
        refreshFoldRef[0] = new Runnable() {
            @Override
            public void run() {
                if (btnFold == null) {
                    return;
                }
                // The label names the action a press will perform, not the current state.
                btnFold.setText(anyExpanded(collapsed) ? "全部收起" : "全部展开");
            }
        };
        refreshFoldRef[0].run();
        if (btnFold != null) {
            UiMode.setClickableAlways(btnFold);
            btnFold.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 存在已展开 → 全折叠；否则全展开
                    boolean collapseAll = anyExpanded(collapsed);
                    for (java.util.Map.Entry<String, Boolean> e : collapsed.entrySet()) {
                        // setValue on the LinkedHashMap's entries writes straight into collapsed.
                        e.setValue(collapseAll);
                    }
                    for (Runnable r : collapseRunners) {
                        r.run();
                    }
                    // 可见条目变了 → 重建焦点链
                    nav.rewire();
                    if (wireEdgesRef[0] != null) {
                        wireEdgesRef[0].run();
                    }
                    // 按钮文案跟状态反转
                    if (refreshFoldRef[0] != null) {
                        refreshFoldRef[0].run();
                    }
                    Toast.makeText(act, collapseAll ? "已收起全部分类" : "已展开全部分类",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        refreshCount(countText, groups, pickedKeys);
        refreshSummary(summaryText, groups, pickedKeys);
        if (tipText != null) {
            // Hint text for the header box/chip, title tap and single-row tap.
            tipText.setText("点分类右边的「全选」= 整类一次性勾上（远程新增频道自动跟随，再点一下取消）；"
                    + "点分类标题 = 展开/收起频道；点单个频道 = 只选那一个。");
        }

        // 「全选」：所有分类整类勾上，未分组的频道逐个勾上
        if (btnAll != null) {
            btnAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Named groups get their category key and lose their single-channel keys. The
                    // unnamed group gets each channel key. Keys that belong to no listed group are
                    // left as they are.
                    for (java.util.Map.Entry<String, List<Channel>> g : groups) {
                        String gn = g.getKey();
                        if (gn.isEmpty()) {
                            // 没分组的散频道：把这一类全部频道键补进已选即可
                            addAllKeys(pickedKeys, keysOf(g.getValue()));
                        } else {
                            String k = ChannelFilter.catKeyOf(gn);
                            if (!pickedKeys.contains(k)) {
                                pickedKeys.add(k);
                            }
                            // 整类钩了，同类下的单频道就没必要单独存
                            pickedKeys.removeAll(keysOf(g.getValue()));
                        }
                    }
                    applyPicked(channels, pickedKeys, checked);
                    syncBoxes(checkBoxes, nameViews, channels, checked);
                    for (Runnable r : groupRefreshers) {
                        r.run();
                    }
                    refreshCount(countText, groups, pickedKeys);
                    refreshSummary(summaryText, groups, pickedKeys);
                }
            });
        }
        // 「取消全选」=清空列表里所有勾选
        if (btnNone != null) {
            btnNone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes only keys belonging to listed groups. Leftover keys from initialKeys
                    // that match nothing shown survive and are returned on Save.
                    for (java.util.Map.Entry<String, List<Channel>> g : groups) {
                        if (!g.getKey().isEmpty()) {
                            pickedKeys.remove(ChannelFilter.catKeyOf(g.getKey()));
                        }
                        pickedKeys.removeAll(keysOf(g.getValue()));
                    }
                    applyPicked(channels, pickedKeys, checked);
                    syncBoxes(checkBoxes, nameViews, channels, checked);
                    for (Runnable r : groupRefreshers) {
                        r.run();
                    }
                    refreshCount(countText, groups, pickedKeys);
                    refreshSummary(summaryText, groups, pickedKeys);
                }
            });
        }

        final AlertDialog dlg = new AlertDialog.Builder(act).setView(root).create();
        // Touching outside dismisses the dialog just like Cancel, with no callback.
        dlg.setCanceledOnTouchOutside(true);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
        }
        if (btnSave != null) {
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first, then hands over a copy, so later changes to pickedKeys
                    // cannot reach the receiver.
                    dlg.dismiss();
                    if (onPicked != null) {
                        onPicked.onPicked(new ArrayList<>(pickedKeys));
                    }
                }
            });
        }
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Makes the window background transparent so the layout's own background shows,
                // and sizes the window to 90% of the screen width and 86% of its height. For
                // example, on 1920×1080 that gives 1728×928, since the cast truncates 928.8.
                Window win = dlg.getWindow();
                if (win != null) {
                    win.setBackgroundDrawableResource(android.R.color.transparent);
                    win.setGravity(Gravity.CENTER);
                    WindowManager.LayoutParams lp = win.getAttributes();
                    lp.width = (int) (act.getResources().getDisplayMetrics().widthPixels * 0.90f);
                    lp.height = (int) (act.getResources().getDisplayMetrics().heightPixels * 0.86f);
                    win.setAttributes(lp);
                }
                if (tv) {
                    // TV：把焦点落到列表第一项，遥控器马上能操作列表
                    View first = nav.first();
                    // Falls back to the list's first child when the focus chain reports nothing.
                    if (first == null && listBox.getChildCount() > 0) {
                        first = listBox.getChildAt(0);
                    }
                    if (first != null) {
                        first.requestFocus();
                    }
                }
            }
        });
        dlg.show();
    }

    /**
     * A null or false value counts as expanded. An empty map returns false, so with no groups the
     * button reads "全部展开".
     */
    private static boolean anyExpanded(java.util.Map<String, Boolean> collapsed) {
        for (java.util.Map.Entry<String, Boolean> e : collapsed.entrySet()) {
            if (!Boolean.TRUE.equals(e.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Distinct non-empty channel keys, kept in list order. The linear contains check makes this
     * quadratic in group size.
     */
    private static List<String> keysOf(List<Channel> chs) {
        List<String> out = new ArrayList<>();
        for (Channel ch : chs) {
            String k = ChannelFilter.keyOf(ch);
            if (!k.isEmpty() && !out.contains(k)) {
                out.add(k);
            }
        }
        return out;
    }

    /**
     * Returns false for an empty key list, so an unnamed group with no usable keys is never shown
     * as wholly picked.
     */
    private static boolean allKeysIn(List<String> keys, List<String> picked) {
        if (keys.isEmpty()) {
            return false;
        }
        for (String k : keys) {
            if (!picked.contains(k)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false on an empty key list.
     */
    private static boolean anyKeyIn(List<String> keys, List<String> picked) {
        for (String k : keys) {
            if (picked.contains(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each distinct key counts once, because keys comes from keysOf or keysInGroup.
     */
    private static int countIn(List<String> keys, List<String> picked) {
        int n = 0;
        for (String k : keys) {
            if (picked.contains(k)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Appends only the missing keys, so repeated "select all" presses do not duplicate entries.
     */
    private static void addAllKeys(List<String> picked, List<String> keys) {
        for (String k : keys) {
            if (!picked.contains(k)) {
                picked.add(k);
            }
        }
    }

    /**
     * 按已选键刷新 checked：单独勾选的频道，以及整类勾选的分类下的频道都记为已勾选。
     */
    private static void applyPicked(List<Channel> src, List<String> picked, java.util.Map<String, Boolean> checked) {
        // The first pass resets each entry to plain membership of its own key. The second pass
        // then marks every channel whose trimmed sub has its category key picked. For example,
        // with picked = [catKeyOf("News")], a News channel with key k becomes true even though k
        // itself is not picked.
        for (String k : new ArrayList<>(checked.keySet())) {
            checked.put(k, picked.contains(k));
        }
        for (Channel ch : src) {
            if (ch == null) {
                continue;
            }
            String sub = ch.sub == null ? "" : ch.sub.trim();
            if (sub.isEmpty()) {
                continue;
            }
            if (picked.contains(ChannelFilter.catKeyOf(sub))) {
                checked.put(ChannelFilter.keyOf(ch), Boolean.TRUE);
            }
        }
    }

    /**
     * Relies on checkBoxes and nameViews sharing indexes with src. The loop stops at the shortest
     * list, and null slots are skipped.
     */
    private static void syncBoxes(List<CheckBox> boxes, List<TextView> names, List<Channel> src, java.util.Map<String, Boolean> checked) {
        for (int i = 0; i < src.size() && i < boxes.size() && i < names.size(); i++) {
            String k = ChannelFilter.keyOf(src.get(i));
            boolean c = Boolean.TRUE.equals(checked.get(k));
            CheckBox cb = boxes.get(i);
            if (cb != null) {
                cb.setChecked(c);
            }
            TextView nm = names.get(i);
            if (nm != null) {
                nm.setTextColor(c ? 0xFF5FD98A : 0xFFFFFFFF);
            }
        }
    }

    /**
     * The item count comes from the same tally as refreshCount. For example, 3 groups with 20
     * channels, one whole category and 2 single picks gives "3 个分类 / 20 个频道 · 已选 3 项".
     */
    private static void refreshSummary(TextView summary, List<java.util.Map.Entry<String, List<Channel>>> groups, List<String> pickedKeys) {
        if (summary == null) {
            return;
        }
        int totalChannels = 0;
        for (java.util.Map.Entry<String, List<Channel>> g : groups) {
            totalChannels += g.getValue().size();
        }
        int sel = countPicked(groups, pickedKeys);
        summary.setText(groups.size() + " 个分类 / " + totalChannels + " 个频道 · 已选 " + sel + " 项");
    }

    /**
     * A whole-category group counts as one item however many channels it holds, and single keys
     * inside it are not counted. Keys that match no listed group or channel are never counted.
     * Zero items shows the amber warning, and anything else shows the green breakdown.
     */
    private static void refreshCount(TextView countText, List<java.util.Map.Entry<String, List<Channel>>> groups, List<String> pickedKeys) {
        if (countText == null) {
            return;
        }
        int wcat = 0;   // 整类勾选数
        int wch = 0;    // 单勾选频道数
        for (java.util.Map.Entry<String, List<Channel>> g : groups) {
            if (!g.getKey().isEmpty()
                    && pickedKeys.contains(ChannelFilter.catKeyOf(g.getKey()))) {
                wcat++;
            } else {
                wch += countIn(keysOf(g.getValue()), pickedKeys);
            }
        }
        int n = wcat + wch;
        if (n == 0) {
            countText.setText("已选 0 项 —— 白名单模式下频道列表将为空"
                    + "（含义随当前模式：白名单=显示 / 黑名单=隐藏 / 口令=要密码）");
            countText.setTextColor(0xFFFFC64D);
        } else {
            countText.setText("已选 " + n + " 项：分类 " + wcat + " 个 · 单独频道 " + wch
                    + " 个 （含义随当前模式：白名单=显示 / 黑名单=隐藏 / 口令=要密码）");
            countText.setTextColor(0xFF5FD98A);
        }
    }

    /**
     * Same tally as refreshCount, returning only the total without the split.
     */
    private static int countPicked(List<java.util.Map.Entry<String, List<Channel>>> groups,
                                    List<String> pickedKeys) {
        int wcat = 0;
        int wch = 0;
        for (java.util.Map.Entry<String, List<Channel>> g : groups) {
            if (!g.getKey().isEmpty()
                    && pickedKeys.contains(ChannelFilter.catKeyOf(g.getKey()))) {
                wcat++;
            } else {
                wch += countIn(keysOf(g.getValue()), pickedKeys);
            }
        }
        return wcat + wch;
    }
}

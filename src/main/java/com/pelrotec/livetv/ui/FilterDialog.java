/*
 * Builds and runs the channel filter settings dialog: radio buttons choose a mode (0 off, 1
 * whitelist, 2 blacklist, 3 passcode), a pick row opens FilterPickDialog for channel and category
 * keys, and a pass box sets or clears the passcode through PassDialog and FilterStore. Mode and
 * picked keys are working copies that the listeners edit and refreshAll re-renders; they are
 * written only on Save, which also reports the mode through OnSaved. Passcode changes, by
 * contrast, are stored at once. cardLabel and entryLabel summarise the stored settings for other
 * screens.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.Channel;
import com.pelrotec.livetv.data.ChannelFilter;
import com.pelrotec.livetv.data.ChannelRepository;
import com.pelrotec.livetv.data.FilterStore;
import com.pelrotec.livetv.data.SetCards;

import java.util.ArrayList;
import java.util.List;

/** Filter mode settings dialog. */
final class FilterDialog {
  private FilterDialog() {}

  /**
   * Any exception while building the dialog becomes a short toast with its message instead of
   * reaching the caller.
   */
  static void show(Activity act, OnSaved onSaved) {
    if (act == null || act.isFinishing()) return;
    try {
      _show(act, onSaved);
    } catch (Throwable t) {
      android.widget.Toast.makeText(act, "打不开频道显示设置：" + t.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
    }
  }

  private static void _show(Activity act, OnSaved onSaved) {
    LayoutInflater inf = act.getLayoutInflater();
    View v = inf.inflate(R.layout.dialog_filter, null);
    if (v == null) return;
    final RadioGroup group = v.findViewById(R.id.filter_mode_group);
    final RadioButton rbOff   = v.findViewById(R.id.filter_mode_off);
    final RadioButton rbWhite = v.findViewById(R.id.filter_mode_whitelist);
    final RadioButton rbBlack = v.findViewById(R.id.filter_mode_blacklist);
    final RadioButton rbPass  = v.findViewById(R.id.filter_mode_pass);
    final TextView desc       = v.findViewById(R.id.filter_mode_desc);
    final TextView pickRow    = v.findViewById(R.id.filter_pick);
    final View passBox        = v.findViewById(R.id.filter_pass_box);
    final TextView passState  = v.findViewById(R.id.filter_pass_state);
    final TextView passSet    = v.findViewById(R.id.filter_pass_set);
    final TextView passClear  = v.findViewById(R.id.filter_pass_clear);
    final TextView passWarn   = v.findViewById(R.id.filter_pass_warn);
    final TextView status     = v.findViewById(R.id.filter_status);
    final Button btnCancel    = v.findViewById(R.id.filter_btn_cancel);
    final Button btnSave      = v.findViewById(R.id.filter_btn_save);

    // A one-element array lets the lambdas below change the chosen mode; picked is a new list, so
    // cancelling leaves the stored keys untouched.
    final int[] mode = { FilterStore.mode(act) };
    final List<String> picked = new ArrayList<>(FilterStore.keys(act));
    FilterStore.hasPass(act);
    // Read once; focus chaining and initial focus happen only when this is true.
    final boolean isTv = UiMode.isTv(act);

    // 电视端：按可见控件重建遥控器焦点链
    final Runnable rechain = new Runnable() {
      @Override public void run() {
        if (!isTv) return;
        // Rebuilt on every refresh because hidden rows (the pick row in mode 0, the pass buttons
        // outside mode 3) must drop out of the D-pad order; Cancel and Save are appended last
        // whenever present.
        java.util.List<View> col = new ArrayList<>();
        if (rbOff != null && rbOff.getVisibility() == View.VISIBLE)     col.add(rbOff);
        if (rbWhite != null && rbWhite.getVisibility() == View.VISIBLE) col.add(rbWhite);
        if (rbBlack != null && rbBlack.getVisibility() == View.VISIBLE) col.add(rbBlack);
        if (rbPass != null && rbPass.getVisibility() == View.VISIBLE)   col.add(rbPass);
        if (pickRow != null && pickRow.getVisibility() == View.VISIBLE) col.add(pickRow);
        if (passSet != null && passSet.getVisibility() == View.VISIBLE) col.add(passSet);
        if (passClear != null && passClear.getVisibility() == View.VISIBLE) col.add(passClear);
        if (btnCancel != null) col.add(btnCancel);
        if (btnSave != null) col.add(btnSave);
        FocusNav.chain(true, col.toArray(new View[0]));
        // Pointing next-focus at the view itself stops focus leaving right of Save and left of
        // Cancel and Off.
        if (btnSave != null) {
          btnSave.setNextFocusRightId(btnSave.getId());
          if (btnCancel != null) btnSave.setNextFocusLeftId(btnCancel.getId());
        }
        if (btnCancel != null) btnCancel.setNextFocusLeftId(btnCancel.getId());
        if (rbOff != null) rbOff.setNextFocusLeftId(rbOff.getId());
      }
    };

    // Held in an array so listeners created below can use it; it is assigned here first, because
    // those listeners copy refreshAll[0] into a local when they are created.
    final Runnable[] refreshAll = new Runnable[1];
    refreshAll[0] = () -> {
      refreshStatus(act, status, mode[0], picked);
      refreshDesc(desc, mode[0]);
      refreshPickRow(pickRow, mode[0], picked);
      refreshPassBox(passBox, passState, passSet, passClear, passWarn, act, mode[0]);
      rechain.run();
    };
    // Set before the change listener is attached, so the initial check triggers no refresh; the
    // single refreshAll call further down renders the starting state.
    applyModeRadio(rbOff, rbWhite, rbBlack, rbPass, mode[0]);
    if (group != null) {
      group.setOnCheckedChangeListener((g, id) -> {
        mode[0] = modeOf(id, R.id.filter_mode_off, R.id.filter_mode_whitelist,
            R.id.filter_mode_blacklist, R.id.filter_mode_pass);
        refreshAll[0].run();
      });
    }
    if (pickRow != null) {
      final Runnable refreshStatus = refreshAll[0];
      // The callback replaces the working list's contents in place, treating null as empty, so the
      // Save handler sees the new keys.
      pickRow.setOnClickListener(vv -> FilterPickDialog.show(act, picked, newKeys -> {
        picked.clear();
        if (newKeys != null) picked.addAll(newKeys);
        refreshStatus.run();
      }));
    }
    if (passSet != null) {
      final Runnable refreshStatus = refreshAll[0];
      passSet.setOnClickListener(vv -> PassDialog.showSet(act, pwd -> {
        // Stored immediately, unlike mode and keys, so it stays in effect even if the dialog is
        // then cancelled.
        boolean ok = FilterStore.setPass(act, pwd);
        android.widget.Toast.makeText(act,
            ok ? "口令已保存（只存哈希，不存明文）" : "口令保存失败（须 4~8 位数字）",
            android.widget.Toast.LENGTH_SHORT).show();
        refreshStatus.run();
      }));
    }
    if (passClear != null) {
      final Runnable refreshStatus = refreshAll[0];
      passClear.setOnClickListener(vv -> {
        new android.app.AlertDialog.Builder(act)
            .setTitle("清除口令")
            .setMessage("清除后口令模式将不再拦截任何频道（相当于没锁）。\n确定清除吗？")
            .setPositiveButton("清除", (d, w) -> {
              FilterStore.clearPass(act);
              android.widget.Toast.makeText(act, "口令已清除", android.widget.Toast.LENGTH_SHORT).show();
              refreshStatus.run();
            })
            .setNegativeButton("取消", null)
            .show();
      });
    }
    refreshAll[0].run();
    final AlertDialog d = new AlertDialog.Builder(act).setView(v).create();
    // Outside taps and Cancel close the dialog without writing mode or keys.
    d.setCanceledOnTouchOutside(true);
    if (btnCancel != null) btnCancel.setOnClickListener(vv -> d.dismiss());
    if (btnSave != null) {
      btnSave.setOnClickListener(vv -> {
        // Keys are written in mode 0 as well, so picks survive switching the filter off.
        FilterStore.setMode(act, mode[0]);
        FilterStore.setKeys(act, picked);
        d.dismiss();
        android.widget.Toast.makeText(act, saveToast(mode[0], picked),
            android.widget.Toast.LENGTH_SHORT).show();
        if (onSaved != null) onSaved.onSaved(mode[0]);
      });
    }
    d.setOnShowListener(dlgIface -> {
      Window w = d.getWindow();
      if (w != null) {
        w.setBackgroundDrawableResource(android.R.color.transparent);
        w.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = w.getAttributes();
        // 86% of the screen width, e.g. 1920 px gives 1651 px after truncation.
        lp.width = (int) (act.getResources().getDisplayMetrics().widthPixels * 0.86f);
        w.setAttributes(lp);
      }
      if (isTv) {
        // TV focus starts on the radio matching the current mode, with any other value falling
        // back to Off.
        View focus = (mode[0] == 1) ? rbWhite
            : (mode[0] == 2) ? rbBlack
            : (mode[0] == 3) ? rbPass
            : rbOff;
        if (focus != null) focus.requestFocus();
      }
    });
    d.show();
  }

  private static void applyModeRadio(RadioButton rbOff, RadioButton rbWhite,
                                     RadioButton rbBlack, RadioButton rbPass, int mode) {
    // Does nothing unless all four radios were found.
    if (rbOff == null || rbWhite == null || rbBlack == null || rbPass == null) return;
    if (mode == 1) rbWhite.setChecked(true);
    else if (mode == 2) rbBlack.setChecked(true);
    else if (mode == 3) rbPass.setChecked(true);
    else rbOff.setChecked(true);
  }

  private static void refreshDesc(TextView desc, int mode) {
    if (desc == null) return;
    desc.setText(ChannelFilter.modeDesc(mode));
  }

  private static void refreshPickRow(TextView pickRow, int mode, List<String> keys) {
    if (pickRow == null) return;
    boolean off = (mode == 0);
    pickRow.setVisibility(off ? View.GONE : View.VISIBLE);
    if (off) return;
    // Counts category keys as judged by ChannelFilter.isCatKey; e.g. 5 keys with 2 categories
    // shows 已选 5 项（其中分类 2 个）, in green, while an empty pick shows amber.
    int g = 0;
    for (String k : keys) if (ChannelFilter.isCatKey(k)) g++;
    int total = keys.size();
    pickRow.setText(total == 0
        ? "选择频道 / 分类 ›   还没选（点这里去勾选）"
        : "选择频道 / 分类 ›   已选 " + total + " 项（其中分类 " + g + " 个）"
    );
    pickRow.setTextColor(total == 0 ? 0xFFFFC64D : 0xFF5FD98A);
  }

  private static void refreshPassBox(View passBox, TextView passState, TextView passSet,
                                     TextView passClear, TextView passWarn,
                                     Activity act, int mode) {
    if (passBox != null) passBox.setVisibility(mode == 3
        ? View.VISIBLE : View.GONE);
    // Past this point only mode 3 applies; hasPass is read from storage each time, so a passcode
    // just set or cleared shows at once.
    if (mode != 3) return;
    boolean set = FilterStore.hasPass(act);
    if (passState != null) {
      passState.setText(set
          ? (UiMode.isTv(act) ? "口令：已设置（4~8 位数字 · 只存哈希）" : "口令：已设置（请记住）")
          : "口令：未设置");
      passState.setTextColor(set ? 0xFF5FD98A : 0xFFFFC64D);
    }
    if (passSet != null) passSet.setText(set ? "修改口令" : "设置口令");
    if (passClear != null) passClear.setVisibility(set ? View.VISIBLE : View.GONE);
    if (passWarn != null) {
      passWarn.setVisibility(set ? View.GONE : View.VISIBLE);
      passWarn.setText("⚠ 还没设置口令：口令模式现在不会拦截任何频道。" +
          "先点「设置口令」再保存，或者改用白名单 / 黑名单。");
    }
  }

  private static void refreshStatus(Activity act, TextView status, int mode, List<String> keys) {
    if (status == null) return;
    StringBuilder sb = new StringBuilder();
    sb.append("当前：").append(ChannelFilter.modeName(mode))
      .append(" —— ").append(ChannelFilter.modeDesc(mode)).append('\n');
    sb.append("  勾选    ");
    if (keys.isEmpty()) {
      sb.append("（还没选）");
    } else {
      int g = 0;
      for (String k : keys) if (ChannelFilter.isCatKey(k)) g++;
      sb.append(keys.size()).append(" 项（分类 ").append(g)
        .append(" · 单独频道 ").append(keys.size() - g).append("）");
    }
    sb.append('\n');
    List<Channel> all = null;
    try {
      // Falls back to buildHome when the raw list is null or empty; any failure leaves all null
      // and the effect line is left out.
      all = new ChannelRepository(act).rawUniverse();
      if (all == null || all.isEmpty()) all = new ChannelRepository(act).buildHome();
    } catch (Throwable ignored) {}
    if (all != null && !all.isEmpty()) {
      // Uses the working mode and keys, not the stored ones, so the line previews what Save would
      // give, e.g. 3 / 12 categories and 40 / 300 channels.
      List<Channel> visVis = FilterStore.filterVisible(mode, keys, all);
      List<String> cats = ChannelRepository.categoriesOf(all);
      List<String> visCats = FilterStore.visibleCategories(mode, keys, cats, all);
      sb.append("  效果    频道列表将显示 ").append(visCats.size()).append(" / ")
        .append(cats.size()).append(" 个分类、")
        .append(visVis.size()).append(" / ").append(all.size()).append(" 个频道\n");
    }
    // Only the first matching warning or note is added.
    if (mode == 3 && !FilterStore.hasPass(act)) {
      sb.append("\n⚠ 口令还没设置 —— 现在保存的话，口令模式不会拦截任何频道。");
    } else if (mode == 1 && keys.isEmpty()) {
      sb.append("\n⚠ 白名单模式下没有勾选任何频道 —— 保存后频道列表将为空。");
    } else if (mode == 0) {
      sb.append("\n（关闭时勾选保留着，换成白/黑/口令模式立即生效）");
    } else {
      sb.append("\n保存后立即生效：首页卡片、换台、频道面板、列表页处处一致。");
    }
    status.setText(sb.toString());
    status.setTextColor(0xFFB9C6DC);
  }

  /**
   * Built from the values just saved; a mode outside 0–3 gets the generic text.
   */
  private static String saveToast(int mode, List<String> keys) {
    if (mode == 0) return "已关闭过滤：全部频道照常显示";
    String what = keys.isEmpty() ? "还没勾选" : "已选 " + keys.size() + " 项";
    switch (mode) {
      case 1: return "白名单已保存：" + what + "（只显示勾选的）";
      case 2: return "黑名单已保存：" + what + "（隐藏勾选的）";
      case 3: return "口令模式已保存：" + what + "（打开要输口令）";
    }
    return "已保存";
  }

  /**
   * Reads stored settings rather than a dialog's working copy; in modes 1 and 2 the second line is
   * the mode name plus key count, e.g. the name followed by " · 3 项".
   */
  static String cardLabel(Activity act) {
    int mode = FilterStore.mode(act);
    String sub;
    if (mode == 0) {
      sub = "未开启";
    } else if (mode == 3) {
      sub = FilterStore.hasPass(act) ? "口令已设置" : "未设口令";
    } else {
      List<String> keys = FilterStore.keys(act);
      sub = ChannelFilter.modeName(mode) + " · "
          + (keys.isEmpty() ? "未勾选" : keys.size() + " 项");
    }
    return SetCards.title(0) + "\n" + sub;
  }

  /**
   * Mode 0 returns a fixed label before the keys are read; mode 3 reports passcode state instead
   * of the key count.
   */
  static String entryLabel(Activity act) {
    int mode = FilterStore.mode(act);
    if (mode == 0) {
      return "📺  频道显示与口令   未开启  ›";
    }
    List<String> keys = FilterStore.keys(act);
    String sub;
    if (mode == 3) {
      sub = FilterStore.hasPass(act) ? "口令已设置" : "未设口令（不拦截）";
    } else {
      sub = keys.isEmpty() ? "还没勾选" : "已选 " + keys.size() + " 项";
    }
    return "📺  频道显示  " + ChannelFilter.modeName(mode) + " · " + sub + "  ›";
  }

  /**
   * Any id other than the three listed, including -1 from a cleared RadioGroup, maps to 0.
   */
  private static int modeOf(int checkedId, int idOff, int idWhite, int idBlack, int idPass) {
    if (checkedId == idWhite) return 1;
    if (checkedId == idBlack) return 2;
    if (checkedId == idPass)  return 3;
    return 0;
  }

  /**
   * Called after Save with the mode just stored.
   */
  interface OnSaved { void onSaved(int mode); }
}

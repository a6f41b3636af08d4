/*
 * Shows a snapshot of DiagLog as a full-screen, scrollable text layer added to the activity's
 * content FrameLayout, and removes it on a tap or on Back, OK, Enter or Menu. One static field
 * holds the shown view: show does nothing while it is set, hide clears it, and toggle picks
 * between the two from it. The text is built once when the layer is shown and is not refreshed
 * while visible.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrotec.livetv.data.DiagLog;

import java.util.List;

/**
 * 把内部诊断日志（{@link DiagLog}）显示成一层悬浮窗，叠在当前画面之上。
 */
public final class DiagOverlay {

  /**
   * Static, so it outlives any single Activity; show, hide and toggle all decide from this one
   * field.
   */
  private static View overlay;   // 非空 ⇔ 正在显示

  public static boolean isShowing() { return overlay != null; }

  public static void toggle(Activity act) {
    if (overlay != null) hide(act);
    else show(act);
  }

  public static void hide(Activity act) {
    if (overlay == null) return;
    // Removal errors are swallowed and the field is cleared anyway, so a later show can add a
    // fresh layer even if the old view could not be detached.
    try {
      ViewGroup root = act.findViewById(android.R.id.content);
      root.removeView(overlay);
    } catch (Throwable ignored) {}
    overlay = null;
  }

  public static void show(Activity act) {
    // Finishing activities are skipped, and a missing content root or a failed lookup returns
    // early with overlay still null.
    if (act == null || act.isFinishing()) return;
    if (overlay != null) return;
    FrameLayout root;
    try {
      root = act.findViewById(android.R.id.content);
      if (root == null) return;
    } catch (Throwable t) { return; }

    // Read once here, so entries logged later appear only after the layer is closed and reopened.
    List<String> entries = DiagLog.snapshot();
    TextView body = new TextView(act);
    body.setTextColor(Color.WHITE);
    body.setBackgroundColor(0xF0000000);
    body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    body.setPadding(28, 24, 28, 24);
    body.setGravity(Gravity.START);
    body.setTextIsSelectable(true);

    StringBuilder sb = new StringBuilder();
    sb.append("═══ 诊断信息（OK/返回/MENU 或点一下关闭）═══\n");
    sb.append("共 ").append(entries.size()).append(" 条\n\n");
    if (entries.isEmpty()) sb.append("(暂无记录)\n");
    else {
      // 只显示最近 90 条
      int from = Math.max(0, entries.size() - 90);
      // With 200 entries, from is 110 and entries 110–199 are appended oldest first, while the
      // count line above still reports all 200.
      for (int i = from; i < entries.size(); i++) sb.append(entries.get(i)).append('\n');
    }
    body.setText(sb.toString());

    ScrollView sv = new ScrollView(act);
    sv.setBackgroundColor(0xF0000000);
    sv.addView(body, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Posted so the scroll runs after layout, when the content height is known, leaving the newest
    // lines in view.
    sv.post(() -> sv.fullScroll(View.FOCUS_DOWN));
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    sv.setLayoutParams(lp);
    sv.setFocusable(true);

    View.OnClickListener close = v -> hide(act);
    sv.setOnClickListener(close);
    // The selectable text takes the tap itself, so it closes the overlay too.
    body.setOnClickListener(close);
    View.OnKeyListener keyClose = (v, keyCode, ev) -> {
      // Only key-down closes the layer, so one press acts once; unlisted keys return false and
      // reach the ScrollView, for example D-pad scrolling.
      if (ev.getAction() != android.view.KeyEvent.ACTION_DOWN) return false;
      if (keyCode == android.view.KeyEvent.KEYCODE_BACK
          || keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER
          || keyCode == android.view.KeyEvent.KEYCODE_ENTER
          || keyCode == android.view.KeyEvent.KEYCODE_MENU) {
        hide(act); return true;
      }
      return false;
    };
    sv.setOnKeyListener(keyClose);
    body.setOnKeyListener(keyClose);

    root.addView(sv);
    overlay = sv;
    // Focusable plus this request after adding lets the key listener receive remote keys on TV.
    sv.requestFocus();
  }

  /** 只清掉引用，不从界面上移除悬浮窗 */
  public static void release() { overlay = null; }
}

package com.pelrotec.livetv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ScrollView;

/**
 * 拦截上下方向键的 ScrollView。
 * 焦点导航由 FocusNav 管理，ScrollView 不再处理上下方向键。
 */
public class NavScrollView extends ScrollView {

    public NavScrollView(Context context) { super(context); }
    public NavScrollView(Context context, AttributeSet attrs) { super(context, attrs); }
    public NavScrollView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        // ScrollView's arrow scrolling runs here, from dispatchKeyEvent, after the focused child
        // has left the key. Returning false leaves up/down unhandled, so the key then reaches
        // default focus handling, which follows the nextFocus ids set by FocusNav.
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return false;
        }
        return super.executeKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up is passed on the same way as key-down.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }
}

/*
 * Lays a full-screen, scrollable overlay over the activity's content frame. The overlay shows a QR
 * code and the address of a local configuration server, through which a phone can push source URLs
 * to the player. show starts ConfigServer before anything else and needs its url to continue. Each
 * push is moved onto the main thread, and fetchExtraSource is called for every pushed URL. A
 * static field tracks the single overlay; hide stops the server, detaches the view and clears that
 * field, while onActivityDestroy stops the server and clears the field without detaching.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.List;

final class QrOverlay {

    /**
     * Push callbacks are reposted through this main-looper handler, so they touch views and the
     * activity on the UI thread whatever thread the server calls from.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Non-null while an overlay is attached; show checks it so a second overlay is never stacked,
     * and it is static, so it is cleared on destroy.
     */
    private static ScrollView overlay;

    private QrOverlay() {}

    public static void show(final PlayerActivity act) {
        // A call while the overlay is already showing returns without restarting the server.
        if (act == null || act.isFinishing() || overlay != null) return;
        ConfigServer.start(act, new ConfigServer.Listener() {
            @Override public void onSourcesSaved(final List<String> pushed) {
                main.post(new Runnable() {
                    @Override public void run() {
                        // The toast appears only while the overlay is up and the activity is
                        // alive, but fetching runs for each pushed URL either way.
                        if (overlay != null && !act.isFinishing()) {
                            Toast.makeText(act,
                                    "📱 手机已推送 " + pushed.size() + " 个源，正在抓取新增源…",
                                    Toast.LENGTH_LONG).show();
                        }
                        for (String u : pushed) act.fetchExtraSource(u, false);
                    }
                });
            }
        });
        final String url = ConfigServer.url();
        // A null url means the server did not come up, so no overlay is built.
        if (url == null) {
            Toast.makeText(act, "配置服务启动失败（端口被占）", Toast.LENGTH_LONG).show();
            return;
        }
        final FrameLayout content;
        // Any failure to find the content frame stops the server that was just started, so it is
        // not left running without a visible overlay.
        try { content = act.findViewById(android.R.id.content); }
        catch (Throwable t) { ConfigServer.stop(); return; }
        if (content == null) { ConfigServer.stop(); return; }

        // —— 浮层：可滚动，返回/OK 键关闭 ——
        final LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setBackgroundColor(0xF2000000);
        final int pad = dp(act, 28);
        box.setPadding(pad, pad, pad, pad);

        final TextView title = new TextView(act);
        title.setText("📲 手机扫码配置直播源");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        // The code is requested at 300 dp square, for example 600 px at density 2; if encoding
        // fails, the URL is shown as red text instead.
        final Bitmap qr = qrBitmap(url, dp(act, 300));
        if (qr != null) {
            final ImageView iv = new ImageView(act);
            iv.setImageBitmap(qr);
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(act, 300), dp(act, 300));
            lp.setMargins(0, dp(act, 18), 0, dp(act, 14));
            iv.setLayoutParams(lp);
            box.addView(iv);
        } else {
            final TextView fb = new TextView(act);
            fb.setText("二维码生成失败，请手动在手机浏览器打开：\n" + url);
            fb.setTextColor(0xFFFF6B6B);
            fb.setTextSize(15f);
            box.addView(fb);
        }

        final TextView urlTv = new TextView(act);
        urlTv.setText(url);
        urlTv.setTextColor(0xFF5FD98A);
        urlTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        urlTv.setGravity(Gravity.CENTER);
        box.addView(urlTv);

        final TextView tip = new TextView(act);
        tip.setText("手机连上与电视相同的 WiFi → 微信 / 浏览器扫码\n"
                + "在打开的网页上编辑直播源 → 点「推送到电视」\n"
                + "本界面保持打开，推送立即生效；按 返回/OK 关闭");
        tip.setTextColor(0xFF8A97AD);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        tip.setLineSpacing(dp(act, 4), 1f);
        tip.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipLp.setMargins(0, dp(act, 16), 0, 0);
        tip.setLayoutParams(tipLp);
        box.addView(tip);

        // 整块放进 ScrollView，内容超出屏幕时可滚动
        final ScrollView scroll = new ScrollView(act);
        scroll.addView(box, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        scroll.setBackgroundColor(0xF2000000);
        // Made focusable so it can take focus and receive remote-control key events.
        scroll.setFocusable(true);
        scroll.setFocusableInTouchMode(true);

        View.OnKeyListener kl = new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent ev) {
                // Only key-down events act; key-up events return false and are not consumed.
                if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
                // Back, centre, enter or menu closes the overlay and consumes the key; any other
                // key returns false.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_MENU) {
                    hide(act);
                    return true;
                }
                return false;
            }
        };
        scroll.setOnKeyListener(kl);
        box.setOnKeyListener(kl);
        // A tap on the scroll area also closes the overlay.
        scroll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { hide(act); }
        });

        content.addView(scroll);
        overlay = scroll;
        scroll.requestFocus();
    }

    public static void hide(Activity act) {
        // The server is stopped even when no overlay is tracked.
        ConfigServer.stop();
        if (overlay == null) return;
        try {
            ViewGroup p = (ViewGroup) overlay.getParent();
            if (p != null) p.removeView(overlay);
        } catch (Throwable ignore) {}
        overlay = null;
    }

    /** Activity.onDestroy 时调用：停配置服务、清浮层引用（防泄漏） */
    public static void onActivityDestroy() {
        // Does not detach the view; clearing the reference is what allows a later show to run.
        ConfigServer.stop();
        overlay = null;
    }

    /**
     * Draws dark modules as opaque black and light ones as white into an RGB_565 bitmap, which is
     * enough for two colours. Returns null on an encoding error or when the pixel array or bitmap
     * cannot be allocated.
     */
    private static Bitmap qrBitmap(String url, int size) {
        try {
            BitMatrix m = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size);
            int w = m.getWidth(), h = m.getHeight();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    px[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            bmp.setPixels(px, 0, w, 0, 0, w, h);
            return bmp;
        } catch (WriterException e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private static int dp(Activity act, int dp) {
        // Rounds to the nearest pixel: 28 dp at density 2.625 gives 73.5 + 0.5 = 74 px.
        return (int) (dp * act.getResources().getDisplayMetrics().density + 0.5f);
    }
}

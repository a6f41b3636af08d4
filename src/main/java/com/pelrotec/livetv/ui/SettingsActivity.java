/*
 * Shows a full-screen, title-less page whose single text view holds version info, update status,
 * remote-key help and the live buffer parameters, all built into one string in onCreate.
 * versionLine reads the installed package, and updateLine combines that with UpdateManager state.
 * The buffer numbers are read from PlayerConfig only when the page is created. The back key closes
 * the page.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.ApkDownloader;
import com.pelrotec.livetv.data.PlayerConfig;
import com.pelrotec.livetv.data.UpdateManager;
import com.pelrotec.livetv.data.UpdatePlan;

/** 设置页：版本 + 播放参数中文说明（遥控器）。 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);
        StringBuilder sb = new StringBuilder();
        sb.append("版本信息\n");
        sb.append("  ").append(versionLine()).append('\n');
        sb.append("  ").append(updateLine()).append('\n');
        sb.append("  版本号与最新安装包不一致时，请覆盖安装新包\n\n");
        sb.append("播放说明\n");
        sb.append("  宁波 4 台：先向直播服务器获取真实流地址（PHP 只转地址，\n");
        sb.append("  不搬运视频），随后播放器直连流服务器播放，起播更快更稳\n\n");
        sb.append("遥控器操作\n");
        sb.append("  首页：▲ 进入顶部导航栏；◀ ▶ 切换 Tab 或选择频道卡片\n");
        sb.append("         OK 播放选中频道（切换导航/频道无需再确认，直接生效）\n");
        sb.append("         数字键 1-4 直接播放对应频道\n");
        sb.append("  播放中：▲ ▼ 或 ◀ ▶ 快速换台（点一下即切，不弹提示）\n");
        sb.append("           OK 显示/隐藏信息条\n");
        sb.append("           菜单键 打开频道列表\n");
        sb.append("           返回键 关闭信息条 → 再按退出\n");
        sb.append("  频道列表：▲ ▼ 移动，OK 播放\n\n");
        sb.append("频道内容\n");
        sb.append("  首页固定 宁波民生休闲 / 新闻综合 / 影视娱乐 / 经济生活\n");
        sb.append("  频道列表自动在线更新，来源与直播源地址不在此展示\n\n");
        sb.append("播放参数（低延时设计）\n");
        // Values are read once here, so settings changed elsewhere show up only after this page is
        // opened again.
        sb.append("  起播缓冲 ").append(PlayerConfig.LIVE_BUFFER_FOR_PLAYBACK()).append("ms，");
        sb.append("最小 ").append(PlayerConfig.LIVE_MIN_BUFFER()).append("ms / 最大 ")
                .append(PlayerConfig.LIVE_MAX_BUFFER()).append("ms\n");
        sb.append("  每 0.5 秒自动追平直播点，延时约 1 秒\n");
        sb.append("  播放失败时自动轮换全部候选源，无需手动干预\n");
        sb.append("  User-Agent 默认 okHttp/Mod-1.5.0.0（源站会校验，不对不给播）\n");
        sb.append("  以上参数均可在播放页菜单 →「设置 · 播放参数」现场修改，保存即重连生效\n\n");
        sb.append("适配说明：Android 5.0 及以上，手机/平板/电视/盒子通用，");
        sb.append("电视端以横屏全屏运行。");
        ((TextView) findViewById(R.id.setting_info)).setText(sb.toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the page directly and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private String versionLine() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return "宁波电视 Pro  v" + info.versionName + "（build " + info.versionCode + "）";
        } catch (Exception e) {
            return "宁波电视 Pro";
        }
    }

    /**
     * Picks the first matching status: a downloaded update waiting to install, then a skipped
     * version newer than the installed one, then the last stored note, and otherwise up to date.
     * Any Throwable on the way yields the "unknown" line.
     */
    private String updateLine() {
        try {
            int cur = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            ApkDownloader.Ready ready = UpdateManager.pending(this);
            if (ready != null) {
                return "更新状态：已下载 v" + ready.versionName + "，返回首页将提示安装";
            }
            int ign = UpdateManager.ignoredCode(this);
            // An ignored code at or below the installed build is no longer relevant, so the code
            // falls through to the note check.
            if (ign > cur) {
                // Strips the "build " text from whatever fallbackName returns for the skipped
                // code.
                return "更新状态：已跳过 v" + UpdatePlan.fallbackName(ign).replace("build ", "");
            }
            String note = UpdateManager.lastNote(this);
            if (note != null && !note.isEmpty()) return "更新状态：" + note;
            return "更新状态：已是最新版本";
        } catch (Throwable e) {
            return "更新状态：未知";
        }
    }
}

/*
 * Boots the app process by loading player settings and the log level, then setting up direct/relay
 * routing and restoring the last list URL. It starts two daemon threads: one fetches and applies
 * remote config and then runs an update check, and the other prewarms the channel list cache when
 * SpeedTune allows it. It then clears stale channel cache when the stored cache version differs.
 * Last, it installs a default uncaught-exception handler that writes a crash report to logcat and
 * a file, shows a toast, and hands off to the previous handler or ends the process.
 */
package com.pelrotec.livetv;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.pelrotec.livetv.data.ChannelRepository;
import com.pelrotec.livetv.data.DirectFirst;
import com.pelrotec.livetv.data.PlayerConfig;
import com.pelrotec.livetv.data.ProxyStore;
import com.pelrotec.livetv.data.RemoteConfigApplier;
import com.pelrotec.livetv.data.SpeedTune;
import com.pelrotec.livetv.data.UpdateManager;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局入口：加载配置、启动远程配置拉取、校正缓存版本、安装崩溃防护。
 * 启动链里每一步独立 try/catch，互不串染。
 */
public class App extends Application {
    private static final String TAG = "NBTV";

    @Override
    public void onCreate() {
        super.onCreate();
        // 加载播放配置并设置日志级别
        try { PlayerConfig.load(this); applyLogLevel(); } catch (Throwable ignored) {}
        // 初始化直连/中继设置，恢复上次列表地址，再后台拉取远程配置
        try {
            // These four calls share one try, so a throw in DirectFirst or ProxyStore skips
            // restoring the list URL and also skips the remote fetch and list prewarm.
            DirectFirst.init(this);
            ProxyStore.smart(this);
            RemoteConfigApplier.restoreLastListUrl(this);
            fetchRemoteConfigAsync();
        } catch (Throwable ignored) {}
        // These two run outside the try above; migrateCache catches its own errors.
        migrateCache();
        installCrashGuard();
    }

    /**
     * 后台异步拉取远程配置，绝不阻塞启动。
     * 启动拉取与列表预热并发进行。
     */
    private void fetchRemoteConfigAsync() {
        // Application context is captured once so the worker thread does not depend on any
        // shorter-lived Context.
        final Context app = getApplicationContext();
        Thread th = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // fetchAndApply blocks on network I/O, which is why it runs on this thread and
                    // never on the main thread.
                    RemoteConfigApplier.Result res = RemoteConfigApplier.fetchAndApply(app);
                    Log.i(TAG, res.toString());
                    // Reapplied after the fetch because the applied config may change what
                    // PlayerConfig.DEBUG() returns.
                    applyLogLevel();
                    // 远程配置可能改了列表地址：通知重拉
                    ChannelRepository.notifyListUrlMaybeChanged();
                    // 复用本次配置中的更新计划
                    try { UpdateManager.checkAndDownload(app, res.plan); }
                    catch (Throwable t) { Log.i(TAG, "更新检查异常: " + t); }
                } catch (Throwable e) {
                    Log.i(TAG, "远程配置流程异常: " + e);
                }
            }
        }, "nbtv-remote-cfg");
        // Daemon, so an unfinished fetch never keeps the VM alive.
        th.setDaemon(true);
        th.start();
        // The prewarm starts without waiting for the remote-config thread, so the two run in
        // parallel.
        prewarmChannelListAsync();
    }

    /**
     * 启动期在后台线程预热频道列表缓存（由 SpeedTune 开关控制）。
     */
    private void prewarmChannelListAsync() {
        // When the switch is off, no thread is created and the cache is filled later on first use.
        if (!SpeedTune.parallelBootFetch()) return;
        final Context app = getApplicationContext();
        Thread th = new Thread(new Runnable() {
            @Override public void run() {
                try { ChannelRepository.prewarmListCache(app); }
                catch (Throwable e) { Log.i(TAG, "列表预热跳过: " + e); }
            }
        }, "nbtv-list-warm");
        th.setDaemon(true);
        th.start();
    }

    /** 根据 PlayerConfig.DEBUG() 设置 ExoPlayer 自身日志粒度。 */
    public static void applyLogLevel() {
        try {
            // DEBUG on means every ExoPlayer log level; otherwise only errors reach logcat.
            if (PlayerConfig.DEBUG()) {
                com.google.android.exoplayer2.util.Log.setLogLevel(com.google.android.exoplayer2.util.Log.LOG_LEVEL_ALL);
            } else {
                com.google.android.exoplayer2.util.Log.setLogLevel(com.google.android.exoplayer2.util.Log.LOG_LEVEL_ERROR);
            }
        } catch (Throwable ignored) { /* 日志级别设不上不影响播放 */ }
    }

    /**
     * Changing this number wipes the channel cache once on the next launch.
     */
    private static final int CACHE_VERSION = 4;

    /**
     * 缓存版本迁移：CACHE_VERSION 变了就把旧的频道缓存和上次频道清掉。
     */
    private void migrateCache() {
        try {
            SharedPreferences sp = getSharedPreferences("nbtv_pref", MODE_PRIVATE);
            // A fresh install reads 0, which differs from 4, so the first launch also runs the
            // removal and stores 4.
            int ver = sp.getInt("cache_version", 0);
            if (ver == CACHE_VERSION) return;
            // Only the channel cache and last channel are dropped, and the new version is written
            // in the same edit, so the wipe happens once per version change.
            sp.edit().remove("channel_cache").remove("last_channel")
                    .putInt("cache_version", CACHE_VERSION).apply();
            Log.i(TAG, "缓存已迁移: " + ver + " -> " + CACHE_VERSION);
        } catch (Throwable ignored) { /* 缓存迁移不能影响启动 */ }
    }

    private void installCrashGuard() {
        final Context appCtx = getApplicationContext();
        // The handler in place before ours is kept so crashes can still be passed on to it.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, final Throwable e) {
                // The report is built and written synchronously on the crashing thread, before
                // anything else can end the process.
                String report = buildReport(e);
                Log.e(TAG, report);
                writeToFile(report);

                try {
                    // Toasts need the main looper, so the toast is posted there rather than shown
                    // from the crashing thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            try {
                                Toast.makeText(appCtx,
                                        "程序遇到问题，已记录日志", Toast.LENGTH_LONG).show();
                            } catch (Throwable ignored) {}
                        }
                    });
                    // A 400 ms pause gives the posted toast a chance to appear before handoff or
                    // process kill.
                    Thread.sleep(400);
                } catch (Throwable ignored) {}

                // 有原处理器就交给它，否则直接结束进程
                if (previous != null) {
                    // Passing on to the earlier handler keeps the system's normal crash handling.
                    previous.uncaughtException(t, e);
                } else {
                    // If there is no earlier handler, the process kills itself, and System.exit(1)
                    // runs only if the kill has not already ended it.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            }
        });
    }

    private String buildReport(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("===== NBTV Crash "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())
                + " =====");
        pw.println("Model: " + Build.MANUFACTURER + " " + Build.MODEL);
        pw.println("Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        // Writes the full stack trace, including causes, after the header lines.
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    private void writeToFile(String content) {
        FileWriter fw = null;
        try {
            // Uses external app storage when it is available and falls back to the internal files
            // dir.
            File dir = getExternalFilesDir(null);
            if (dir == null) dir = getFilesDir();
            File log = new File(dir, "crash.log");
            // Caps the log: once crash.log exceeds 204800 bytes it is deleted, so the next report
            // starts a new file instead of growing without end.
            if (log.length() > 200 * 1024) log.delete();
            // The true flag opens in append mode, so each crash adds to the existing reports.
            fw = new FileWriter(log, true);
            fw.write(content);
            fw.write("\n");
            fw.flush();
        } catch (Throwable ignored) {
            // 日志落不了盘不能再触发别的异常
        } finally {
            // Closed in finally so the file handle is released even when a write throws.
            try { if (fw != null) fw.close(); } catch (Throwable ignored) {}
        }
    }
}

/*
 * Runs the background update flow and remembers its outcome. checkAndDownload asks UpdatePlan
 * whether the remote plan offers a newer build, skips a version the user chose to ignore,
 * downloads through ApkDownloader and stores the ready package. The ready package is kept both in
 * a volatile field and in the nbtv_pref preferences, so pending() can rebuild it after a process
 * restart. consume() ends a prompt by clearing that record, first storing the version as ignored
 * if asked. Most steps write a readable note to preferences, which lastNote() returns.
 */
package com.pelrotec.livetv.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;

public final class UpdateManager {
    private UpdateManager() {}

    private static final String TAG = "NBTV";

    public static final String KEY_READY_PATH = "update_ready_path";
    public static final String KEY_READY_CODE = "update_ready_code";
    public static final String KEY_READY_NAME = "update_ready_name";
    public static final String KEY_LAST_NOTE = "update_last_note";
    public static final String KEY_IGNORED_CODE = "update_ignored_code";

    /**
     * In-memory copy of the ready package. pending() checks it first and drops it once its file no
     * longer exists.
     */
    private static volatile ApkDownloader.Ready sReady;

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("nbtv_pref", Context.MODE_PRIVATE);
    }

    public static void checkAndDownload(Context ctx, RemoteConfig.Plan plan) {
        if (ctx == null) return;
        // Fall back to the given context if the application context can't be obtained
        Context app = ctx;
        try {
            app = ctx.getApplicationContext();
        } catch (Throwable ignored) {}
        try {
            // A failed read yields 0, which UpdatePlan.decide rejects, so no download starts.
            int myCode = myVersionCode(app);
            String remoteUrl = ChannelRepository.remoteConfigUrl();
            UpdatePlan.Result decision = UpdatePlan.decide(plan, myCode, remoteUrl);
            Log.i(TAG, decision.toString());
            if (!decision.needUpdate) {
                markLastNote(app, decision.reason);
                return;
            }
            // Only one ignored version code is stored, so skipping a later build replaces the
            // earlier one.
            if (isIgnored(app, decision.versionCode)) {
                Log.i(TAG, "v" + decision.versionName + " 已被用户跳过，不再下载");
                markLastNote(app, "已跳过 v" + decision.versionName);
                return;
            }
            // A null result means no package was produced, and only a non-null one is recorded for
            // the install prompt.
            ApkDownloader.Ready ready = ApkDownloader.download(app, decision);
            if (ready != null) {
                setReady(app, ready);
                markLastNote(app, "已下载 v" + ready.versionName + "，返回首页将提示安装");
            } else {
                markLastNote(app, "更新包下载失败");
            }
        } catch (Throwable t) {
            Log.w(TAG, "更新流程异常: " + t);
        }
    }

    public static ApkDownloader.Ready pending(Context ctx) {
        ApkDownloader.Ready r = sReady;
        if (r != null) {
            if (r.exists()) return r;
            sReady = null;
        }
        if (ctx == null) return null;
        try {
            SharedPreferences sp = sp(ctx);
            String path = sp.getString(KEY_READY_PATH, null);
            if (path == null) return null;
            int code = sp.getInt(KEY_READY_CODE, 0);
            String name = sp.getString(KEY_READY_NAME, "");
            // The size is not persisted, so it is recomputed from the file; File.length returns 0
            // for a missing file.
            long size = new File(path).length();
            ApkDownloader.Ready restored = new ApkDownloader.Ready(path, code, name, size);
            // A stale record whose file is gone is erased, so later calls return null without
            // rebuilding it again.
            if (!restored.exists()) {
                clearReady(ctx);
                return null;
            }
            sReady = restored;
            return sReady;
        } catch (Throwable t) {
            return null;
        }
    }

    public static void consume(Context ctx, boolean ignoreThisVersion) {
        if (ctx == null) return;
        ApkDownloader.Ready pending = pending(ctx);
        // The version comes from the pending package, so with nothing pending nothing is marked
        // ignored. The record is cleared either way.
        if (ignoreThisVersion && pending != null) {
            try {
                sp(ctx).edit().putInt(KEY_IGNORED_CODE, pending.versionCode).apply();
                markLastNote(ctx, "已跳过 v" + pending.versionName);
            } catch (Throwable ignored) {}
        }
        clearReady(ctx);
    }

    public static boolean isIgnored(Context ctx, int versionCode) {
        // Non-positive codes never match, so the 0 default used when nothing was ignored never
        // counts as ignored.
        if (ctx == null || versionCode <= 0) return false;
        try {
            return sp(ctx).getInt(KEY_IGNORED_CODE, 0) == versionCode;
        } catch (Throwable t) {
            return false;
        }
    }

    public static int ignoredCode(Context ctx) {
        if (ctx == null) return 0;
        try {
            return sp(ctx).getInt(KEY_IGNORED_CODE, 0);
        } catch (Throwable t) {
            return 0;
        }
    }

    public static String lastNote(Context ctx) {
        if (ctx == null) return "";
        try {
            String s = sp(ctx).getString(KEY_LAST_NOTE, "");
            return s == null ? "" : s;
        } catch (Throwable t) {
            return "";
        }
    }

    private static void setReady(Context ctx, ApkDownloader.Ready r) {
        // Memory is set before the preferences, whose apply() writes to disk asynchronously, so
        // pending() in this process sees the package at once.
        sReady = r;
        try {
            sp(ctx).edit()
                    .putString(KEY_READY_PATH, r.path)
                    .putInt(KEY_READY_CODE, r.versionCode)
                    .putString(KEY_READY_NAME, r.versionName)
                    .apply();
        } catch (Throwable ignored) {}
    }

    private static void clearReady(Context ctx) {
        sReady = null;
        try {
            sp(ctx).edit()
                    .remove(KEY_READY_PATH)
                    .remove(KEY_READY_CODE)
                    .remove(KEY_READY_NAME)
                    .apply();
        } catch (Throwable ignored) {}
    }

    private static void markLastNote(Context ctx, String note) {
        try {
            sp(ctx).edit().putString(KEY_LAST_NOTE, note == null ? "" : note).apply();
        } catch (Throwable ignored) {}
    }

    public static int myVersionCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionCode;
        } catch (Throwable t) {
            Log.w(TAG, "读取本机版本号失败: " + t);
            return 0;
        }
    }

    public static String myVersionName(Context ctx) {
        try {
            String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Throwable t) {
            return "";
        }
    }
}

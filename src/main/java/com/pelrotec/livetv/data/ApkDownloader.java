/*
 * Downloads the APK named by an UpdatePlan.Result into the app files directory and keeps it, once
 * checked, as update-<versionCode>.apk for a later install. download first reuses an existing file
 * that verifies; otherwise it deletes other update-* files and streams into a .part file. It
 * rejects short or truncated bodies, then checks package name, versionCode and signatures through
 * PackageManager. It renames the .part file, or copies it when the rename fails. A failed step
 * deletes the temporary file and returns null. Every call blocks on file or network I/O.
 */
package com.pelrotec.livetv.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台静默下载更新 APK（不安装，只拉到应用目录备用）。
 *
 * <p>本类只管下载与校验，安装交给 {@link UpdateManager}。
 *
 * <h3>完整性校验</h3>
 * 下完后用 {@link PackageManager#getPackageArchiveInfo} 解析验证：
 * 包名要和本机一致、版本号要和云端期望一致、签名要和本机一致。不一致就直接丢弃，
 * 绝不把一个解析不了或装不上的 APK 留下。
 *
 * <p><b>只用 HttpURLConnection + File IO，零新依赖。</b>
 */
public final class ApkDownloader {

    private static final String TAG = "NBTV";
    /** 更新包文件前缀，便于 {@link #cleanOld} 只清自己产的文件。 */
    private static final String PREFIX = "update-";
    /**
     * The separate suffix means readyFor, which only looks for the final .apk name, never sees a
     * half-written or unverified download.
     */
    private static final String PART = ".part";

    /**
     * Milliseconds: 10 s to connect, then 15 s allowed between reads.
     */
    private static final int CONNECT_TIMEOUT = 10_000;
    private static final int READ_TIMEOUT = 15_000;
    /** 小于这个大小的"下载"多半是错误页，直接判失败。 */
    private static final long MIN_APK_BYTES = 100L * 1024L;
    /**
     * Progress is logged every 512 KiB written.
     */
    private static final long LOG_STEP = 512L * 1024L;

    private ApkDownloader() {}

    /**
     * 已下载好的更新包信息；{@code path} 可能已失效（被系统清理/用户删了），
     * 用前先 {@link #exists()} 一下。
     */
    public static final class Ready {
        public final String path;
        public final int versionCode;
        public final String versionName;
        public final long size;

        public Ready(String path, int versionCode, String versionName, long size) {
            this.path = path;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.size = size;
        }

        /** 文件还在不在（被 {@link #cleanOld} 或系统清理掉就不在了）。 */
        public boolean exists() {
            // A null path, or a path that is no longer a regular file, reports false.
            try { return path != null && new File(path).isFile(); } catch (Throwable ignored) { return false; }
        }

        @Override public String toString() {
            return "更新包就绪 v" + versionName + " (" + versionCode + ") " + size + "B @ " + path;
        }
    }

    /**
     * 下载 {@code plan} 要求的版本。同步阻塞，<b>必须在后台线程调用</b>。
     *
     * <p>幂等：若该版本已有校验通过的文件，直接返回不重复下。
     * 返回 null = 没下（无需更新 / 目录不可用 / 下载或校验失败）。
     */
    public static Ready download(Context ctx, UpdatePlan.Result plan) {
        // Returns null when there is no plan or no update is needed, before touching the disk.
        if (ctx == null || plan == null || !plan.needUpdate) return null;

        // 已经下好同版本 → 不重复下（幂等，省流量）
        Ready ready = readyFor(ctx, plan.versionCode, plan.versionName);
        // readyFor already deleted any same-version file that failed verification, so past this
        // point a fresh download is needed.
        if (ready != null) {
            Log.i(TAG, "已有可用更新包，跳过下载: " + ready);
            return ready;
        }

        File dir = updateDir(ctx);
        if (dir == null) {
            Log.w(TAG, "下载目录不可用，跳过更新");
            return null;
        }
        // For versionCode 42 these are update-42.apk and update-42.apk.part.
        File target = new File(dir, PREFIX + plan.versionCode + ".apk");
        File tmp = new File(dir, PREFIX + plan.versionCode + ".apk" + PART);
        long t0 = System.currentTimeMillis();
        try {
            // 清掉同前缀旧文件（只留当前要下的这个），避免几个版本的包堆积占存储
            cleanOld(ctx, plan.versionCode);
            Log.i(TAG, "开始下载更新包: " + plan.url + " → " + target.getName());
            DiagLog.net("开始下载更新包 v" + plan.versionName);
            // On a failed fetch the partial .part file is removed so it cannot be mistaken for a
            // finished download.
            if (!fetch(plan.url, tmp, plan.versionName)) {
                delete(tmp);
                return null;
            }
            // 完整性校验：解析包、比包名+版本+签名
            String err = verify(ctx, tmp, plan.versionCode);
            if (err != null) {
                Log.w(TAG, "更新包校验未通过（" + err + "），已丢弃");
                DiagLog.error("更新包校验未通过：" + err);
                delete(tmp);
                return null;
            }
            // 改名成正式文件，改名失败则复制
            delete(target);
            // renameTo is platform-dependent and can fail, so the fallback copies the bytes and
            // then removes the temp file; target was deleted first so either path starts from no
            // file.
            if (!tmp.renameTo(target)) {
                if (!copyTo(tmp, target)) { delete(tmp); Log.w(TAG, "更新包落盘失败"); return null; }
                delete(tmp);
            }
            // Size is read from the final file after the move, not from the download count.
            Ready done = new Ready(target.getAbsolutePath(), plan.versionCode, plan.versionName, target.length());
            Log.i(TAG, "更新包下载完成（" + (System.currentTimeMillis() - t0) + "ms）: " + done);
            DiagLog.net("更新包下载完成 v" + plan.versionName + "，" + done.size + "B");
            return done;
        } catch (Throwable t) {
            Log.w(TAG, "下载更新包异常: " + t);
            DiagLog.error("下载更新包异常：" + t);
            delete(tmp);
            return null;
        }
    }

    /**
     * 本地是否已有 {@code versionCode} 版本且校验通过的更新包；校验不过的会被删掉。
     */
    public static Ready readyFor(Context ctx, int versionCode, String versionName) {
        try {
            File dir = updateDir(ctx);
            if (dir == null) return null;
            File f = new File(dir, PREFIX + versionCode + ".apk");
            if (!f.isFile()) return null;
            // A file that fails verification is deleted so the next download starts clean;
            // versionName is only carried into Ready and is never checked.
            if (verify(ctx, f, versionCode) != null) { delete(f); return null; }
            return new Ready(f.getAbsolutePath(), versionCode, versionName, f.length());
        } catch (Throwable ignored) { return null; }
    }

    /**
     * 清理旧更新包：删掉所有前缀匹配但版本号 != {@code keepVersionCode} 的文件。
     * 传 -1 即全清。
     */
    public static void cleanOld(Context ctx, int keepVersionCode) {
        try {
            File dir = updateDir(ctx);
            if (dir == null) return;
            File[] files = dir.listFiles();
            if (files == null) return;
            // With keep -1 the name is update--1.apk, which no real file matches, so every
            // update-* file, .part files included, is deleted.
            String keepName = PREFIX + keepVersionCode + ".apk";
            for (File f : files) {
                String n = f.getName();
                // Files without the prefix are never touched, so other files in the shared
                // directory are kept.
                if (n.startsWith(PREFIX) && !n.equals(keepName)) delete(f);
            }
        } catch (Throwable ignored) {}
    }

    /** 全清所有更新包。 */
    public static void cleanAll(Context ctx) { cleanOld(ctx, -1); }

    // ================= 内部实现 =================

    /**
     * 用 HttpURLConnection 跟随重定向拉文件到 {@code out}。
     * @return true=拉完（大小合理）；false=失败 / 太小 / 被截断。
     */
    private static boolean fetch(String url, File out, String expectVersion) {
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("User-Agent", PlayerConfig.UA());
            conn.setRequestProperty("Accept", "*/*");
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            // Any status from 200 through 399 passes; anything else returns false before a file is
            // opened.
            if (code < 200 || code >= 400) {
                Log.w(TAG, "下载更新包失败 HTTP " + code + ": " + url);
                DiagLog.error("下载更新包失败 HTTP " + code);
                return false;
            }
            // getContentLength returns -1 when the length is unknown, and in that case the
            // completeness check below is skipped.
            long total = conn.getContentLength();
            in = conn.getInputStream();
            fos = new FileOutputStream(out);

            byte[] buf = new byte[64 * 1024];
            long written = 0, lastLog = 0;
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                fos.write(buf, 0, n);
                written += n;
                // With full 64 KiB reads, a log line appears every 8 reads.
                if (written - lastLog >= LOG_STEP) {
                    lastLog = written;
                    Log.i(TAG, "下载中 " + (written / 1024) + "KB" + (total > 0 ? " / " + (total / 1024) + "KB" : ""));
                }
            }
            fos.flush();
            // Closed and set to null before the checks, so the file is fully flushed to disk for
            // verify and finally does not close it twice.
            fos.close(); fos = null;

            // The floor is 102400 bytes, so a 5 KB HTML error page returned with status 200 fails
            // here.
            if (written < MIN_APK_BYTES) {
                Log.w(TAG, "下载内容过小（" + written + "B），判为异常");
                return false;
            }
            // Runs only when the server sent a length; for example, 3 MB received of a declared 8
            // MB counts as truncated.
            if (total > 0 && written != total) {
                Log.w(TAG, "下载不完整: " + written + " / " + total);
                return false;
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "下载更新包异常: " + t);
            return false;
        } finally {
            try { if (fos != null) fos.close(); } catch (Throwable ignored) {}
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
            try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * 校验下载包：用 PackageManager 解析，要求
     * <ol>
     *   <li>能被解析成 APK（文件完整、确实是 APK）</li>
     *   <li>包名 == 本应用包名（不能装成别的 App）</li>
     *   <li>versionCode == 云端期望的版本</li>
     *   <li>签名与本机已装同包一致（不同签名无法覆盖安装）</li>
     * </ol>
     *
     * @return null=通过；非空=失败原因。
     */
    static String verify(Context ctx, File apk, int expectCode) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // GET_SIGNATURES is required, or the signatures array is not filled in for the
            // comparison below.
            PackageInfo pi = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (pi == null) return "文件无法解析（可能下载不完整或不是 APK）";
            if (!ctx.getPackageName().equals(pi.packageName)) return "包名不符（" + pi.packageName + "）";
            // versionCode must match exactly, so a newer or older build from the same URL is
            // rejected.
            if (pi.versionCode != expectCode) return "版本号不符（包内 " + pi.versionCode + "，期望 " + expectCode + "）";

            // 签名比对：与本机已装同包的签名集合比
            PackageInfo cur = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // Without the installed app's signatures there is nothing to compare against, so the
            // file is rejected.
            if (cur == null || cur.signatures == null || cur.signatures.length == 0) return "无法读取本机签名";
            // Signatures are compared by count and then position by position, so the same set in a
            // different order also fails.
            if (pi.signatures == null || pi.signatures.length != cur.signatures.length) return "签名数量不符";
            for (int i = 0; i < cur.signatures.length; i++) {
                if (!cur.signatures[i].equals(pi.signatures[i])) return "签名不一致（无法覆盖安装）";
            }
            return null;
        } catch (Throwable t) {
            // Any exception becomes a reason string, so callers treat it like any other failure
            // and delete the file.
            return "校验异常：" + t;
        }
    }

    /** 更新包存放目录（外部应用目录，不可用时退回内部 files 目录）。 */
    public static File updateDir(Context ctx) {
        try {
            // getExternalFilesDir returns null when external storage is unavailable, so internal
            // storage is used instead.
            File dir = ctx.getExternalFilesDir(null);
            if (dir == null) dir = ctx.getFilesDir();
            if (dir == null) return null;
            // Creates the directory when it is missing; if that fails, callers see null and skip
            // the update.
            if (!dir.exists() && !dir.mkdirs()) return null;
            return dir;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Returns true only after every byte has been written and flushed; any exception returns
     * false.
     */
    private static boolean copyTo(File src, File dst) {
        FileOutputStream out = null; InputStream in = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] b = new byte[64 * 1024]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            out.flush();
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
        }
    }

    private static void delete(File f) {
        // The result of delete is ignored, so a file that cannot be removed stays without any
        // report.
        try { if (f != null && f.exists()) f.delete(); } catch (Throwable ignored) {}
    }
}

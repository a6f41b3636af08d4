/*
 * Starts installing a downloaded APK from an Activity and returns an Outcome that tells the caller
 * which screen it opened. On API 26 and above, if the app may not yet request package installs, it
 * opens this package's unknown-sources settings page and stops there. The caller must then call
 * install again once access is granted. Otherwise it exposes the file through a FileProvider
 * content URI and launches the system installer with it.
 */
package com.pelrotec.livetv.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 调起系统安装界面安装已下载的更新包（ApkDownloader.updateDir 下）。
 * Android 8.0+ 未获「安装未知应用」授权时，先打开授权页。
 */
public final class ApkInstaller {

    private static final String TAG = "NBTV_INSTALL";

    private ApkInstaller() {}

    /** 两个都为 false 即失败。 */
    public static final class Outcome {
        public boolean wentToInstall;
        public boolean askedForPermission;
    }

    public static Outcome install(Activity a, String apkPath) {
        Outcome o = new Outcome();
        // A null activity or path returns an Outcome with both flags false, which is the failure
        // result.
        if (a == null || apkPath == null) return o;
        try {
            if (Build.VERSION.SDK_INT >= 26 && !a.getPackageManager().canRequestPackageInstalls()) {
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName()));
                a.startActivity(i);
                o.askedForPermission = true;
                return o;
            }
            Uri uri = FileProvider.getUriForFile(a,
                    a.getPackageName() + ".fileprovider", new File(apkPath));  // 与清单一致
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, which it could not read from
            // this app's private storage otherwise.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(i);
            o.wentToInstall = true;
        } catch (Throwable t) {
            // Any throwable, such as a provider authority mismatch or no activity to handle the
            // intent, is only logged and leaves both flags false.
            Log.w(TAG, "调起安装失败：" + t);
        }
        return o;
    }
}

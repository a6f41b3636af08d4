/*
 * Runs the update flow against a shadow package manager. Once the start-up check has left a note,
 * the installed app and the downloaded file are given signatures, the remote plan is checked and
 * downloaded, and a fresh MainActivity shows the result. A matching signature must produce an
 * offer whose positive button starts the installer. A differing one must produce neither a pending
 * update nor a dialog.
 */
package com.pelrotec.livetv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.pelrotec.livetv.AppTest;
import com.pelrotec.livetv.data.ApkDownloader;
import com.pelrotec.livetv.data.RemoteConfigApplier;
import com.pelrotec.livetv.data.UpdateManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

/**
 * remote.json offers update.apk (versionCode 2); the package manager is told the signatures a
 * device would read from the installed app and from the downloaded file.
 */
public class UpdateTest extends AppTest {

    private static MainActivity downloadThenResumeHome(String fileSignature) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The start chain's own attempt ends first: the host reads no signatures from the file.
        for (int i = 0; i < 100 && UpdateManager.lastNote(app).isEmpty(); i++) runFor(50);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The installed package's signature, which each test compares with the file's.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b0c")};
        pm.setCanRequestPackageInstalls(true);
        PackageInfo file = new PackageInfo();
        file.packageName = app.getPackageName();
        file.versionCode = 2;
        file.signatures = new Signature[] {new Signature(fileSignature)};
        // The same archive info answers for both the partial and the final file name, so whichever
        // path is read gets it.
        for (String name : new String[] {"update-2.apk.part", "update-2.apk"}) {
            pm.setPackageArchiveInfo(new File(ApkDownloader.updateDir(app), name).getAbsolutePath(), file);
        }
        // fetchAndApply reads remote.json afresh, and its plan drives the download of update.apk.
        UpdateManager.checkAndDownload(app, RemoteConfigApplier.fetchAndApply(app).plan);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void verifiedUpdateIsOfferedAndHandedToTheInstaller() throws Exception {
        MainActivity a = downloadThenResumeHome("0a0b0c");
        assertTrue(served().contains("GET /update.apk"));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        // The installer intent views the APK type through a content URI with read permission
        // granted.
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("application/vnd.android.package-archive", it.getType());
        assertEquals("content", it.getData().getScheme());
        assertTrue((it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        UpdateManager.consume(a, false);
    }

    @Test
    public void wronglySignedUpdateIsRefused() throws Exception {
        // Differs from the installed signature, so the download is refused.
        MainActivity a = downloadThenResumeHome("0d0e0f");
        assertNull(UpdateManager.pending(a));
        assertNull(ShadowDialog.getLatestDialog());
    }
}

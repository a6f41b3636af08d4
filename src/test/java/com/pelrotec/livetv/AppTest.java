package com.pelrotec.livetv;

import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Base of the app's tests: the stand-in server of stubs/ answers on 127.0.0.1:18080 and :80 (the
 * addresses the pom points the app at) before Robolectric creates the App.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final String LOG = "standin.log";

    @BeforeClass
    public static void standIn() throws Exception {
        if (System.getProperties().get(LOG) != null) return;
        try {
            StandInServer s = new StandInServer(new File("stubs/data"), 18080, 80);
            // Shared through the system properties: each Robolectric sandbox loads this class anew.
            System.getProperties().put(LOG, s.log);
        } catch (java.net.BindException alreadyRunning) {
            System.getProperties().put(LOG, new ArrayList<String>());
        }
    }

    /** Requests the stand-in server has served, as "GET /path?query". */
    @SuppressWarnings("unchecked")
    public static List<String> served() {
        synchronized (System.getProperties().get(LOG)) {
            return new ArrayList<>((List<String>) System.getProperties().get(LOG));
        }
    }

    /** Lets the app's threads do their work and their results reach the main looper. */
    public static void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** What a device's window does once the player's SurfaceView is on screen. */
    public static void surfaceUp(android.app.Activity a) {
        android.view.SurfaceView v = a.findViewById(R.id.surface);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(v).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceCreated(h);
    }

    /** A home card clicked, and the player it starts brought up with its surface. */
    public static com.pelrotec.livetv.ui.PlayerActivity openPlayer(int card) throws InterruptedException {
        com.pelrotec.livetv.ui.MainActivity a =
                org.robolectric.Robolectric.buildActivity(com.pelrotec.livetv.ui.MainActivity.class).setup().get();
        runFor(2500);   // the stand-in's list has come
        ((android.view.ViewGroup) a.findViewById(R.id.card_row)).getChildAt(card).performClick();
        android.content.Intent it = shadowOf(a).getNextStartedActivity();
        com.pelrotec.livetv.ui.PlayerActivity p = org.robolectric.Robolectric
                .buildActivity(com.pelrotec.livetv.ui.PlayerActivity.class, it).setup().get();
        surfaceUp(p);
        return p;
    }

    /** The first view under root whose text holds the words, or its nearest clickable ancestor. */
    public static android.view.View row(android.view.View root, String words) {
        android.view.View v = findText(root, words);
        while (v != null && !v.hasOnClickListeners() && v.getParent() instanceof android.view.View) {
            v = (android.view.View) v.getParent();
        }
        return v;
    }

    /** Clicks what row() finds; false when nothing holds the words. */
    public static boolean clickText(android.view.View root, String words) {
        android.view.View v = row(root, words);
        return v != null && v.performClick();
    }

    public static android.view.View findText(android.view.View root, String words) {
        if (root instanceof android.widget.TextView
                && ((android.widget.TextView) root).getText().toString().contains(words)) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View f = findText(g.getChildAt(i), words);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The window of the dialog shown last. */
    public static android.view.View lastDialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The device is a TV box (UI mode television), driven by a remote. */
    public static void tv() {
        UiModeManager ui = (UiModeManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }
}

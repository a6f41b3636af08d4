package com.pelrotec.livetv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrotec.livetv.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;


/**
 * The app's start in its host here: Robolectric creates the manifest's App, launches and resumes
 * MainActivity and runs the main looper for some seconds of real time, with the stand-in server
 * of stubs/ answering on 127.0.0.1 (unless one already runs there). Then it prints the visible
 * texts of the screen and writes target/start.png. Run: see README ("Start").
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        tv();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(Long.getLong("start.seconds", 8) * 1000);
        View root = a.getWindow().getDecorView();
        System.out.println("==== screen texts ====");
        printTexts(root);
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot: target/start.png");
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println(t.toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}

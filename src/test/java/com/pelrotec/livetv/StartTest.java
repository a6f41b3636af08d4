package com.pelrotec.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.pelrotec.livetv.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsAndHomeShowsFourCards() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout row = a.findViewById(R.id.card_row);
        assertEquals(4, row.getChildCount());
    }
}

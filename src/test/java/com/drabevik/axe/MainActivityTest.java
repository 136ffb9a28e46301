/*
 * Drives MainActivity through the ScreensDriver helpers and checks which BaseView ends up shown
 * and live after launch extras, back presses and screen switches. A PNG is saved at each
 * checkpoint.
 */
package com.drabevik.axe;

import android.view.View;

import com.drabevik.axe.views.AlarmsListView;
import com.drabevik.axe.views.BaseView;
import com.drabevik.axe.views.MainScreenView;
import com.drabevik.axe.views.SettingsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.drabevik.axe.views.ScreensDriver.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * View ids by which the alarms and settings buttons are looked up.
     */
    static final int BTN_ALARMS = 31415901, BTN_SETTINGS = 31415902;

    @Test
    public void showViewExtraOpensThatScreen() throws Exception {
        // Each view id from 0 to 4 must open that screen and leave it live.
        for (int v = 0; v <= 4; v++) {
            MainActivity a = start(v).get();
            assertEquals(v, shown(a).getViewTypeId());
            assertTrue(shown(a).isLive());
            png(a, "start-" + v);
        }
        // settings opened from outside go back to the main screen built beneath them
        MainActivity a = start(1).get();
        back(a, 2000);
        assertTrue(shown(a) instanceof MainScreenView && shown(a).isLive());
        png(a, "start-1-back");
    }

    @Test
    public void backAndSwitchAnimationsEndOnTheRightScreen() throws Exception {
        MainActivity a = start(-1).get();
        View main = shown(a);
        tap(a, BTN_SETTINGS);
        BaseView settings = shown(a);
        assertTrue(settings instanceof SettingsView && settings.isLive());
        // The main screen stays attached but hidden under settings.
        assertEquals(View.GONE, main.getVisibility());

        back(a, 2000);
        assertSame(main, shown(a));
        assertTrue(((BaseView) main).isLive());
        // Going back also detaches the settings screen.
        assertNull(settings.getParent());
        png(a, "back-to-main");

        // back before the alarm list has slid in ends the switch at once on a live main screen
        a.findViewById(BTN_ALARMS).performClick();
        back(a, 2000);
        assertSame(main, shown(a));
        assertTrue(((BaseView) main).isLive());
        // The alarm list's text must be gone from the window.
        assertFalse(texts(a.getWindow().getDecorView()).contains("ALARMS|"));

        // Back on the main screen finishes the activity.
        back(a, 0);
        assertTrue(a.isFinishing());
    }
}

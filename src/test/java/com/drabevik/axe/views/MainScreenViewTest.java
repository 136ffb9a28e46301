/*
 * Starts MainActivity through ScreensDriver, with the cached alarm list cleared, and checks the
 * main screen. The checks cover the clock class and date chosen by the clock type and time format
 * settings, the next-alarm row's switch and tap, dimming by a downward swipe, the buttons hiding
 * after idle time, and the rate-prompt counter in preferences. seedAlarm writes a saved list
 * before start, so the row has an alarm to show. Views are found by fixed numeric ids and read
 * with texts.
 */
package com.drabevik.axe.views;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.drabevik.axe.MainActivity;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.settings.AlarmsFileIO;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.views.clocks.DarkAnalogClockDrawer;
import com.drabevik.axe.views.clocks.DarkDigitalClock;
import com.drabevik.axe.views.clocks.LightAnalogClockDrawer;
import com.drabevik.axe.views.clocks.LightDigitalClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import static com.drabevik.axe.views.ScreensDriver.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenViewTest {
    /**
     * Ids the main screen gives its two buttons and the next-alarm row's switch and text, looked
     * up with findViewById.
     */
    static final int BTN_ALARMS = 31415901, BTN_SETTINGS = 31415902, NEXT_SWITCH = 31415904, NEXT_TEXT = 31415905;

    /** An alarm at 7:30 named Work, switched on, in the saved list as the editor leaves it. */
    static Alarm seedAlarm() {
        Alarm al = Alarm.createDefaultAlarm();
        al.setId(0);
        al.setHours(7);
        al.setMinutes(30);
        al.setName("Work");
        // The next trigger time is filled in before the alarm is written, since the main screen
        // lists it as the next alarm.
        al.calculateAlarmTime(true);
        android.content.Context dp = RuntimeEnvironment.getApplication().createDeviceProtectedStorageContext();
        // The list is written to the device-protected storage's files directory under the
        // temp-alarms name, which the started activity loads.
        AlarmsFileIO.writeToFile(new java.io.File(dp.getFilesDir(), AlarmsFileIO.USER_TEMP_ALARMS_FILE), dp,
                new java.util.ArrayList<>(java.util.List.of(al)));
        return al;
    }

    static Class<?> clockOf(MainActivity a) {
        // Reads the shown screen's private clockController field by reflection and returns its
        // class.
        return ReflectionHelpers.getField(shown(a), "clockController").getClass();
    }

    @Test
    public void clockFollowsClockTypeAndTimeFormat() throws Exception {
        Class<?>[] clocks = { DarkAnalogClockDrawer.class, LightAnalogClockDrawer.class, DarkDigitalClock.class, LightDigitalClock.class };
        for (int ct = 0; ct < 4; ct++) {
            // tf alternates 0, 1, 0, 1, so across the four clock types both time formats are
            // covered.
            int tf = ct % 2;
            AppSettings.savePreference(RuntimeEnvironment.getApplication(), AppSettings.SETTINGS_ID_CLOCK_TYPE, ct);
            AppSettings.savePreference(RuntimeEnvironment.getApplication(), AppSettings.SETTINGS_ID_TIME_FORMAT, tf);
            MainActivity a = start(-1).get();
            assertEquals(clocks[ct], clockOf(a));
            // Only the digital types, 2 and 3, have digits that must be waited for.
            assertTrue(ct < 2 || digitsDrawn(a));
            String date = AppSettings.getClockDate(tf, System.currentTimeMillis());
            // Both sides are upper-cased, so the date matches regardless of case.
            assertTrue(texts(shown(a)).toUpperCase().contains(date.toUpperCase()));
            Bitmap b = png(a, "main-clock" + ct + "-tf" + tf);
            // dark clocks on black, light ones on white
            int corner = b.getPixel(2, b.getHeight() - 2) & 0xFFFFFF;
            // A packed RGB value below 0x202020 counts as black, which should hold only for types
            // 0 and 2.
            assertEquals(ct == 0 || ct == 2, corner < 0x202020);
        }
    }

    @Test
    public void nextAlarmRowSwitchesTheAlarmAndOpensIt() throws Exception {
        Alarm al = seedAlarm();
        MainActivity a = start(-1).get();
        assertEquals("7:30 AM\nWork|", texts(a.findViewById(NEXT_TEXT)));
        CompoundButton sw = a.findViewById(NEXT_SWITCH);
        assertTrue(sw.isChecked());

        // Switching off updates the in-memory list at once, while the file catches up later.
        tap(a, NEXT_SWITCH);
        assertFalse(TheHive.get().isAlarmActive(a, al.getId()));
        // Polls up to 100 times, 40 ms apart (about 4 s), until the saved copy reads inactive.
        for (int i = 0; i < 100 && AlarmsFileIO.loadAlarms(a).get(0).isActive(); i++)
            Thread.sleep(40); // the list is written on its own thread
        assertFalse(AlarmsFileIO.loadAlarms(a).get(0).isActive());
        png(a, "main-next-alarm-off");

        // Tapping the row text opens the editor on that same alarm.
        tap(a, NEXT_TEXT);
        BaseView edit = shown(a);
        assertTrue(edit instanceof EditAlarmView);
        assertEquals(al.getId(), ((EditAlarmView) edit).getOriginalAlarmId());
    }

    @Test
    public void swipeDownDimsTheScreen() throws Exception {
        MainActivity a = start(-1).get();
        View root = a.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        // A press at (160, 100) followed by moves 20 px apart down to y = 300, with 50 ms of idle
        // after each so every move is handled before the next.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 100, 0));
        for (int y = 120; y <= 300; y += 20) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 160, y, 0));
            idle(50);
        }
        float br = a.getWindow().getAttributes().screenBrightness;
        // Brightness is a fraction strictly between 0 and 1 and is shown as a percentage, so 0.42
        // shows as 42%.
        assertTrue(br > 0 && br < 1);
        assertTrue(texts(shown(a)).contains((int) (br * 100) + "%|"));
        png(a, "main-brightness");
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 160, 300, 0));
        // After the finger lifts and 500 ms pass, the percentage is gone.
        idle(500);
        assertFalse(texts(shown(a)).contains("%|"));
    }

    @Test
    public void buttonsHideAfterTenSecondsAndAnyKeyBringsThemBack() throws Exception {
        MainActivity a = start(-1).get();
        // Eleven seconds is just past the ten-second hide delay.
        idle(11000);
        assertEquals(View.INVISIBLE, a.findViewById(BTN_ALARMS).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(BTN_SETTINGS).getVisibility());
        // Releasing a volume key brings both buttons back.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle(1000);
        assertEquals(View.VISIBLE, a.findViewById(BTN_ALARMS).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(BTN_SETTINGS).getVisibility());
    }

    @Test
    public void ratePromptIsCountedOnEachStartAndAskedOnTheThird() throws Exception {
        int[] expected = { 1, 2, -1, -1 }; // -1: the review flow was requested (the store service answers no)
        for (int n : expected) {
            // Each full start-to-destroy cycle counts as one launch in rtn_rate.
            start(-1).pause().stop().destroy();
            assertEquals(n, prefs().getInt("rtn_rate", 0));
        }
    }
}

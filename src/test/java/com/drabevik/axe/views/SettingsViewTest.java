/*
 * Walks the settings screen opened from the main screen. It picks list choices and toggles rows,
 * then checks the effects that show at once: the next-alarm text and a posted notification. It
 * also checks the stored preferences and the sound-settings intent, then goes back and checks the
 * main screen that the choices shaped. Screen helpers such as start, tap, choose, texts, shown and
 * png come from ScreensDriver. MainScreenViewTest seeds an alarm before the activity starts, and
 * the next-alarm and notification checks rely on it.
 */
package com.drabevik.axe.views;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.Settings;

import com.drabevik.axe.MainActivity;
import com.drabevik.axe.views.clocks.LightDigitalClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import static com.drabevik.axe.views.ScreensDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsViewTest {
    /**
     * View ids of the settings rows, handed to tap and choose.
     */
    static final int CLOCK = 314159102, TIME = 314159103, NOTIFY = 314159104, DATE = 314159105,
            MISSED = 314159106, SOUND = 314159107, NEXT = 314159110, HW = 314159111, CONSENT = 314159112;

    @Test
    public void choicesAreSavedAndAppliedToTheMainScreen() throws Exception {
        // the device's Settings app, which opens the system sound volume
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers an activity that answers ACTION_SOUND_SETTINGS in the default category, so the
        // intent the SOUND row starts resolves in the test package manager and can be read back
        // after the tap.
        ComponentName sound = new ComponentName("com.android.settings", "com.android.settings.SoundSettings");
        pm.addActivityIfNotPresent(sound);
        IntentFilter f = new IntentFilter(Settings.ACTION_SOUND_SETTINGS);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(sound, f);
        MainScreenViewTest.seedAlarm();
        MainActivity a = start(-1).get();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        tap(a, MainScreenViewTest.BTN_SETTINGS);

        choose(a, CLOCK, 3);
        choose(a, TIME, 1);
        // The time format choice applies at once: the main screen's next-alarm text already reads
        // 07:30 for Work.
        assertEquals("07:30\nWork|", texts(a.findViewById(MainScreenViewTest.NEXT_TEXT)));
        choose(a, HW, 1);
        tap(a, DATE);
        tap(a, NEXT);
        tap(a, MISSED);
        tap(a, NOTIFY);
        // NOTIFY flips its row on each tap: after the first tap no notification is posted, and
        // after the second one is posted whose title ends with the alarm's name.
        assertEquals(0, shadowOf(nm).size());
        tap(a, NOTIFY);
        assertTrue(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.title").toString().endsWith("Work"));
        String rows = texts(shown(a));
        assertTrue(rows, rows.contains("CLOCK|LIGHT DIGITAL|TIME FORMAT|24-HOUR|") && rows.contains("VOLUME BUTTONS|STOP|"));
        png(a, "settings-changed");
        SharedPreferences p = prefs();
        assertEquals(3, p.getInt("com.drabevik.axe.sett.ct", -1));
        assertEquals(1, p.getInt("com.drabevik.axe.sett.tf", -1));
        assertEquals(1, p.getInt("com.drabevik.axe.sett.hwbtns", -1));
        // DATE, NEXT and MISSED were each tapped once, so these three read false even against a
        // default of true.
        assertFalse(p.getBoolean("com.drabevik.axe.sett.sd", true));
        assertFalse(p.getBoolean("com.drabevik.axe.sett.showna", true));
        assertFalse(p.getBoolean("com.drabevik.axe.sett.ma", true));
        assertTrue(p.getBoolean("com.drabevik.axe.sett.n", false));

        tap(a, SOUND);
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        tap(a, CONSENT); // the consent service shows its form again; the stand-in closes it

        back(a, 3000);
        assertTrue(digitsDrawn(a));
        BaseView main = shown(a);
        assertTrue(main instanceof MainScreenView && main.isLive());
        assertEquals(LightDigitalClock.class, MainScreenViewTest.clockOf(a));
        // Gone because the NEXT row was turned off; likewise the day text, checked below, is
        // absent because DATE was turned off.
        assertNull(a.findViewById(MainScreenViewTest.NEXT_TEXT));
        String day = com.drabevik.axe.settings.AppSettings.getClockDay(System.currentTimeMillis());
        assertFalse(texts(main).toUpperCase().contains(day.toUpperCase()));
        Bitmap b = png(a, "settings-applied-main");
        // With alpha masked off, a value above 0xE0E0E0 needs a red byte of at least 0xE0, so the
        // bottom-left corner is drawn in a light colour.
        assertTrue((b.getPixel(2, b.getHeight() - 2) & 0xFFFFFF) > 0xE0E0E0);
    }
}

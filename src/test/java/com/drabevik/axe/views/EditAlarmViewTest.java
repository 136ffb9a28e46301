/*
 * Drives the alarm editor through AppDriver from the alarm list. Each test creates or opens an
 * alarm and sets it with the wheels, rows, dialogs and number pad a user would touch. It then taps
 * Done, Cancel or Delete and checks the saved Alarm, the toast, the AlarmManager entry or the list
 * text. Expected times are computed from the wheels' starting values, so the tests hold whatever
 * time the editor starts with. Screenshots are written along the way with png.
 */
package com.drabevik.axe.views;

import static com.drabevik.axe.views.AppDriver.*;
import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.content.pm.PackageInfo;
import android.view.View;

import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.controls.CustomNumberPicker;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.utils.AlarmWeekDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/** The alarm and timer editor, opened from the alarm list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class EditAlarmViewTest {

	@Test
	public void newAlarmThroughTheWheelsAndRows() throws Exception {
		AppDriver d = AppDriver.openList();
		d.click(LIST_NEW);
		List<CustomNumberPicker> w = d.wheels(d.screen()); // hours, minutes, AM/PM
		// The starting values are kept so the expected time can be computed after the turns below.
		int hour = w.get(0).getValue(), minute = w.get(1).getValue(), ampm = w.get(2).getValue();
		// One step up on the hour wheel and two steps down on the minute wheel.
		d.turn(w.get(0), 1);
		d.turn(w.get(1), -2);
		d.type("Gym");
		d.click(EDIT_REPEAT);
		// Rows 0 and 2 of the repeat dialog pick Monday and Wednesday, as the repeatability check
		// below confirms.
		d.clickRow(dialog(), 0);
		d.clickRow(dialog(), 2);
		d.png(dialogView(), "edit-repeat");
		d.clickInDialog("OK");
		d.click(EDIT_SNOOZE);
		// Three steps up on the snooze wheel; the row then reads 12 min.
		d.turn(d.wheels(dialogView()).get(0), 3);
		d.png(dialogView(), "edit-snooze");
		d.clickInDialog("OK");
		// Tapping the vibrate row turns vibration off, so the saved pattern is null.
		d.click(EDIT_VIBRATE);
		assertTrue(d.text(), d.text().contains("|REPEAT|Mon  Wed|SNOOZE|12 min|"));
		d.png("edit-alarm");
		d.click(EDIT_DONE);

		Alarm a = d.saved("Gym");
		// The hour wheel counts 1 to 12, so one step up wraps 12 to 1. AM/PM flips only when the
		// step lands on 12. For example, 11 with ampm 0 gives h12 = 12 and 0 + (1 - 0) * 12 = 12,
		// which is noon; 11 PM gives 0 + 0 = 0, which is midnight.
		int h12 = hour % 12 + 1;
		assertEquals((h12 % 12) + (h12 == 12 ? 1 - ampm : ampm) * 12, a.getHours());
		// Two steps down wrap below zero: adding 58 mod 60 is the same as subtracting 2, so minute
		// 1 gives 59.
		assertEquals((minute + 58) % 60, a.getMinutes());
		assertEquals(AlarmWeekDay.MONDAY | AlarmWeekDay.WEDNESDAY, a.getRepeatability());
		assertEquals(12, a.getSnoozeTimeInMinutes());
		assertNull(a.getVibratePattern());
		assertTrue(a.isActive());
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(a.getExecutionTime());
		// The next trigger falls on the set hour and minute of the local day.
		assertEquals(a.getHours() * 60 + a.getMinutes(), c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
		// That same time was handed to AlarmManager as the next scheduled alarm.
		assertEquals(a.getExecutionTime(), Shadows.shadowOf(d.activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Alarm set for (\\d+ h )?\\d+ min from now"));
		assertTrue(d.text().contains("|Gym|Mon  Tue  Wed  Thu  Fri  Sat  Sun|"));
	}

	@Test
	public void newTimerRefusesZeroTime() throws Exception {
		// the toast tells the time left whether or not the next alarm is shown as a notification
		AppSettings.savePreference(RuntimeEnvironment.getApplication(), AppSettings.SETTINGS_ID_NOTIFICATIONS, false);
		AppDriver d = AppDriver.openList();
		d.click(LIST_NEW);
		d.click(EDIT_TIMER);
		List<CustomNumberPicker> w = d.wheels(d.screen()); // hours, minutes
		assertEquals(0, w.get(0).getValue());
		// A new timer starts at 0 h 1 min; one step down gives zero, which Done refuses with a
		// toast while the editor stays open and nothing is saved.
		assertEquals(1, w.get(1).getValue());
		d.turn(w.get(1), -1);
		d.click(EDIT_DONE);
		assertEquals("Set a time longer than 0 minutes", ShadowToast.getTextOfLatestToast());
		assertTrue(d.screen() instanceof EditAlarmView);
		assertEquals(0, d.saved().size());
		// From 0 h 0 min this makes 1 h 5 min.
		d.turn(w.get(0), 1);
		d.turn(w.get(1), 5);
		d.click(EDIT_REPEAT); // a timer's repeat is a switch
		d.png("edit-timer");
		d.click(EDIT_DONE);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().equals("Timer set for 1 h 5 min from now"));
		// The list row shows the repeat interval, the name and a countdown beginning 01:0.
		assertTrue(d.text(), d.text().contains("|Every 1 h 5 min|Timer 1|01:0"));
		Alarm t = d.saved("Timer 1");
		assertEquals(256, t.getRepeatability());
		// A timer keeps its length in the hour and minute fields: 1 * 60 + 5 = 65.
		assertEquals(65, t.getHours() * 60 + t.getMinutes());
	}

	@Test
	public void rangeThroughTheNumberPad() throws Exception {
		AppDriver d = AppDriver.openList();
		d.click(LIST_NEW);
		d.click(EDIT_RANGE);
		d.click(EDIT_FROM);
		View ok = dialogView().findViewById(PAD_OK);
		// The pad's OK stays disabled until both a time and AM or PM are entered.
		assertFalse(ok.isEnabled()); // no time set
		// Keys 1, 1, 3, 0 enter 11:30.
		for (String k : new String[] { "1", "1", "3", "0" }) d.clickInDialog(k);
		assertFalse(ok.isEnabled()); // AM or PM not chosen
		d.clickInDialog("PM");
		d.png(dialogView(), "edit-pad");
		d.click(ok);
		// Setting FROM also moved TO to ten minutes later, 11:40 PM.
		assertTrue(d.text(), d.text().contains("|FROM|11:30 PM|TO|11:40 PM|"));
		d.click(EDIT_TO); // past midnight: the range runs into the next day
		for (String k : new String[] { "1", "2", "1", "5", "AM" }) d.clickInDialog(k);
		d.click(dialogView().findViewById(PAD_OK));
		d.png("edit-range");
		d.click(EDIT_DONE);
		assertTrue(d.text(), d.text().contains("|11:30 PM - 12:15 AM|Alarm 1|ONCE|"));
		Alarm a = d.saved("Alarm 1");
		assertEquals(23 * 60 + 30, a.getHours() * 60 + a.getMinutes());
		// From 23:30 to 00:15 of the next day is 30 + 15 = 45 minutes.
		assertEquals(45, a.getRangeMinutes());
	}

	@Test
	public void cancelAsksToSaveChanges() throws Exception {
		AppDriver d = AppDriver.openList();
		d.create(false, "Gym");
		d.clickRow(0);
		d.click(EDIT_CANCEL); // nothing changed: no question
		assertTrue(d.screen() instanceof AlarmsListView);
		d.clickRow(0);
		// A rename counts as a change, so Cancel now asks before leaving.
		d.type("Swim");
		d.click(EDIT_CANCEL);
		assertEquals("Save changes?|Cancel|Save|", text(dialogView()));
		// Cancel in the question discards the rename and returns to the list, which still shows
		// Gym.
		d.clickInDialog("Cancel");
		assertTrue(d.text().contains("|Gym|"));
		d.clickRow(0);
		d.type("Swim");
		d.click(EDIT_CANCEL);
		d.clickInDialog("Save");
		assertTrue(d.text().contains("|Swim|"));
		assertNotNull(d.saved("Swim"));
		// Save replaced Gym instead of adding a second alarm.
		assertEquals(1, d.saved().size());
	}

	@Test
	public void deleteAsksFirstAndRefusesAnAlarmShownInAWidget() throws Exception {
		AppDriver d = AppDriver.openList();
		d.create(false, "Gym");
		d.create(true, "Tea");
		int tea = d.saved("Tea").getId();
		TheHive.get().setIsAlarmInWidget(d.activity, tea, true); // a widget shows it
		// Row 0 is Tea, the alarm marked as shown in a widget, so its delete is refused; row 1 is
		// Gym.
		d.clickRow(0);
		d.click(EDIT_DELETE);
		assertEquals("This alarm is used by a widget and cannot be deleted|OK|", text(dialogView()));
		d.clickInDialog("OK");
		d.click(EDIT_CANCEL);
		d.clickRow(1);
		d.click(EDIT_DELETE);
		assertEquals("Delete this alarm?|Cancel|Delete|", text(dialogView()));
		d.clickInDialog("Delete");
		assertTrue(d.screen() instanceof AlarmsListView);
		assertFalse(d.text().contains("Gym"));
		assertEquals(1, d.saved().size());
	}

	@Test
	public void lightRows() throws Exception {
		AppDriver d = AppDriver.openList();
		d.click(LIST_NEW);
		d.click(EDIT_STROBE);
		d.click(EDIT_COLORS);
		assertNull(ShadowDialog.getLatestDialog()); // both stay locked without a light
		d.click(EDIT_LIGHT); // no flashlight app: its install is offered
		assertEquals("This needs the free flashlight app.|    Get    |", text(dialogView()));
		dialog().dismiss();

		// the flashlight app is installed on the device
		PackageInfo app = new PackageInfo();
		app.packageName = "com.lanrano.flashlight";
		app.versionCode = 200;
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		// Leaving and opening a new editor makes the light row offer its choices now that the app
		// is present.
		d.click(EDIT_CANCEL);
		d.click(LIST_NEW);
		d.click(EDIT_LIGHT);
		assertEquals("Flashlight|Off|Screen|Flashlight|", text(dialogView()));
		// Row 1 of the light dialog is Screen.
		d.clickRow(dialog(), 1);
		// With a light chosen, strobe and colors now respond.
		d.click(EDIT_STROBE);
		d.click(EDIT_COLORS);
		// After these two taps in the colors dialog, the saved mask has only bit 2 set.
		d.clickRow(dialog(), 2);
		d.clickRow(dialog(), 0);
		d.png(dialogView(), "edit-colors");
		d.clickInDialog("OK");
		d.png("edit-screen-light");
		d.click(EDIT_DONE);
		Alarm a = d.saved("Alarm 1");
		assertTrue(a.hasScreenlight());
		assertTrue(a.hasStrobe());
		assertEquals(1 << 2, a.getScreenColors()); // green only
	}
}

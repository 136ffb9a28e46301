/*
 * Checks the text that EditAlarmView.getRepeatText builds from a day-bit mask, and the toast that
 * ToastController.setToast shows for the time left before an alarm. Day bits come from the app's
 * own day list, so the test does not depend on how each day is numbered. Toasts are read back
 * through ShadowToast.
 */
package com.drabevik.axe.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.views.EditAlarmView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The repeat text the editor and the list show, and the time-left toast. */
@RunWith(RobolectricTestRunner.class)
public class RepeatAndToastTest {
	private final Application ctx = RuntimeEnvironment.getApplication();

	@Test
	public void repeatTextNamesPresetsElseListsTheDays() {
		Map<String, Integer> id = new HashMap<String, Integer>();
		// Maps each English day name to its bit, as the editor's list assigns them.
		for(AlarmWeekDay d : AlarmWeekDay.createWeekArray(ctx.getResources().getStringArray(R.array.array_alarm_days_everyday)))
			id.put(d.getName(), d.getId());
		int workdays = id.get("Monday") | id.get("Tuesday") | id.get("Wednesday") | id.get("Thursday") | id.get("Friday");
		int weekend = id.get("Saturday") | id.get("Sunday");
		AlarmWeekDay[] shortDays = AlarmWeekDay.createWeekArray(Utils.getShortWeekdays());

		// 0 means no days. The five workdays, the two weekend days and all seven get names, and
		// any other mix lists the short names in the list's order, with Sunday after Wednesday.
		assertEquals("Once", EditAlarmView.getRepeatText(ctx, 0, shortDays));
		assertEquals("Weekdays", EditAlarmView.getRepeatText(ctx, workdays, shortDays));
		assertEquals("Weekends", EditAlarmView.getRepeatText(ctx, weekend, shortDays));
		assertEquals("Every day", EditAlarmView.getRepeatText(ctx, workdays | weekend, shortDays));
		assertEquals("Mon  Wed  Sun", EditAlarmView.getRepeatText(ctx, id.get("Monday") | id.get("Wednesday") | id.get("Sunday"), shortDays));
	}

	private String toast(Alarm a, long inMillis) {
		// A moment passes before setToast runs, so the time left is just under inMillis; 25
		// minutes must still read 25 min.
		a.setExecutionTime(System.currentTimeMillis() + inMillis);
		ToastController.setToast(ctx, a);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void timeLeftInMinutesOrHoursAndMinutes() throws Exception {
		Alarm alarm = Alarm.createDefaultAlarm();
		// 20 seconds is under a minute, and 3005 minutes comes out as 50 h 5 min with no days
		// unit.
		assertEquals("Alarm set for less than a minute from now", toast(alarm, 20000));
		assertEquals("Alarm set for 25 min from now", toast(alarm, 25 * 60000));
		assertEquals("Alarm set for 50 h 5 min from now", toast(alarm, (50 * 60 + 5) * 60000));

		// The editor saves a timer, then shows the toast once the alarm is scheduled.
		Alarm timer = Alarm.createDefaultAlarm();
		// Repeatability 128 makes the toast start with Timer instead of Alarm.
		timer.setRepeatability(128);
		timer.setHours(0);
		timer.setMinutes(5);
		timer.calculateAlarmTime(true);
		// Lets 50 ms pass, so just under 5 minutes are left when the toast is made, and it must
		// still say 5 min.
		Thread.sleep(50);
		ToastController.setToast(ctx, timer);
		assertEquals("Timer set for 5 min from now", ShadowToast.getTextOfLatestToast());
		timer.setHours(2);
		assertEquals("Timer set for 2 h 5 min from now", toast(timer, 125 * 60000));
	}
}

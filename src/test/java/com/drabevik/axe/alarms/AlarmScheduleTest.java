/*
 * Checks, through TheHive, when each alarm is next due after it is saved, rung, snoozed, stopped,
 * skipped, switched off or moved to another time zone. Every test starts in a fixed GMT+02:00 zone
 * with TheHive rebuilt by restart(). add() saves an alarm and returns the stored copy, and ring()
 * or a direct onActivationTime call rings it. Expected times are built with minute() and days(),
 * or bracketed between two clock reads where the exact save moment matters.
 */
package com.drabevik.axe.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drabevik.axe.R;
import com.drabevik.axe.utils.AlarmWeekDay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Next ringing times as TheHive sets them: switched on or saved, rung, snoozed, dismissed, skipped
 * and after a time-zone change. The clock is the real one, so expectations count from now.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmScheduleTest {
	/**
	 * Milliseconds in a minute and in a day: 60,000 and 86,400,000.
	 */
	static final long MIN = 60000, DAY = 24 * 60 * MIN;
	private final Application ctx = RuntimeEnvironment.getApplication();
	/**
	 * Read when the instance is built, before setUp changes the default zone, so tearDown can put
	 * the runner's own zone back for later test classes.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private TheHive hive;

	/** A fresh process: nothing cached (Robolectric keeps the app's statics between tests). */
	public static TheHive restart() throws Exception {
		// Clears TheHive's static field named hive by reflection before get() is called. The
		// method is public so AlarmsPersistenceTest can restart after saving and see what comes
		// back from storage.
		Field f = TheHive.class.getDeclaredField("hive");
		f.setAccessible(true);
		f.set(null, null);
		return TheHive.get();
	}

	@Before
	public void setUp() throws Exception {
		// A fixed offset has no daylight saving, so every calendar day that days() adds is exactly
		// 24 hours, and the zone-change test can expect a plain three-hour shift.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		hive = restart();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** This minute (already begun) plus the given minutes, at second 0. */
	private static Calendar minute(int plus) {
		// Example: at 10:41:37.250, minute(2) is 10:43:00.000 and minute(0) is 10:41:00.000, which
		// has already begun.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.MINUTE, plus);
		return c;
	}

	private static long days(Calendar c, int days) {
		// Cloned so the caller's Calendar stays unchanged for later days() calls on it.
		Calendar d = (Calendar) c.clone();
		d.add(Calendar.DAY_OF_MONTH, days);
		return d.getTimeInMillis();
	}

	/** Saved from the editor: switched on from now and stored. */
	private Alarm add(int rep, int hours, int minutes, int range) {
		Alarm a = Alarm.createDefaultAlarm();
		a.setRepeatability(rep);
		a.setHours(hours);
		a.setMinutes(minutes);
		a.setRangeMinutes(range);
		a.calculateAlarmTime(true);
		hive.persistAlarm(ctx, a);
		// Reads the stored copy back after persisting, so assertions check what TheHive keeps
		// rather than the local object.
		return hive.getAlarmCopy(ctx, a.getId());
	}

	private Alarm add(int rep, Calendar at) {
		return add(rep, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), 0);
	}

	private Alarm ring(Alarm a) {
		long due = a.getExecutionTime();
		// Passes the due time and a time one minute earlier and expects exactly one alarm back;
		// the copy is then reread so callers see the state after ringing.
		assertEquals(1, hive.onActivationTime(ctx, due, due - MIN).getAlarms().size());
		return hive.getAlarmCopy(ctx, a.getId());
	}

	private static void assertWithin(long from, long to, long t) {
		// Both ends count, and the message prints the values when the check fails.
		assertTrue(t + " not in " + from + ".." + to, t >= from && t <= to);
	}

	@Test
	public void alarmRingsAtItsNextTimeOfDay() {
		Calendar soon = minute(2), begun = minute(0);
		// Two minutes ahead rings today at that minute. The current minute has already begun, so
		// an alarm set for it goes to the same time tomorrow.
		assertEquals(soon.getTimeInMillis(), add(0, soon).getExecutionTime());
		assertEquals(days(begun, 1), add(0, begun).getExecutionTime());

		// Only today's day, whose time has begun: next week. The day's bit is taken from the
		// editor's day list, so the list order and the calendar must agree.
		String today = begun.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
		// Stays 0 if no day name matches, the value the checks above use for an alarm with no
		// days, and then the seven-day check below fails.
		int bit = 0;
		for(AlarmWeekDay d : AlarmWeekDay.createWeekArray(ctx.getResources().getStringArray(R.array.array_alarm_days_everyday)))
			if(d.getName().equals(today))
				bit = d.getId();
		Alarm weekly = add(bit, begun);
		assertEquals(days(begun, 7), weekly.getExecutionTime());
		assertTrue(weekly.isActive());

		// Switching off must both clear the active flag and leave no positive due time.
		hive.alarmActivation(ctx, weekly.getId(), false);
		Alarm off = hive.getAlarmCopy(ctx, weekly.getId());
		assertFalse(off.isActive());
		assertTrue(off.getExecutionTime() <= 0);
	}

	@Test
	public void timersCountTheirDurationAndOnlyRepeatingOnesGoOn() {
		long before = System.currentTimeMillis();
		// Hours 1 and minutes 30 give a 90-minute timer, and 0 and 5 give a 5-minute one. The two
		// clock reads bracket the moment each starts counting.
		Alarm single = add(128, 1, 30, 0), repeating = add(256, 0, 5, 0);
		long after = System.currentTimeMillis();
		assertWithin(before + 90 * MIN, after + 90 * MIN, single.getExecutionTime());
		assertWithin(before + 5 * MIN, after + 5 * MIN, repeating.getExecutionTime());

		long due = single.getExecutionTime();
		// New bounds, because the repeating timer restarts its 5 minutes from the ring call.
		before = System.currentTimeMillis();
		// Reaching back 100 minutes from the 90-minute timer's due time also takes in the 5-minute
		// timer, so both ring in this one call.
		assertEquals(2, hive.onActivationTime(ctx, due, due - 100 * MIN).getAlarms().size());
		after = System.currentTimeMillis();
		single = hive.getAlarmCopy(ctx, single.getId());
		repeating = hive.getAlarmCopy(ctx, repeating.getId());
		assertFalse(single.isActive());
		assertTrue(single.getExecutionTime() <= 0);
		assertTrue(repeating.isActive());
		assertWithin(before + 5 * MIN, after + 5 * MIN, repeating.getExecutionTime());
	}

	@Test
	public void rangeAlarmRingsInsideItsWindowEachTime() {
		// Two minutes ahead, so today's window has not begun. With range 30 the due time must fall
		// between the start and 30 minutes later, on a whole minute.
		Calendar start = minute(2);
		Alarm a = add(AlarmWeekDay.EVERY_DAY, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), 30);
		long s = start.getTimeInMillis();
		assertWithin(s, s + 30 * MIN, a.getExecutionTime());
		assertEquals(0, a.getExecutionTime() % MIN);

		s = days(start, 1);
		// After ringing, the next due time falls inside tomorrow's window.
		assertWithin(s, s + 30 * MIN, ring(a).getExecutionTime());
	}

	@Test
	public void snoozeKeepsAnAlarmOnUntilItRingsAgain_dismissAndSkipMoveOn() {
		Calendar soon = minute(2);
		Alarm once = ring(add(0, soon));
		assertFalse(once.isActive());

		// Bracket for the snooze: the default alarm is expected back nine minutes after
		// snoozeAlarm runs.
		long before = System.currentTimeMillis();
		once = hive.snoozeAlarm(ctx, once.getId());
		assertTrue(once.isActive());
		assertWithin(before + 9 * MIN, System.currentTimeMillis() + 9 * MIN, once.getExecutionTime());
		once = ring(once);
		// Ringing after a snooze ends the snooze and leaves the one-shot alarm off.
		assertFalse(once.isActive() || once.isSnoozing());

		Alarm daily = ring(add(AlarmWeekDay.EVERY_DAY, soon));
		assertEquals(days(soon, 1), daily.getExecutionTime());
		hive.snoozeAlarm(ctx, daily.getId());
		// Stopping a snooze returns the daily alarm to its regular next day, not the snoozed time;
		// skip then passes over that day.
		daily = hive.setAlarmStopSnoozing(ctx, daily.getId());
		assertTrue(daily.isActive() && !daily.isSnoozing());
		assertEquals(days(soon, 1), daily.getExecutionTime());
		assertEquals(days(soon, 2), hive.skipAlarm(ctx, daily.getId()).getExecutionTime());
	}

	@Test
	public void timeZoneChangeKeepsTheWallClockTimeOfAlarmsOnly() {
		// Six hours ahead, so the alarm is still in the future after it is pulled three hours
		// earlier.
		Calendar later = minute(6 * 60);
		// Three cases: an alarm that stays on, one that is switched off, and a one-hour timer.
		Alarm alarm = add(0, later), off = add(0, later), timer = add(128, 1, 0, 0);
		hive.alarmActivation(ctx, off.getId(), false);

		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		// +05:00 is three hours ahead of +02:00. 16:00 at +02:00 is 14:00 UTC, while 16:00 at
		// +05:00 is 11:00 UTC, so keeping the wall-clock time moves the due instant back three
		// hours.
		hive.handleTimeZoneOffset(ctx);

		Calendar rings = Calendar.getInstance();
		rings.setTimeInMillis(hive.getAlarmCopy(ctx, alarm.getId()).getExecutionTime());
		assertEquals(alarm.getExecutionTime() - 3 * 60 * MIN, rings.getTimeInMillis());
		assertEquals(later.get(Calendar.HOUR_OF_DAY), rings.get(Calendar.HOUR_OF_DAY));
		assertEquals(later.get(Calendar.MINUTE), rings.get(Calendar.MINUTE));
		// The timer keeps its instant. The switched-off alarm gets no due time but records the new
		// offset, 18,000,000 ms.
		assertEquals(timer.getExecutionTime(), hive.getAlarmCopy(ctx, timer.getId()).getExecutionTime());
		off = hive.getAlarmCopy(ctx, off.getId());
		assertTrue(off.getExecutionTime() <= 0);
		assertEquals(5 * 60 * MIN, off.getUtcOffset());
	}
}

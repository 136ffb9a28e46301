/*
 * Builds a set of alarms in TheHive, writes them with SaveAlarmsThread, drops TheHive's cached
 * state with AlarmScheduleTest.restart(), and checks that the reloaded alarms match field by
 * field. describe() turns each alarm into one string of its stored fields, so two lists compare
 * with equals and a failure shows which field changed. A second save after a deletion checks that
 * the file is replaced, not added to.
 */
package com.drabevik.axe.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.AlarmScheduleTest;
import com.drabevik.axe.alarms.TheHive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Alarms created, switched, edited and deleted through TheHive survive a restart of the app. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsPersistenceTest {
	private final Application ctx = RuntimeEnvironment.getApplication();

	private static List<String> describe(List<Alarm> alarms) {
		List<String> d = new ArrayList<String>();
		for(Alarm a : alarms)
			d.add(Arrays.asList(a.getId(), a.getName(), a.getHours(), a.getMinutes(), a.getRepeatability(),
				a.getRangeMinutes(), a.getFlags(), a.getScreenColors(), a.getSnoozeTimeInMinutes(),
				a.getMelodyUriString(), a.getMelodyFilename(), Arrays.toString(a.getVibratePattern()),
				a.getExecutionTime(), a.isActive(), a.isSnoozing(), a.getUtcOffset()).toString());
		return d;
	}

	private Alarm add(TheHive hive, int rep, int hours, int minutes, String name) {
		Alarm a = Alarm.createDefaultAlarm();
		a.setRepeatability(rep);
		a.setHours(hours);
		a.setMinutes(minutes);
		a.setName(name);
		a.calculateAlarmTime(true);
		hive.persistAlarm(ctx, a);
		return hive.getAlarmCopy(ctx, a.getId());
	}

	/**
	 * Joined so the file is written before the caller restarts TheHive. The thread saves the copy
	 * taken at this point, so later changes are not in it.
	 */
	private void save(TheHive hive) throws InterruptedException {
		Thread t = new SaveAlarmsThread(ctx, hive.getAlarmsCopy(ctx));
		t.start();
		t.join();
	}

	@Test
	public void savedAlarmsLoadBackAfterRestart() throws Exception {
		TheHive hive = AlarmScheduleTest.restart();
		Alarm work = Alarm.createDefaultAlarm();
		// These settings differ from the defaults, and the vibrate pattern is null, so each of
		// them has to survive the round trip.
		work.setRepeatability(31);
		work.setHours(7);
		work.setMinutes(30);
		work.setRangeMinutes(20);
		work.setVolumeFadeIn(true);
		work.setHasStrobe(true);
		work.setScreenColors(5);
		work.setSnoozeTime(12);
		work.setMelodyUriString("content://media/external/audio/media/7");
		work.setMelodyFilename("bells.mp3");
		work.setVibratePattern(null);
		work.calculateAlarmTime(true);
		hive.persistAlarm(ctx, work);

		Alarm off = add(hive, 0, 8, 0, "Off");
		// Switched off after it was first saved, so the inactive state itself must be stored.
		hive.alarmActivation(ctx, off.getId(), false);

		Alarm tea = add(hive, 128, 0, 10, "Tea");
		tea.setName("Green tea");
		// Edited and persisted again under the same id; three alarms at the end shows the new
		// version replaced the stored one.
		tea.setMinutes(4);
		tea.calculateAlarmTime(true);
		hive.persistAlarm(ctx, tea);

		// The editor deletes with a copy taken before the stored alarm changed (here: skipped).
		Alarm gone = add(hive, 127, 9, 0, "Gone");
		hive.skipAlarm(ctx, gone.getId());
		// The stale copy must still be found and deleted.
		assertTrue(hive.deleteAlarm(ctx, gone));

		// Snapshot taken before saving. After the restart, the loaded list must describe the same
		// alarms in the same order.
		List<String> saved = describe(hive.getAlarmsCopy(ctx));
		assertEquals(3, saved.size());
		save(hive);
		hive = AlarmScheduleTest.restart();
		assertEquals(saved, describe(hive.getAlarmsCopy(ctx)));
		assertFalse(hive.getAlarmCopy(ctx, off.getId()).isActive());
		assertEquals("Green tea", hive.getAlarmCopy(ctx, tea.getId()).getName());
		// The files live in device-protected storage. After a finished save only the main file
		// exists and the temporary one is gone.
		File dir = ctx.createDeviceProtectedStorageContext().getFilesDir();
		assertTrue(new File(dir, AlarmsFileIO.USER_ALARMS_FILE).exists());
		assertFalse(new File(dir, AlarmsFileIO.USER_TEMP_ALARMS_FILE).exists());

		// A second save replaces the first file.
		hive.deleteAlarm(ctx, off.getId());
		save(hive);
		assertEquals(2, AlarmScheduleTest.restart().getAlarmsCount(ctx));
	}
}

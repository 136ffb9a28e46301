/*
 * Drives the real app through AppDriver. Each test starts MainActivity, opens the alarm list,
 * creates alarms and timers through the editor, and reads the list back as joined texts. State is
 * checked both on screen and through saved(), which waits for pending saves and reloads the alarms
 * from storage.
 */
package com.drabevik.axe.views;

import static com.drabevik.axe.views.AppDriver.*;
import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.TheHive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The alarm list, reached from the main screen, on alarms and timers made in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class AlarmsListViewTest {

	@Test
	public void rowsShowAlarmsAndTimersAndTimersTick() throws Exception {
		AppDriver d = AppDriver.openList();
		// An empty list shows the create button.
		assertTrue(d.text().contains("CREATE NEW ALARM"));
		d.create(true, "Tea");
		d.create(false, "Wake");
		// timers first, each row: time, name, then the countdown or the days
		String rows = d.text();
		// The Tea timer's row must come before Wake's. Its countdown must read between 00:00:50
		// and 00:00:59, so the text has to be read within ten seconds of creating the timer.
		assertTrue(rows, rows.matches(".*\\|1 min\\|Tea\\|00:00:5\\d\\|.*\\|Wake\\|ONCE\\|.*"));
		// The countdown is the third line of the row that holds the name.
		TextView countdown = ((View) byText(d.screen(), "Tea").getParent()).findViewById(AlarmListAdapter.ID_ROW_THREE);
		String before = countdown.getText().toString();
		Thread.sleep(1100); // the countdown reads the wall clock
		d.idle();
		// After more than a second and the frames drawn by idle, the countdown text must have
		// changed.
		assertNotEquals(before, countdown.getText().toString());
		d.png("list-rows");
	}

	@Test
	public void switchTurnsAnAlarmOffAndOn() throws Exception {
		AppDriver d = AppDriver.openList();
		d.create(false, "Wake");
		// Wake is the only alarm, so the first switch is its own.
		CompoundButton sw = all(d.list(), CompoundButton.class).get(0);
		d.click(sw);
		assertFalse(d.saved("Wake").isActive());
		// Off means stored as inactive and nothing left with the system AlarmManager.
		assertNull(Shadows.shadowOf(d.activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
		d.png("list-off");
		d.click(sw);
		Alarm a = d.saved("Wake");
		assertTrue(a.isActive());
		// On again, the next system alarm fires at the stored due time, and the time-left toast is
		// shown.
		assertEquals(a.getExecutionTime(), Shadows.shadowOf(d.activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Alarm set for"));
	}

	@Test
	public void rowOpensTheEditorForItsAlarm() throws Exception {
		AppDriver d = AppDriver.openList();
		d.create(true, "Tea");
		d.create(false, "Wake");
		// Row 1 is Wake, because timers sort above alarms.
		d.clickRow(1);
		assertTrue(d.text(), d.text().startsWith("EDIT ALARM|DELETE|"));
		assertEquals("Wake", byText(d.screen(), "Wake").getText().toString());
		d.type("Walk");
		d.click(EDIT_DONE);
		assertTrue(d.text().contains("|Walk|ONCE|"));
		// Two alarms remain, so the renamed one replaced Wake instead of adding a copy.
		assertEquals(2, d.saved().size());
		assertNotNull(d.saved("Walk"));
	}

	@Test
	public void deleteAsksFirstAndRefusesAnAlarmShownInAWidget() throws Exception {
		AppDriver d = AppDriver.openList();
		d.create(true, "Tea");
		d.create(false, "Wake");
		int tea = d.saved("Tea").getId();
		TheHive.get().setIsAlarmInWidget(d.activity, tea, true); // a widget shows it
		// Row 0 is the Tea timer. In the action dialog, row 1 is Delete, which the widget flag
		// refuses.
		d.longClickRow(0);
		assertEquals("Alarm|Edit|Delete|", text(dialogView()));
		d.clickRow(dialog(), 1);
		assertEquals("This alarm is used by a widget and cannot be deleted|OK|", text(dialogView()));
		d.clickInDialog("OK");
		d.longClickRow(1);
		d.clickRow(dialog(), 1);
		// Wake is in no widget, so deleting asks first, and Cancel must keep both alarms.
		assertEquals("Delete this alarm?|Cancel|Delete|", text(dialogView()));
		d.png(dialogView(), "list-delete-ask");
		d.clickInDialog("Cancel");
		assertEquals(2, d.saved().size());
		d.longClickRow(1);
		d.clickRow(dialog(), 1);
		d.clickInDialog("Delete");
		assertFalse(d.text().contains("Wake"));
		assertEquals(1, d.saved().size());
		// Once the flag is cleared the timer can be deleted too, and the empty list shows only its
		// header and create button.
		TheHive.get().setIsAlarmInWidget(d.activity, tea, false); // taken off the widget
		d.longClickRow(0);
		d.clickRow(dialog(), 1);
		d.clickInDialog("Delete");
		assertEquals("ALARMS|NEW|CREATE NEW ALARM|", d.text());
		assertEquals(0, d.saved().size());
	}

	@Test
	public void missedMarksAreClearedOnLeaving() throws Exception {
		AppDriver d = AppDriver.openList();
		d.create(false, "Wake");
		// The list is left before the alarm is marked, because leaving is what clears the marks.
		d.click(LIST_BACK);
		int id = d.saved("Wake").getId();
		// it rang while nobody answered
		TheHive.get().autoIllBeBack(d.activity, Collections.singletonList(id), System.currentTimeMillis(), 0);
		d.click(MAIN_ALARMS);
		TextView name = byText(d.screen(), "Wake");
		assertNotNull(name.getCompoundDrawables()[0]); // the red clock
		d.png("list-missed");
		d.click(LIST_BACK);
		assertTrue(d.screen() instanceof com.drabevik.axe.views.MainScreenView);
		// Leaving cleared the stored mark, and reopening shows the name without its drawable.
		assertFalse(d.saved("Wake").isMissed());
		d.click(MAIN_ALARMS);
		assertNull(byText(d.screen(), "Wake").getCompoundDrawables()[0]);
	}
}

package com.drabevik.axe.alarms;

import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.utils.AlarmWeekDay;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

/**
 * An alarm or a timer, with its settings and its runtime state. The whole object is persisted
 * (AlarmsFileIO), so fields must stay serializable and serialVersionUID fixed. Two alarms are
 * equal when their ids are.
 * <p>
 * repeatability: 0 once, AlarmWeekDay ids for weekdays, 128 single timer, 256 repeating timer.
 * For timers hours and minutes are the duration. An inactive alarm has an execution time of -1.
 */
public class Alarm implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final int[] SCREEN_COLORS = { 0xFFFFFFFF, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF,
		0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF, 0xFFFF8000 };
	
	static final int FLAG_FADE_IN = 0x01;
	static final int FLAG_BACKLIGHT = 0x10;
	static final int FLAG_STROBE = 0x20;
	static final int FLAG_SCREENLIGHT = 0x40;
	
	private static final int TIMER_SINGLE = 128, TIMER_REPEAT = 256;
	private static final Random RANDOM = new Random();
	
	private int id = -1;
	private int hours = -1, minutes = -1;
	private int repeatability;
	private int rangeMinutes;
	private int flags;
	private int screenColors = 1;
	private int snoozeMinutes = AppSettings.DEFAULT_SNOOZE_TIME;
	private int utcOffset;
	private String name;
	private String melodyUriString;
	private String melodyFilename;
	private long[] vibratePattern;
	
	private long executionTime = -1;
	private boolean active;
	private boolean snoozing;
	private boolean missed;
	private boolean inWidget;
	
	public Alarm() {
	}
	
	public Alarm(Alarm src) {
		id = src.id;
		inWidget = src.inWidget;
		missed = src.missed;
		copySettingsFromAlarm(src);
	}
	
	public static Alarm createDefaultAlarm() {
		Alarm a = new Alarm();
		a.vibratePattern = AppSettings.DEFAULT_ALARM_VIBRATION_PATTERN;
		return a;
	}
	
	public static int generateId(List<Alarm> alarms) {
		int id = 0;
		for(Alarm a : alarms)
			if(a.id >= id)
				id = a.id + 1;
		return id;
	}
	
	public static int getScreenColorsCount(Alarm a) {
		return Integer.bitCount(a.screenColors & ((1 << SCREEN_COLORS.length) - 1));
	}
	
	/**
	 * True for an alarm with a time set, whether active or not.
	 */
	public static boolean isValidAlarm(Alarm a) {
		return a != null && a.hours >= 0 && a.minutes >= 0;
	}
	
	/**
	 * Copies everything but the id, the widget binding and the missed mark. src may be null.
	 */
	public void copySettingsFromAlarm(Alarm src) {
		if(src == null)
			return;
		
		hours = src.hours;
		minutes = src.minutes;
		repeatability = src.repeatability;
		rangeMinutes = src.rangeMinutes;
		flags = src.flags;
		screenColors = src.screenColors;
		snoozeMinutes = src.snoozeMinutes;
		utcOffset = src.utcOffset;
		name = src.name;
		melodyUriString = src.melodyUriString;
		melodyFilename = src.melodyFilename;
		vibratePattern = src.vibratePattern != null ? src.vibratePattern.clone() : null;
		executionTime = src.executionTime;
		active = src.active;
		snoozing = src.snoozing;
	}
	
	public void calculateAlarmTime(boolean fromNow) {
		calculateAlarmTime(fromNow, false, false);
	}
	
	public void calculateAlarmTime(boolean fromNow, boolean repeat) {
		calculateAlarmTime(fromNow, repeat, false);
	}
	
	/**
	 * Activates the alarm at calculateNextAlarmExecution(fromNow, repeat, skip).
	 */
	public void calculateAlarmTime(boolean fromNow, boolean repeat, boolean skip) {
		executionTime = calculateNextAlarmExecution(fromNow, repeat, skip);
		active = true;
		if(!isTimer())
			utcOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}
	
	/**
	 * The next time this alarm rings, without changing it.
	 * <ul>
	 * <li>fromNow: the first time after now (the alarm is switched on or saved).</li>
	 * <li>repeat (with fromNow false): the occurrence at the stored execution time is used up or
	 * skipped, so the result lies after it as well as after now.</li>
	 * <li>skip: a timer counts its next period from the stored time instead of from now.</li>
	 * </ul>
	 * Alarms ring at hours:minutes on the first matching day (any day when no weekday is set). A
	 * range alarm rings at a random minute of the window that starts then and lasts rangeMinutes.
	 */
	public long calculateNextAlarmExecution(boolean fromNow, boolean repeat, boolean skip) {
		long now = System.currentTimeMillis();
		long after = !fromNow && repeat ? Math.max(now, executionTime) : now;
		
		if(isTimer())
			return (skip ? after : now) + (hours * 60L + minutes) * 60000L;
		
		int days = repeatability & AlarmWeekDay.EVERY_DAY;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(after);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		while(true) {
			c.set(Calendar.HOUR_OF_DAY, hours);
			c.set(Calendar.MINUTE, minutes);
			if(c.getTimeInMillis() > after &&
				(days == 0 || (days & AlarmWeekDay.idOfCalendarDay(c.get(Calendar.DAY_OF_WEEK))) != 0))
				break;
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		long start = c.getTimeInMillis();
		return isRangeAlarm() ? start + RANDOM.nextInt(rangeMinutes + 1) * 60000L : start;
	}
	
	/**
	 * Switches the alarm off: no execution time, no snooze.
	 */
	public void deactivate() {
		active = false;
		snoozing = false;
		executionTime = -1;
	}
	
	/** A snoozing alarm counts as active, so it rings again when its snooze time is due. */
	public boolean isActive() {
		return active || snoozing;
	}
	
	public boolean isTimer() {
		return repeatability == TIMER_SINGLE || repeatability == TIMER_REPEAT;
	}
	
	public boolean isRangeAlarm() {
		return rangeMinutes > 0 && !isTimer();
	}
	
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	
	public int getHours() { return hours; }
	public void setHours(int hours) { this.hours = hours; }
	
	public int getMinutes() { return minutes; }
	public void setMinutes(int minutes) { this.minutes = minutes; }
	
	public int getRepeatability() { return repeatability; }
	public void setRepeatability(int repeatability) { this.repeatability = repeatability; }
	
	public int getRangeMinutes() { return rangeMinutes; }
	public void setRangeMinutes(int rangeMinutes) { this.rangeMinutes = rangeMinutes; }
	
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	
	public String getMelodyUriString() { return melodyUriString; }
	public void setMelodyUriString(String melodyUriString) { this.melodyUriString = melodyUriString; }
	
	public String getMelodyFilename() { return melodyFilename; }
	public void setMelodyFilename(String melodyFilename) { this.melodyFilename = melodyFilename; }
	
	public long[] getVibratePattern() { return vibratePattern; }
	public void setVibratePattern(long[] vibratePattern) { this.vibratePattern = vibratePattern; }
	
	public int getSnoozeTimeInMinutes() { return snoozeMinutes; }
	public long getSnoozeTimeInMillis() { return snoozeMinutes * 60000L; }
	public void setSnoozeTime(int minutes) { snoozeMinutes = minutes; }
	
	public int getFlags() { return flags; }
	
	private void setFlag(int flag, boolean on) {
		flags = on ? flags | flag : flags & ~flag;
	}
	
	public boolean isVolumeFadeIn() { return (flags & FLAG_FADE_IN) != 0; }
	public void setVolumeFadeIn(boolean on) { setFlag(FLAG_FADE_IN, on); }
	
	public boolean hasBacklight() { return (flags & FLAG_BACKLIGHT) != 0; }
	public void setHasBacklight(boolean on) { setFlag(FLAG_BACKLIGHT, on); }
	
	public boolean hasStrobe() { return (flags & FLAG_STROBE) != 0; }
	public void setHasStrobe(boolean on) { setFlag(FLAG_STROBE, on); }
	
	public boolean hasScreenlight() { return (flags & FLAG_SCREENLIGHT) != 0; }
	public void setHasScreenlight(boolean on) { setFlag(FLAG_SCREENLIGHT, on); }
	
	public int getScreenColors() { return screenColors; }
	public void setScreenColors(int screenColors) { this.screenColors = screenColors; }
	
	public long getExecutionTime() { return executionTime; }
	public void setExecutionTime(long executionTime) { this.executionTime = executionTime; }
	
	public int getUtcOffset() { return utcOffset; }
	public void setUtcOffset(int utcOffset) { this.utcOffset = utcOffset; }
	
	public boolean isSnoozing() { return snoozing; }
	public void setIsSnoozing(boolean snoozing) { this.snoozing = snoozing; }
	
	public boolean isMissed() { return missed; }
	public void setIsMissed(boolean missed) { this.missed = missed; }
	
	public boolean isInWidget() { return inWidget; }
	public void setInWidget(boolean inWidget) { this.inWidget = inWidget; }
	
	@Override
	public boolean equals(Object o) {
		return o instanceof Alarm && ((Alarm) o).id == id;
	}
	
	@Override
	public int hashCode() {
		return id;
	}
}

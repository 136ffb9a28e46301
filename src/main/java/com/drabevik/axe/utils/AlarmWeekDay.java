package com.drabevik.axe.utils;

import java.util.Calendar;

/**
 * A day of the week as shown in the repeat settings. Its id is the day's bit in
 * Alarm.getRepeatability(). Ids follow the position in the week, Monday first, so every name
 * array given to createWeekArray must list the days Monday to Sunday.
 */
public class AlarmWeekDay {
	public static final int MONDAY = 1, TUESDAY = 2, WEDNESDAY = 4, THURSDAY = 8,
		FRIDAY = 16, SATURDAY = 32, SUNDAY = 64;
	public static final int EVERY_DAY = 127;
	/** Calendar.DAY_OF_WEEK values in the order of the ids. */
	public static final int[] CALENDAR_DAYS = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
		Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };
	
	private final int id;
	private final String name;
	
	private AlarmWeekDay(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public static AlarmWeekDay[] createWeekArray(String[] names) {
		AlarmWeekDay[] days = new AlarmWeekDay[names.length];
		for(int i = 0; i < names.length; i++)
			days[i] = new AlarmWeekDay(1 << i, names[i]);
		return days;
	}
	
	public static String[] getNamesArray(AlarmWeekDay[] days) {
		String[] names = new String[days.length];
		for(int i = 0; i < days.length; i++)
			names[i] = days[i].name;
		return names;
	}
	
	/** The id of a Calendar.DAY_OF_WEEK value, e.g. Calendar.SUNDAY gives SUNDAY. */
	public static int idOfCalendarDay(int calendarDay) {
		return 1 << ((calendarDay + 5) % 7);
	}
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		return name;
	}
}

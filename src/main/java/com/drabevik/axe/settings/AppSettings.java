/*
 * Holds the app's preference keys, option codes, defaults and date patterns, with static helpers
 * that read values from SharedPreferences and fall back to defaults when a key is absent. Most
 * values live in the store from AlarmPrefs.get; the next-alarm room flag lives in the versioned
 * store from AlarmPrefs.getVer. firstTimeInitializations and initHasNextAlarmSpace use -1 as a
 * never-stored marker and write only then, so later user choices survive. The savePreference
 * overloads commit one key at a time.
 */
package com.drabevik.axe.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.lanrano.ads.AdsManager;
import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Prefs;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.utils.AlarmPrefs;
import com.drabevik.axe.views.MainScreenView;

public class AppSettings {
	public static final String ID_HAS_NEW_APPS = "com.drabevik.axe.sett.newapps";
	
	public static final String ID_SHOW_NEXT_ALARM = "com.drabevik.axe.sett.showna";
	public static final String ID_LAST_USED_SOUND = "com.drabevik.axe.sett.lastsound";
	public static final String ID_VOLUME_POWER_BTN = "com.drabevik.axe.sett.hwbtns";
	public static final String ID_STROBE_LIGHT = "com.drabevik.axe.sett.strobe";
	
	/**
	 * Only the two next-alarm room methods read and write this key, both in the versioned store.
	 */
	private static final String ID_HAS_NEXT_ALARM_SPACE = "com.drabevik.axe.sett.roomna";
	
	
	
	public static final int DEFAULT_SNOOZE_TIME = 9;
	public static final String SETTINGS_ID_TIME_FORMAT = "com.drabevik.axe.sett.tf";
	/**
	 * Codes stored under SETTINGS_ID_TIME_FORMAT; readers treat an absent value as 12-hour.
	 */
	public static final int SETTINGS_TIME_FORMAT_12H = 0;
	public static final int SETTINGS_TIME_FORMAT_24H = 1;
	public static final int DEFAULT_SETTINGS_TIME_FORMAT = SETTINGS_TIME_FORMAT_12H;
	
	public static final String SETTINGS_ID_SHOW_DATE = "com.drabevik.axe.sett.sd";
	public static final boolean DEFAULT_SETTINGS_SHOW_DATE = true;
	
	public static final String SETTINGS_ID_CLOCK_TYPE = "com.drabevik.axe.sett.ct";
	/**
	 * Codes stored under SETTINGS_ID_CLOCK_TYPE; with none stored, getDefaultClockType picks one.
	 */
	public static final int SETTINGS_CLOCK_TYPE_ANALOG_DARK = 0;
	public static final int SETTINGS_CLOCK_TYPE_ANALOG_LIGHT = 1;
	public static final int SETTINGS_CLOCK_TYPE_DIGITAL_DARK = 2;
	public static final int SETTINGS_CLOCK_TYPE_DIGITAL_LIGHT = 3;
	
	public static final String SETTINGS_ID_NOTIFICATIONS = "com.drabevik.axe.sett.n";
	public static final boolean DEFAULT_SETTINGS_NOTIFICATION = true;
	
	public static final String SETTINGS_ID_MISSED_ALARMS = "com.drabevik.axe.sett.ma";
	public static final boolean DEFAULT_SETTINGS_MISSED_ALARMS = true;
	
	public static final int CLOCK_DARK_TEXT_DAY_COLOR = 0xFFE9E9E9;
	public static final int CLOCK_LIGHT_TEXT_DAY_COLOR = 0xFF292929;
	
	/**
	 * Patterns for android.text.format.DateFormat: the 12-hour form adds the AM/PM marker, and
	 * TCLOCK_DAY gives the full weekday name.
	 */
	public static final String T12 = "h:mm aa";
	public static final String T12_ONLY_TIME = "h:mm";
	public static final String T24 = "kk:mm";
	public static final String TCLOCK_DAY = "EEEE";
	/**
	 * 12-hour users get month first, 24-hour users day first, e.g. Mar 05 versus 05 Mar.
	 */
	public static final String TCLOCK_DATE_12 = "MMM dd";
	public static final String TCLOCK_DATE_24 = "dd MMM";
	
	
	public static final String SETTINGS_ID_RESTRICT_SOUND = "com.drabevik.axe.sett.restsound";
	public static final String SETTINGS_ID_AUTO_SNOOZE_MAX_TIME = "com.drabevik.axe.sett.autosztime";
	
	/**
	 * Codes stored under ID_VOLUME_POWER_BTN.
	 */
	public static final int SETTINGS_HWB_SNOOZE = 0;
	public static final int SETTINGS_HWB_STOP = 1;
	public static final int SETTINGS_HWB_NOTHING = 2;
	public static final int DEFAULT_SETTINGS_HW_BTNS = SETTINGS_HWB_SNOOZE;
	
	public static final long[] DEFAULT_ALARM_VIBRATION_PATTERN = new long[]{ 500, 500 };
	
	
	public static void firstTimeInitializations(Context context) {
		SharedPreferences settings = AlarmPrefs.get(context);
		// -1 is none of the format codes, so it marks a first run.
		int timeFormat = settings.getInt(SETTINGS_ID_TIME_FORMAT, -1);
		
		if (timeFormat == -1) {
			SharedPreferences.Editor edit = settings.edit();
			
			// Seeds the choice from the system's 24-hour setting once; later runs keep whatever is
			// stored.
			if (DateFormat.is24HourFormat(context)) {
				edit.putInt(SETTINGS_ID_TIME_FORMAT, SETTINGS_TIME_FORMAT_24H);
			} else {
				edit.putInt(SETTINGS_ID_TIME_FORMAT, SETTINGS_TIME_FORMAT_12H);
			}
			
			Prefs.commit(edit, true);
		}
	}
	
	public static String getClockDate(int timeType, long timeInMillis) {
		// Any code other than the 12-hour one gets the day-first pattern.
		return timeType == SETTINGS_TIME_FORMAT_12H
			? DateFormat.format(TCLOCK_DATE_12, timeInMillis).toString()
			: DateFormat.format(TCLOCK_DATE_24, timeInMillis).toString();
	}
	
	public static String getClockDate(Context context, long timeInMillis) {
		SharedPreferences settings = AlarmPrefs.get(context);
		int timeType = settings.getInt(SETTINGS_ID_TIME_FORMAT, DEFAULT_SETTINGS_TIME_FORMAT);
		
		return getClockDate(timeType, timeInMillis);
	}
	
	public static String getClockDay(long timeInMillis) {
		return DateFormat.format(TCLOCK_DAY, timeInMillis).toString();
	}
	
	public static int getClockType(SharedPreferences settings){
		return settings.getInt(SETTINGS_ID_CLOCK_TYPE, getDefaultClockType());
	}
	
	/**
	 * getClockType falls back to this only when no type is stored.
	 */
	public static int getDefaultClockType() {
		int defaultClockType = SETTINGS_CLOCK_TYPE_ANALOG_DARK;
		
		// An OS version above 20 gets the light analog clock, otherwise the dark one.
		if (EnvInfo.getOSVersion() > 20) {
			defaultClockType = SETTINGS_CLOCK_TYPE_ANALOG_LIGHT;
		}
		
		return defaultClockType;
	}
	
	public static int getHasStrobeLight(Context context) {
		// -1 means never stored, letting callers tell unset from a saved choice.
		return AlarmPrefs.get(context).getInt(ID_STROBE_LIGHT, -1);
	}
	
	public static boolean getHasMissedAlarms(SharedPreferences settings) {
		return settings.getBoolean(SETTINGS_ID_MISSED_ALARMS, DEFAULT_SETTINGS_MISSED_ALARMS);
	}
	
	public static boolean getHasNotification(SharedPreferences settings) {
		// A null store gives false, not the default of true.
		return settings != null ? settings.getBoolean(SETTINGS_ID_NOTIFICATIONS, DEFAULT_SETTINGS_NOTIFICATION) : false;
	}
	
	public static boolean getShowDate(SharedPreferences settings) {
		return settings.getBoolean(SETTINGS_ID_SHOW_DATE, DEFAULT_SETTINGS_SHOW_DATE);
	}

	public static boolean getShowNextAlarm(SharedPreferences settings){
		return settings.getBoolean(ID_SHOW_NEXT_ALARM, true);
	}
	
	public static String getTimeFormat(Context context) {
		int timeType = AlarmPrefs.get(context).getInt(SETTINGS_ID_TIME_FORMAT, DEFAULT_SETTINGS_TIME_FORMAT);
		
		// Any code other than 12-hour yields the 24-hour pattern.
		return timeType == SETTINGS_TIME_FORMAT_12H ? T12 : T24;
	}
	
	public static String getTimeFormat(boolean is24TimeFormat) {
		return is24TimeFormat ? T24 : T12;
	}
	
	public static int getTimeType(SharedPreferences settings) {
		// A null store gives the 12-hour default.
		return settings != null
			? settings.getInt(SETTINGS_ID_TIME_FORMAT, DEFAULT_SETTINGS_TIME_FORMAT)
			: DEFAULT_SETTINGS_TIME_FORMAT;
	}
	
	public static boolean hasNewApps(SharedPreferences settings) {
		return settings.getBoolean(ID_HAS_NEW_APPS, false);
	}
	
	public static boolean hasNextAlarmSpace(Context context) {
		// Only a stored 1 counts; an absent key reads 0, and any other stored result is false.
		int ret = AlarmPrefs.getVer(context).getInt(ID_HAS_NEXT_ALARM_SPACE, 0);
		
		return ret == 1;
	}
	
	public static void initHasNextAlarmSpace(Context context, AdsManager ads) {
		SharedPreferences versionedSettings = AlarmPrefs.getVer(context);
		// Computed once per versioned store from screen width, height and ads and then kept; only
		// an absent key, read as -1, triggers the calculation.
		int ret = versionedSettings.getInt(ID_HAS_NEXT_ALARM_SPACE, -1);
		
		if (ret == -1) {
			SharedPreferences.Editor edit = versionedSettings.edit();
			edit.putInt(ID_HAS_NEXT_ALARM_SPACE, MainScreenView.calculateHasRoomForNextAlarm(ScreenInfo.getWidth(), ScreenInfo.getHeight(), ads));
			Prefs.commit(edit, true);
		}
	}

	public static int getHWButtonsAction(SharedPreferences settings){
		// A null store gives 0, the same code as SETTINGS_HWB_SNOOZE.
		return settings != null ? settings.getInt(ID_VOLUME_POWER_BTN, DEFAULT_SETTINGS_HW_BTNS) : 0;
	}
	
	public static String getLastUsedSound(Context context) {
		// "-1" marks that no sound has been used yet.
		return AlarmPrefs.get(context).getString(ID_LAST_USED_SOUND, "-1");
	}
	
	public static boolean is24TimeFormat(Context context) {
		SharedPreferences settings = AlarmPrefs.get(context);
		// A null store falls back to 12-hour, so this returns false.
		int timeType = settings != null ? settings.getInt(SETTINGS_ID_TIME_FORMAT, DEFAULT_SETTINGS_TIME_FORMAT) : DEFAULT_SETTINGS_TIME_FORMAT;
		
		return timeType == SETTINGS_TIME_FORMAT_24H;
	}
	
	/**
	 * Each overload puts one key and commits it through Prefs.commit, returning that result.
	 */
	public static boolean savePreference(Context context, String which, int value) {
		SharedPreferences.Editor edit = AlarmPrefs.get(context).edit();
		edit.putInt(which, value);
		
		return Prefs.commit(edit, true);
	}
	
	public static boolean savePreference(Context context, String which, String value) {
		SharedPreferences.Editor edit = AlarmPrefs.get(context).edit();
		edit.putString(which, value);
		
		return Prefs.commit(edit, true);
	}
	
	public static boolean savePreference(Context context, String which, boolean value) {
		SharedPreferences.Editor edit = AlarmPrefs.get(context).edit();
		edit.putBoolean(which, value);
		
		return Prefs.commit(edit, true);
	}
	
}

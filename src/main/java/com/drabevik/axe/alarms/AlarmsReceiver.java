/*
 * Handles the app's own alarm broadcasts: snooze, activation, widget on/off, dismiss, stop, skip
 * and clearing missed alarms. Each branch changes state through the TheHive singleton, then
 * reschedules via AlarmUtils.setNextAlarm, saves a copy on a SaveAlarmsThread and refreshes
 * widgets. Activation builds an AlarmSoundResource per due alarm and starts ActiveAlarmService.
 * Without exact-alarm permission it instead keeps the service intent in a static field and posts
 * an active-alarm notification. The rest-sound and auto-snooze settings link the snooze path with
 * the activation path and with AlarmUtils.
 */
package com.drabevik.axe.alarms;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.lanrano.helper.Prefs;
import com.drabevik.axe.notifications.NotificationUtils;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.settings.SaveAlarmsThread;
import com.drabevik.axe.utils.AlarmPrefs;
import com.drabevik.axe.utils.AlarmWakeLock;
import com.drabevik.axe.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AlarmsReceiver extends BroadcastReceiver {
	/**
	 * 800 ms added to the current time passed to onActivationTime as its first time argument.
	 */
	private static final int DEFAULT_COMBINATION_TIME = 800;
	/**
	 * Snooze length: 300000 ms is 5 minutes.
	 */
	private static final int DEFAULT_AUTO_SNOOZE_TIME = 300000;
	/**
	 * 60 * 60 * 1000 ms, one hour, added to the current time when the auto-snooze value is first
	 * stored.
	 */
	private static final int OFFSET_MAX_AUTOSNOOZE = 60 * 60 * 1000;

	public static final String INTENT_I_LL_BE_BACK = "com.drabevik.axe.I_LL_BE_BACK";
	public static final String INTENT_ACTIVATE_ALARM = "com.drabevik.axe.ACTIVATE_ALARM";
	public static final String INTENT_SET_FROM_WIDGET = "com.drabevik.axe.SET_ALARM_FROM_WIDGET";
	public static final String INTENT_DISMISS_ALARM = "com.drabevik.axe.DISMISS_ALARM";
	public static final String INTENT_STOP_ALARM = "com.drabevik.axe.STOP_ALARM";
	public static final String INTENT_SKIP_ALARM = "com.drabevik.axe.SKIP_ALARM";
	public static final String INTENT_CLEAR_MISSED_ALARMS = "com.drabevik.axe.CLEAR_MISSED_ALARMS";

	public static final String PARAM_EXEC_TIME = "com.drabevik.exectime";
	public static final String PARAM_LAUNCHED_BR = "com.drabevik.launchedbr";
	public static final String PARAM_ALARM_RESOURCES = "com.drabevik.alarmres";
	public static final String PARAM_ALARM_RESTRICT_PLAY_TIME = "com.drabevik.alarmplaytime";
	public static final String PARAM_ALARM_IDS = "com.drabevik.alarmids";
	public static final String PARAM_DISMISS_ALARM_ID = "com.drabevik.dismissaid";
	public static final String PARAM_WIDGET_ALARM_ID = "com.drabevik.walarmId";
	public static final String PARAM_WIDGET_ALARM_ACTIVATE = "com.drabevik.walarmactive";

	/**
	 * Holds the ActiveAlarmService intent from the last activation that could not start the
	 * service because exact alarms were not allowed; it is reset to null when they are. Being
	 * static, it lasts only as long as the process.
	 */
	public static Intent noPermissionsAlarmIntent = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		int clearedMissedAlarms = 0;
		boolean commitPrefs = false;

		String action = intent.getAction();
		Bundle extras = intent.getExtras();

		// An intent with no extras can only reach the clear-missed branch, and a clear intent that
		// carries extras matches none of the branches below.
		if(extras != null) {
			SharedPreferences prefs = AlarmPrefs.get(context);
			SharedPreferences.Editor e = prefs.edit();

			boolean wantsToPlayTime = false;

			if(prefs != null) {
				wantsToPlayTime = prefs.getBoolean(
						"com.drabevik.axe.sett.restsound", false);
			}

			// Without preferences, the missed-alarm notification defaults to shown.
			boolean showMissedAlarmNotification = (prefs != null
					? AppSettings.getHasMissedAlarms(prefs) : true);

			TheHive hive = TheHive.get();
			if(INTENT_I_LL_BE_BACK.equals(action)) {
				long wasntMyFault;

				long now = System.currentTimeMillis();
				ArrayList<Integer> ids = extras.getIntegerArrayList(
						PARAM_ALARM_IDS);

				// Snoozed alarms get now plus 5 minutes; for example, now 1,000,000 gives
				// 1,300,000.
				wasntMyFault = now + DEFAULT_AUTO_SNOOZE_TIME;

				TheHive.AlarmsOnIllBeBackWrapper extraData;
				long autoSnoozeTime = -11;
				if(prefs != null) {
					autoSnoozeTime = prefs.getLong(
							"com.drabevik.axe.sett.autosztime", -1);
				}

				// Without alarm ids nothing is snoozed, but the preference updates and
				// rescheduling below still run.
				if(ids != null && ids.size() > 0) {
					extraData = hive.autoIllBeBack(context,
							ids, wasntMyFault, autoSnoozeTime);

					clearedMissedAlarms = extraData.getMissedAlarms();
					if(showMissedAlarmNotification && clearedMissedAlarms > 0) {
						NotificationUtils.setMissedAlarmNotification(context,
								clearedMissedAlarms);
					}

					Utils.notifyAlarmWidgets(context,
							extraData.getWidgetAlarmIds());
					Utils.notifyThirdPartyWidgets(context, null);
				}

				// Sets the rest-sound flag after a snooze; the activation branch reads it into
				// wantsToPlayTime, passes it to the service and clears it again.
				if(!wantsToPlayTime && e != null) {
					e.putBoolean("com.drabevik.axe.sett.restsound", true);

					commitPrefs = true;
				}

				// A negative value means none is stored (the key defaults to -1), so it becomes
				// now plus one hour; with now 1,000,000 that stores 4,600,000. An existing
				// positive value is kept.
				if(autoSnoozeTime < 0) {
					if(e != null) {
						e.putLong(
							"com.drabevik.axe.sett.autosztime",
							now + OFFSET_MAX_AUTOSNOOZE);

						commitPrefs = true;
					}
				}

				if(commitPrefs) {
					Prefs.commit(e, true);
				}

				// isNew false keeps the auto-snooze value just stored, since AlarmUtils clears it
				// only when isNew is true.
				AlarmUtils.setNextAlarm(context, false, null);
				new SaveAlarmsThread(context,
						hive.getAlarmsCopy(context)).start();
			} else if(INTENT_ACTIVATE_ALARM.equals(action)) {
				// Without the scheduled execution time the current time is used; 500 ms is
				// subtracted either way, so 10,000,000 becomes 9,999,500.
				long timezoneChange = extras.getLong(PARAM_EXEC_TIME, -1);
				long now = System.currentTimeMillis();
				if(timezoneChange == -1) {
					timezoneChange = now;
				}

				timezoneChange -= 500;

				hive.forceLoadAlarms(context);
				// The second argument reduces to the current time plus 800 ms; the third is the
				// adjusted execution time.
				TheHive.AlarmsOnActivationWrapper extraData =
						hive.onActivationTime(context,
						System.currentTimeMillis() - timezoneChange
						+ timezoneChange + DEFAULT_COMBINATION_TIME,
						timezoneChange);

				List<Alarm> alarmsToPlay = extraData.getAlarms();
				ArrayList<AlarmSoundResource> resources =
						new ArrayList<AlarmSoundResource>(alarmsToPlay.size());

				for(Alarm a : alarmsToPlay) {
					resources.add(new AlarmSoundResource(
						a.getId(), a.getMelodyUriString(),
						a.getVibratePattern(), a.getFlags(),
						a.getMelodyFilename(),
						a.getScreenColors()));
				}

				Utils.notifyAlarmWidgets(context,
						extraData.getWidgetAlarmIds());
				Utils.notifyThirdPartyWidgets(context, null);

				// The copy is taken before rescheduling and handed to the save thread below.
				List<Alarm> alarmsCopy = hive.getAlarmsCopy(context);

				// The flag was already read into wantsToPlayTime, so it can be reset now while the
				// service still gets the captured value.
				if(wantsToPlayTime && e != null) {
					e.putBoolean("com.drabevik.axe.sett.restsound", false);
					Prefs.commit(e, true);
				}

				// All of the app's notifications are cancelled, and setNextAlarm gets fromService
				// true, so no next-alarm notification is posted while the alarm plays.
				NotificationManager nm =
						context.getSystemService(NotificationManager.class);
				nm.cancelAll();

				AlarmUtils.setNextAlarm(context, false, null, true);
				new SaveAlarmsThread(context, alarmsCopy).start();

				// The service starts only when at least one alarm is due; an empty result is still
				// rescheduled and saved above.
				if(resources.size() > 0) {
					Intent activeServiceIntent = new Intent(context,
							ActiveAlarmService.class);

					activeServiceIntent.addFlags(
							Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

					Bundle data = new Bundle();
					data.putSerializable(PARAM_ALARM_RESOURCES, resources);
					data.putBoolean(PARAM_ALARM_RESTRICT_PLAY_TIME,
							wantsToPlayTime);

					activeServiceIntent.putExtras(data);

					// Keep the CPU awake while the alarm starts
					AlarmWakeLock.acquireCpuWakeLock(context);

					// With exact alarms allowed the service is started directly; from Android O it
					// must be started as a foreground service.
					if(AlarmUtils.canScheduleExactAlarms(context)) {
						noPermissionsAlarmIntent = null;

						if(Build.VERSION.SDK_INT
								>= Build.VERSION_CODES.O) {

							// If starting the foreground service throws, the same intent is
							// wrapped in a service PendingIntent and set as an alarm clock 1 ms
							// ahead, so AlarmManager starts it instead.
							try {
								context.startForegroundService(
										activeServiceIntent);
							} catch(Exception ignore) {
								PendingIntent alarmIntent =
										PendingIntent.getService(context, 0,
										activeServiceIntent,
										PendingIntent.FLAG_UPDATE_CURRENT
										| PendingIntent.FLAG_IMMUTABLE);

								AlarmManager am = (AlarmManager) context
										.getSystemService(
												Context.ALARM_SERVICE);

								am.setAlarmClock(
										new AlarmManager.AlarmClockInfo(System
												.currentTimeMillis()
										+ 1, null), alarmIntent);
							}
						} else {
							context.startService(activeServiceIntent);
						}
					} else {
						// Without exact-alarm permission, the service intent is parked in the
						// static field and the alarm ids go to an active-alarm notification
						// instead.
						noPermissionsAlarmIntent = activeServiceIntent;
						ArrayList<Integer> ids =
								new ArrayList<Integer>(alarmsToPlay.size());

						for(Alarm a : alarmsToPlay) {
							ids.add(a.getId());
						}

						NotificationUtils.setActiveAlarmNotification(context,
								ids);
					}
				}
			}  else if(action != null && action.startsWith(
						INTENT_SET_FROM_WIDGET)) {

					// Any action starting with the widget prefix matches, so a suffix may follow
					// it. The id defaults to -1, and widgets are refreshed for that id even when
					// alarmActivation returns null.
					int id = extras.getInt(PARAM_WIDGET_ALARM_ID, -1);
					boolean turnOn =
							extras.getBoolean(PARAM_WIDGET_ALARM_ACTIVATE,
							false);

					Alarm a = hive.alarmActivation(context, id, turnOn);
					if(a != null) {
						AlarmUtils.setNextAlarm(context, false, null);
						new SaveAlarmsThread(context,
								hive.getAlarmsCopy(context)).start();
					}

					Utils.notifyAlarmWidgets(context, new int[] { id } );
					Utils.notifyThirdPartyWidgets(context, null);
			} else if(INTENT_DISMISS_ALARM.equals(action)) {

				// Dismiss, stop and skip all read the id from PARAM_DISMISS_ALARM_ID. Each
				// reschedules, saves and refreshes only when TheHive returns an alarm, and the
				// widget refresh only happens for alarms shown in a widget.
				int id = extras.getInt(PARAM_DISMISS_ALARM_ID, -1);
				Alarm a = hive.setAlarmStopSnoozing(context, id);

				if(a != null) {
					AlarmUtils.setNextAlarm(context, false, null);
					new SaveAlarmsThread(context,
							hive.getAlarmsCopy(context)).start();

					if(a.isInWidget()) {
						Utils.notifyAlarmWidgets(context, new int[] { id } );
					}
					Utils.notifyThirdPartyWidgets(context, null);
				}
			} else if(INTENT_STOP_ALARM.equals(action)) {

				int id = extras.getInt(PARAM_DISMISS_ALARM_ID, -1);
				// Stop turns the alarm off through the same alarmActivation call the widget path
				// uses, with false.
				Alarm a = hive.alarmActivation(context, id, false);

				if(a != null) {
					AlarmUtils.setNextAlarm(context, false, null);
					new SaveAlarmsThread(context,
							hive.getAlarmsCopy(context)).start();

					if(a.isInWidget()) {
						Utils.notifyAlarmWidgets(context, new int[] { id } );
					}
					Utils.notifyThirdPartyWidgets(context, null);
				}
			} else if(INTENT_SKIP_ALARM.equals(action)) {
				int id = extras.getInt(PARAM_DISMISS_ALARM_ID, -1);
				Alarm a = hive.skipAlarm(context, id);

				if(a != null) {
					AlarmUtils.setNextAlarm(context, false, null);
					new SaveAlarmsThread(context,
							hive.getAlarmsCopy(context)).start();

					if(a.isInWidget()) {
						Utils.notifyAlarmWidgets(context, new int[] { id } );
					}
					Utils.notifyThirdPartyWidgets(context, null);
				}
			}
		} else {
			if(INTENT_CLEAR_MISSED_ALARMS.equals(action)) {
				TheHive hive = TheHive.get();

				// Saves only when clearMissedAlarms returns true.
				if(hive.clearMissedAlarms(context)) {
					new SaveAlarmsThread(context,
							hive.getAlarmsCopy(context)).start();
				}
			}
		}
	}
}

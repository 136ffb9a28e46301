/*
 * Schedules the single pending alarm broadcast for the next valid alarm, or cancels it when there
 * is none, and then pushes the full alarm list to widgets. setNextAlarm asks TheHive for the next
 * alarm. startAlarm registers a broadcast PendingIntent to AlarmsReceiver with request code 0 and
 * the activate action, and cancelPendingAlarm rebuilds an equal PendingIntent to remove it. After
 * scheduling, the next-alarm notification may be posted. A MainActivity context may also be shown
 * dialogs that lead to the overlay or full-screen-intent permission screens. Both setNextAlarm
 * overloads run under the AlarmUtils class lock.
 */
package com.drabevik.axe.alarms;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.lanrano.helper.Prefs;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.MainActivity;
import com.drabevik.axe.notifications.NotificationUtils;
import com.drabevik.axe.notifications.NotificationUtils_v16;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.utils.AlarmPrefs;
import com.drabevik.axe.widgets.WidgetFakeService;

import java.util.ArrayList;

public class AlarmUtils {
	/**
	 * Before Android 12 (S) apps need no special permission for exact alarms, so true is returned;
	 * from S on the system setting decides.
	 */
	private static boolean canScheduleExactAlarms(AlarmManager alarmMan) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return alarmMan.canScheduleExactAlarms();
		}
		return true;
	}

	public static boolean canScheduleExactAlarms(Context ctx) {
		return canScheduleExactAlarms(
				ctx.getSystemService(AlarmManager.class));
	}

	/**
	 * Builds a PendingIntent with the same component, action and request code 0 as startAlarm.
	 * Extras are not part of PendingIntent matching, so this finds and cancels the alarm set
	 * there, whatever execution time it carried.
	 */
	public static void cancelPendingAlarm(Context context) {
		Intent intent = new Intent(context, AlarmsReceiver.class);
		intent.setAction(AlarmsReceiver.INTENT_ACTIVATE_ALARM);
		// From API 31 a mutability flag is mandatory, so FLAG_IMMUTABLE is added only there.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				Build.VERSION.SDK_INT < 31
						? PendingIntent.FLAG_UPDATE_CURRENT
						: (PendingIntent.FLAG_UPDATE_CURRENT
								| PendingIntent.FLAG_IMMUTABLE));

		AlarmManager am = (AlarmManager) context.getSystemService(
				Context.ALARM_SERVICE);
		am.cancel(sender);
	}


	/**
	 * On API 34+, when called with MainActivity and the app may not use full-screen intents, shows
	 * a non-cancelable dialog whose OK button opens the system screen for that permission. Other
	 * contexts get nothing, since a dialog needs an activity.
	 */
	private static void checkFullscreenIntentPermission(final Context ctx) {
		if(Build.VERSION.SDK_INT >= 34) {
			if(ctx instanceof MainActivity) {
				NotificationManager notificationMan =
						ctx.getSystemService(NotificationManager.class);

				if(!notificationMan.canUseFullScreenIntent()) {
					final Intent intent = new Intent(
							Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
							Uri.parse("package:" + ctx.getPackageName()));

					// The dialog is shown only if some activity can handle the settings intent, so
					// OK never starts an unresolvable intent.
					if(intent.resolveActivity(ctx.getPackageManager())
							!= null) {
						AlertDialog.Builder alertBuilder =
								new AlertDialog.Builder(ctx);

						alertBuilder.setTitle("Allow Alarm Overlay");
						alertBuilder.setMessage("A reliable alarm experience "
								+ "requires the Full Screen Notifications "
								+ "permission. Please grant it on the next "
								+ "screen.");
						alertBuilder.setCancelable(false);
						alertBuilder.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ctx.startActivity(intent);
							}
						});
						alertBuilder.show();
					}
				}
			}
		}
	}

	/**
	 * Same flow as the full-screen check but for the draw-over-other-apps permission, limited to
	 * API 29+ TV devices and a MainActivity context.
	 */
	private static void checkOverlayPermission(final Context ctx) {
		if(Build.VERSION.SDK_INT >= 29) {
			if(ctx instanceof MainActivity && ScreenInfo.isTV()) {
				if(!Settings.canDrawOverlays(ctx)) {
					final Intent intent = new Intent(
							Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + ctx.getPackageName()));

					if(intent.resolveActivity(ctx.getPackageManager()) != null) {
						AlertDialog.Builder alertBuilder =
								new AlertDialog.Builder(ctx);

						alertBuilder.setTitle("Allow Alarm Overlay");
						alertBuilder.setMessage("A reliable alarm experience "
								+ "on AndroidTV requires the Overlay "
								+ "permission. Please grant it on the next "
								+ "screen.");
						alertBuilder.setCancelable(false);
						alertBuilder.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ctx.startActivity(intent);
							}
						});
						alertBuilder.show();
					}
				}
			}
		}
	}

	/**
	 * Overload with fromService false. The explicit class lock and the synchronized static method
	 * take the same monitor, which Java lets a thread re-enter.
	 */
	public static void setNextAlarm(Context context,
			boolean isNew, Runnable onAlarmSetCB) {

		synchronized(AlarmUtils.class) {
			setNextAlarm(context, isNew, onAlarmSetCB, false);
		}
	}

	/**
	 * Runs the whole reschedule under the class lock, so concurrent callers cannot interleave
	 * scheduling and cancelling. A true isNew resets a positive value under the auto-snooze time
	 * key to -1. AlarmsReceiver stores that value when snoozing and calls this with isNew false,
	 * so the value survives there.
	 */
	public synchronized static void setNextAlarm(Context context,
			boolean isNew, Runnable onAlarmSetCB, boolean fromService) {

		TheHive hive = TheHive.get();
		Alarm next = hive.findNextAlarm(context);
		SharedPreferences prefs = AlarmPrefs.get(context);
		boolean showNotification =
				AppSettings.getHasNotification(prefs);

		if(isNew) {
			long unrestrictAutoSnoozeOffset =
					prefs.getLong(
					"com.drabevik.axe.sett.autosztime", -1);
			if(unrestrictAutoSnoozeOffset > 0) {
				SharedPreferences.Editor e = prefs.edit();
				e.putLong(
						"com.drabevik.axe.sett.autosztime", -1);
				Prefs.commit(e, true);
			}
		}

		// When there is no valid next alarm, the pending broadcast is cleared, and with
		// notifications on the next-alarm notification too.
		if(Alarm.isValidAlarm(next)) {
			// The flag passed on is true only when notifications are enabled and the call is not
			// from the service path; for example, fromService true with notifications on gives
			// false.
			startAlarm(context, next,
					!(fromService || !showNotification), onAlarmSetCB);
		} else {
			cancelPendingAlarm(context);
			if(showNotification)
				NotificationUtils.cancelNextAlarmNotification(context);
		}

		// Widgets get the update through WidgetFakeService whether or not an alarm was scheduled,
		// so an empty schedule also refreshes them.
		Intent intent = new Intent();
		intent.setAction("com.drabevik.axe.WIDGET_ACTION_UPDATE_NEXT_ALARM");
		// The cast needs getAlarmsCopy to return an ArrayList at runtime, because the extra must
		// be serializable; any other List type would throw ClassCastException here.
		intent.putExtra("bw_alist",
				(ArrayList<Alarm>)hive.getAlarmsCopy(context));

		WidgetFakeService.sendFakeCommand(context, intent);
	}

	/**
	 * Posts the next-alarm notification, then runs both permission checks, which do nothing unless
	 * the context is MainActivity.
	 */
	private static void setNextAlarmNotification(Context context, Alarm next) {
		NotificationUtils.setNextAlarmNotification(context, next, null);

		AlarmUtils.checkOverlayPermission(context);
		AlarmUtils.checkFullscreenIntentPermission(context);
	}

	/**
	 * Registers the broadcast with the next alarm's execution time as an extra, then handles the
	 * notification and permission prompts. onAlarmSetCB runs after that work on each path; in the
	 * permission case it runs from the result callback.
	 */
	private static void startAlarm(final Context context, final Alarm next,
			boolean showNotification, final Runnable onAlarmSetCB) {

		AlarmManager alarmMan =
				(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		final boolean canScheduleExactAlarms = canScheduleExactAlarms(alarmMan);

		Intent serviceIntent = new Intent(context, AlarmsReceiver.class);
		serviceIntent.setAction(AlarmsReceiver.INTENT_ACTIVATE_ALARM);
		serviceIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		serviceIntent.putExtra(AlarmsReceiver.PARAM_EXEC_TIME,
				next.getExecutionTime());

		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
				serviceIntent,
				Build.VERSION.SDK_INT < 31
						? PendingIntent.FLAG_UPDATE_CURRENT
						: (PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_IMMUTABLE));

		// With exact-alarm permission the alarm is set as an alarm clock, which fires at the exact
		// time and wakes the device. Otherwise the inexact RTC_WAKEUP set is reached, and the
		// system may deliver it later.
		if(canScheduleExactAlarms) {
			alarmMan.setAlarmClock(new AlarmManager.AlarmClockInfo(
					next.getExecutionTime(), null), alarmIntent);
		} else {
			if(canScheduleExactAlarms) {
				alarmMan.setExact(AlarmManager.RTC_WAKEUP,
						next.getExecutionTime(), alarmIntent);
			} else  {
				alarmMan.set(AlarmManager.RTC_WAKEUP, next.getExecutionTime(),
						alarmIntent);
			}
		}

		if(showNotification) {
			// On API 33+ posting notifications needs a runtime permission. If it is missing and an
			// activity is available, createChannel is called for both variants, the permission is
			// requested, and the callback finishes the work. The return keeps the code below from
			// posting or running onAlarmSetCB as well.
			if(Build.VERSION.SDK_INT >= 33) {
				if(context.checkSelfPermission(
						Manifest.permission.POST_NOTIFICATIONS)
						!= PackageManager.PERMISSION_GRANTED) {
					if(context instanceof MainActivity) {

						NotificationUtils_v16.createChannel(context, false);
						NotificationUtils_v16.createChannel(context, true);

						((MainActivity)context).requestPermissionsWithCB(
							new String[] {
								Manifest.permission.POST_NOTIFICATIONS },
								new MainActivity.PermissionsCB() {

							@Override
							public void onPermissionsResult(String[] permissions,
									int[] grantResults) {

								// A null or empty result, as when the request is interrupted,
								// counts as denied.
								if(grantResults != null
										&& grantResults.length > 0
										&& grantResults[0]
										== PackageManager.PERMISSION_GRANTED) {

									AlarmUtils.setNextAlarmNotification(
											context, next);
								} else {
									AlarmUtils.checkOverlayPermission(context);
									AlarmUtils.checkFullscreenIntentPermission(
											context);
								}

								if(onAlarmSetCB != null) {
									onAlarmSetCB.run();
								}
							}
						});

						return;
					}
				}
			}

			AlarmUtils.setNextAlarmNotification(context, next);
			if(onAlarmSetCB != null) {
				onAlarmSetCB.run();
			}
		} else {
			AlarmUtils.checkOverlayPermission(context);
			AlarmUtils.checkFullscreenIntentPermission(context);
			if(onAlarmSetCB != null) {
				onAlarmSetCB.run();
			}
		}
	}
}

/*
 * Handles system broadcasts by bringing the alarm list up to the present and rescheduling. On a
 * time zone change, the pending broadcast is cancelled and TheHive adjusts for the new offset
 * first. For every action, alarms are then moved to the present time and the next alarm is
 * scheduled with isNew true. The list is saved on a background thread and widgets are refreshed. A
 * missed-alarm notification is posted when any alarms were cleared and the setting allows it.
 */
package com.drabevik.axe.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.drabevik.axe.notifications.NotificationUtils;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.settings.SaveAlarmsThread;
import com.drabevik.axe.utils.AlarmPrefs;
import com.drabevik.axe.utils.Utils;

public class AlarmsEventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		int cleartedMissedAlarms = 0;

		String action = intent.getAction();
		TheHive hive = TheHive.get();

		if(Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
			AlarmUtils.cancelPendingAlarm(context);
			hive.handleTimeZoneOffset(context);
		}

		cleartedMissedAlarms = hive.jumpToPresentTime(context);
		AlarmUtils.setNextAlarm(context, true, null);
		new SaveAlarmsThread(context,
				hive.getAlarmsCopy(context)).start();

		Utils.notifyThirdPartyWidgets(context, null);

		if(cleartedMissedAlarms > 0) {
			SharedPreferences prefs = AlarmPrefs.get(context);
			if(AppSettings.getHasMissedAlarms(prefs)) {

				NotificationUtils.setMissedAlarmNotification(context,
						cleartedMissedAlarms);
			}
		}
	}
}

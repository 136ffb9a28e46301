package com.drabevik.axe.utils;

import android.content.Context;
import android.widget.Toast;

import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;

/**
 * Tells how long until an alarm or timer rings. Only one such toast shows at a time.
 */
public final class ToastController {
	private static Toast toast;
	
	public static void setToast(Context ctx, Alarm alarm) {
		final Context app = ctx.getApplicationContext();
		// to the nearest minute: a 5 min timer saved a few ms ago still has 5 min, not 4
		final long minutes = (alarm.getExecutionTime() - System.currentTimeMillis() + 30000L) / 60000L;
		final boolean timer = alarm.isTimer();
		final String text;
		if(minutes < 1)
			text = app.getString(timer ? R.string.set_timer_time_less : R.string.set_alarm_time_less);
		else if(minutes < 60)
			text = app.getString(timer ? R.string.set_timer_time_min : R.string.set_alarm_time_min, (int) minutes);
		else
			text = app.getString(timer ? R.string.set_timer_time_h : R.string.set_alarm_time_h,
					(int) (minutes / 60), (int) (minutes % 60));
		
		if(toast != null) toast.cancel();
		toast = Toast.makeText(app, text, Toast.LENGTH_LONG);
		toast.show();
	}
}

package com.drabevik.axe.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.view.WindowManager;

import com.lanrano.ads.ApiHelper;

/**
 * Turns the screen on and shows the ringing alarm's activity over the lock screen.
 */
public class AlarmWakeupDevice {
	private static final int WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	
	private PowerManager.WakeLock screenLock;
	
	/**
	 * Returns false when the window could not be set up to wake the device.
	 */
	public boolean wakeDeviceWithFlags(Activity activity) {
		try {
			if(Build.VERSION.SDK_INT >= 27) {
				ApiHelper.setShowWhenLocked(activity, true);
				ApiHelper.setTurnScreenOn(activity, true);
			}
			activity.getWindow().addFlags(WINDOW_FLAGS);
			return true;
		} catch(Throwable t) {
			return false;
		}
	}
	
	/**
	 * Wakes the screen with a wake lock held until release().
	 */
	@SuppressWarnings("deprecation")
	public void wakeDeviceDeprecated(Activity activity) {
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "axe:wakeup");
		screenLock.acquire();
	}
	
	public void clearWindowFlags(Activity activity) {
		if(Build.VERSION.SDK_INT >= 27) {
			ApiHelper.setShowWhenLocked(activity, false);
			ApiHelper.setTurnScreenOn(activity, false);
		}
		activity.getWindow().clearFlags(WINDOW_FLAGS);
	}
	
	public void release() {
		if(screenLock != null && screenLock.isHeld())
			screenLock.release();
		screenLock = null;
	}
}

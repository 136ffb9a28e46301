package com.drabevik.axe.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake from the alarm broadcast until ActiveAlarmService ends (or, without the
 * exact-alarm grant, until the app starts that service). One lock per process. It lapses after an
 * hour, the auto-snooze limit, so a service that is never started cannot drain the battery.
 */
public class AlarmWakeLock {
	private static final long MAX_HOLD = 60 * 60 * 1000;
	
	private static PowerManager.WakeLock cpuLock;
	
	public static synchronized void acquireCpuWakeLock(Context context) {
		if(cpuLock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "axe:alarm");
			cpuLock.setReferenceCounted(false);
		}
		cpuLock.acquire(MAX_HOLD);
	}
	
	public static synchronized void releaseCpuLock() {
		if(cpuLock != null) {
			cpuLock.release();
			cpuLock = null;
		}
	}
	
	public static synchronized boolean hasAcquiredWakeLock() {
		return cpuLock != null && cpuLock.isHeld();
	}
}

package com.drabevik.axe.settings;

import android.content.Context;
import android.os.Build;

import com.drabevik.axe.alarms.Alarm;

import java.io.File;
import java.util.List;

/**
 * Writes a snapshot of the alarm list where AlarmsFileIO.loadAlarms reads it: the temp file, then
 * renamed to the main file, in device-protected storage from API 24.
 */
public class SaveAlarmsThread extends Thread {
	private final Context context;
	private final List<Alarm> alarms;
	
	public SaveAlarmsThread(Context context, List<Alarm> alarms) {
		this.context = context;
		this.alarms = alarms;
	}
	
	@Override
	public void run() {
		Context dirContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
			? context.createDeviceProtectedStorageContext() : context;
		AlarmsFileIO.writeToFile(new File(dirContext.getFilesDir(), AlarmsFileIO.USER_TEMP_ALARMS_FILE), dirContext, alarms);
	}
}

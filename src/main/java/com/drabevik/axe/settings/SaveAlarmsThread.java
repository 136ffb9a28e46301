package com.drabevik.axe.settings;

import android.content.Context;
import android.os.Build;

import com.drabevik.axe.alarms.Alarm;

import java.io.File;
import java.util.List;

/**
 * Writes a snapshot of the alarm list where AlarmsFileIO.loadAlarms reads it: the temp file, then
 * renamed to the main file, in device-protected storage from API 24. A snapshot older than one
 * already written is dropped, so threads finishing out of order cannot restore an old list.
 */
public class SaveAlarmsThread extends Thread {
	private static int created, written;
	
	private final Context context;
	private final List<Alarm> alarms;
	private final int sequence;
	
	public SaveAlarmsThread(Context context, List<Alarm> alarms) {
		this.context = context;
		this.alarms = alarms;
		synchronized(SaveAlarmsThread.class) {
			sequence = ++created;
		}
	}
	
	@Override
	public void run() {
		Context dirContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
			? context.createDeviceProtectedStorageContext() : context;
		synchronized(SaveAlarmsThread.class) {
			if(sequence < written)
				return;
			written = sequence;
			AlarmsFileIO.writeToFile(new File(dirContext.getFilesDir(), AlarmsFileIO.USER_TEMP_ALARMS_FILE), dirContext, alarms);
		}
	}
}

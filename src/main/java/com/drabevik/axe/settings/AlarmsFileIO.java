/*
 * Stores the alarm list as a Java-serialized ArrayList<Alarm> in the app files directory, using
 * device-protected storage on API 24 and later after moving the files there from the regular
 * directory. loadAlarms reads the temp file first, falls back to the main file, then to an empty
 * list; writeToFile saves into a caller-given file and renames it onto the main file. Both take
 * the same lock, so within this process a load never overlaps a write made here.
 */
package com.drabevik.axe.settings;

import android.content.Context;
import android.os.Build;

import com.drabevik.axe.alarms.Alarm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AlarmsFileIO {
	public static final String USER_TEMP_ALARMS_FILE = "temp.UAF";
	public static final String USER_ALARMS_FILE = "drabevik.UAF";
	
	private static final Object synchronizer = new Object();
	
	public static void moveFiles(Context context, Context deviceContext) {
		File userAlarms = new File(context.getFilesDir(), USER_ALARMS_FILE);
		// The source is deleted only after a successful copy. A failed copy's partial destination
		// is deleted instead, so the next load retries.
		File deviceAlarms = new File(deviceContext.getFilesDir(), USER_ALARMS_FILE);
		boolean alarmsMovedOk = copy(userAlarms, deviceAlarms);
		if (alarmsMovedOk) {
			userAlarms.delete();
		} else {
			deviceAlarms.delete();
		}
		
		// For the temp file a failed copy leaves both copies in place.
		File userTempAlarms = new File(context.getFilesDir(), USER_TEMP_ALARMS_FILE);
		boolean tempMovedOk = copy(userTempAlarms, new File(deviceContext.getFilesDir(), USER_TEMP_ALARMS_FILE));
		if (tempMovedOk) {
			userTempAlarms.delete();
		}
	}
	
	/**
	 * Copy a file.
	 * 
	 * @param src - the src file
	 * @param dst - the destination file
	 * @return true on success and false on failure
	 */
	public static boolean copy(File src, File dst) {
		boolean success = false;
		// A missing source counts as success, since there is nothing to move.
		if (src.exists()) {
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				in = new FileInputStream(src);
				out = new FileOutputStream(dst);
				
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.flush();
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) { 
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			success = true;
		}

		return success;
	}
	
	/**
	 * The main alarms file in device-protected storage serves as the moved marker, so while no
	 * main file exists there each load tries the move again.
	 */
	public static boolean hasMovedFile(Context context) {
		return new File(context.getFilesDir(), USER_ALARMS_FILE).exists();
	}
	
	@SuppressWarnings("resource")
	public static List<Alarm> loadAlarms(Context context) {
		synchronized (synchronizer) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Context deviceContext = context.createDeviceProtectedStorageContext();
				if (!hasMovedFile(deviceContext)) {
					moveFiles(context, deviceContext);
				}
				
				// All reads below then come from device-protected storage.
				context = deviceContext;
			}
			
			// A readable temp file takes priority over the main file.
			List<Alarm> tempAlarms = readFile(context, new File(context.getFilesDir(), USER_TEMP_ALARMS_FILE));
			if (tempAlarms != null) {
				return tempAlarms;
			}
			
			List<Alarm> alarms = readFile(context, new File(context.getFilesDir(), USER_ALARMS_FILE));
			if (alarms != null) {
				return alarms;
			}
		}

		return new ArrayList<>();
	}
	
	/**
	 * Returns null for a missing file or any read or cast failure, which loadAlarms treats as a
	 * signal to try the next file.
	 */
	private static List<Alarm> readFile(Context context, File file) {
		if (!file.exists()) {
			return null;
		}
		
		FileInputStream in = null;
		ObjectInputStream ois = null;
		try {
			in = new FileInputStream(file);
			ois = new ObjectInputStream(in);
			
			return (ArrayList<Alarm>) ois.readObject();
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
				}
			}
		}

		return null;
	}
	
	/**
	 * True only after the list is written and flushed; any exception yields false.
	 */
	private static boolean saveFile(File file, List<Alarm> alarms) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(file);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(alarms);
			oos.flush();
			
			return true;
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Saves into file, then renames it onto the main file in context's files dir; loadAlarms reads
	 * device-protected storage on API 24 and later, so the result is seen there only when context
	 * points at that storage.
	 */
	public static void writeToFile(File file, Context context, List<Alarm> alarms) {
		synchronized (synchronizer) {
			boolean okSave = saveFile(file, alarms);
			if (okSave) {
				file.renameTo(new File(context.getFilesDir(), USER_ALARMS_FILE));
			} else {
				// Deleting a failed save keeps a partial file from being read later.
				file.delete();
			}
		}
	}
	
}

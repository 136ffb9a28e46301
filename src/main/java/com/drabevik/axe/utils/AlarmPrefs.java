package com.drabevik.axe.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;

import com.lanrano.ads.ApiHelper;
import com.lanrano.helper.Prefs;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's preference files, named as com.lanrano.helper.Prefs names them. From API 24 they live
 * in device-protected storage, like the alarm list, so the alarm receivers can read them before
 * the user unlocks; a file left in credential storage is moved over once per process after unlock.
 */
public class AlarmPrefs {
	private static final Set<String> moved = new HashSet<String>();
	
	public static SharedPreferences get(Context context) {
		return get(context, "");
	}
	
	public static SharedPreferences get(Context context, String id) {
		return get(context, id, Context.MODE_PRIVATE);
	}
	
	public static SharedPreferences get(Context context, String id, int mode) {
		return Prefs.get(storage(context, id + "prefs"), id, mode);
	}
	
	public static SharedPreferences getVer(Context context) {
		return Prefs.getVer(storage(context, "prefs_v"));
	}
	
	private static Context storage(Context context, String file) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return context;
		
		Context deviceContext = ApiHelper.createDeviceProtectedContext(context);
		synchronized(moved) {
			if(!moved.contains(file) && !context.isDeviceProtectedStorage()
					&& context.getSystemService(UserManager.class).isUserUnlocked()
					&& ApiHelper.moveSharedPreferences(deviceContext, context, file))
				moved.add(file);
		}
		return deviceContext;
	}
}

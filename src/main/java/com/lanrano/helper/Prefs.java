/*
 * Wraps SharedPreferences access. The commit method writes an editor through apply when asked and
 * when apply exists, and otherwise through the blocking commit. The get overloads open a named
 * preferences file. The getVer overloads return a separate file that wipes itself whenever the
 * stored OS version or app version no longer matches, then stamp the new versions through commit.
 */
package com.lanrano.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;

public class Prefs {
	private static boolean applyChecked;
	private static Method applyMeth;

	/**
	 * apply is looked up by reflection at most once per process, guarded by applyChecked. True is
	 * returned after apply because apply reports no result; the fallback returns commit's own
	 * result.
	 */
	@SuppressLint("NewApi")
	public static boolean commit(SharedPreferences.Editor editor, boolean performanceOptimized) {
		if (performanceOptimized) {
			if (!applyChecked) {
				applyChecked = true;
				try {
					applyMeth = SharedPreferences.Editor.class.getMethod("apply");
				} catch (Exception e) {
				}
			}
			if (applyMeth != null) {
				try {
					applyMeth.invoke(editor);
					return true;
				} catch (Exception e) {
				}
			}
		}
		return editor.commit();
	}

	public static SharedPreferences get(Context context) {
		return get(context, "");
	}

	public static SharedPreferences get(Context context, String prefsId) {
		return get(context, prefsId, 0);
	}

	public static SharedPreferences get(Context context, String prefsId, int mode) {
		// The file name is prefsId with "prefs" appended, and mode 0 is Context.MODE_PRIVATE.
		return context.getSharedPreferences(prefsId + "prefs", mode);
	}

	public static SharedPreferences getVer(Context context) {
		return getVer(context, "");
	}

	public static SharedPreferences getVer(Context context, String prefsId) {
		return getVer(context, prefsId, EnvInfo.getVersionCode(context), 0);
	}

	public static SharedPreferences getVer(Context context, String prefsId, int version, int mode) {
		int osVersion = EnvInfo.getOSVersion();
		SharedPreferences prefs = context.getSharedPreferences(prefsId + "prefs_v", mode);
		// Missing keys read as -1, so a new file is cleared and stamped on first open unless a
		// version is itself -1. Afterwards a change in either version clears every entry that
		// callers stored.
		if (prefs.getInt("o_____s__", -1) != osVersion || prefs.getInt("v_____e__r", -1) != version) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.clear();
			prefsEditor.putInt("o_____s__", osVersion);
			prefsEditor.putInt("v_____e__r", version);
			commit(prefsEditor, true);
		}
		return prefs;
	}
}

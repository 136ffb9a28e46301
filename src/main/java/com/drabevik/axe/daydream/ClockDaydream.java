/*
 * Screen saver that reads its display settings from a preference file keyed by this class name,
 * builds a ClockDaydreamView from them when attached, resumes and pauses that view as dreaming
 * starts and stops, and destroys it when detached.
 */
package com.drabevik.axe.daydream;

import android.content.SharedPreferences;
import android.service.dreams.DreamService;

import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.utils.AlarmPrefs;

/**
 * The screen saver: shows ClockDaydreamView with the settings ClockDreamConfigActivity stores
 * under this class's name.
 */
public class ClockDaydream extends DreamService {
	private ClockDaydreamView view;
	/**
	 * Set after onResume so onDreamingStopped pauses the view only when it was resumed.
	 */
	private boolean resumed;
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		final SharedPreferences prefs = AlarmPrefs.get(this, ClockDaydream.class.getName());
		// A non-interactive dream ends on the first touch instead of passing input to the view.
		setInteractive(false);
		setFullscreen(prefs.getBoolean("com.drabevik.axe.ddrm_fscr", true));
		setScreenBright(prefs.getBoolean("com.drabevik.axe.ddrm_brght", false));
		view = new ClockDaydreamView(this,
				prefs.getInt("com.drabevik.axe.ddrm_ct", AppSettings.getDefaultClockType()),
				prefs.getBoolean("com.drabevik.axe.ddrm_dt", true));
		setContentView(view);
	}
	
	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();
		view.onResume();
		resumed = true;
	}
	
	@Override
	public void onDreamingStopped() {
		// ClockDaydreamView.onPause unregisters the receiver that onResume registered.
		if(resumed) view.onPause();
		resumed = false;
		super.onDreamingStopped();
	}
	
	@Override
	public void onDetachedFromWindow() {
		view.onDestroy();
		super.onDetachedFromWindow();
	}
}

/*
 * Settings screen for the clock daydream. onCreate builds an MPSettingsUI list with a
 * single-choice clock type row and three switch rows, each seeded from a preferences store
 * obtained through AlarmPrefs under ClockDaydream's class name. The UI reports changes through the
 * IMPSettingsCallback methods, which write each value back to that store under the same key.
 * Resume and pause are forwarded to the settings UI, and onDestroy releases it and the switch
 * resources.
 */
package com.drabevik.axe.daydream;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Prefs;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.R;
import com.drabevik.axe.controls.CustomSwitchFactory;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.utils.AlarmPrefs;
import com.drabevik.axe.utils.FontUtils;
import com.drabevik.axe.utils.Utils;
import com.drabevik.axe.views.SettingsView;
import com.drabevik.controls.settings.MPSettingsUI;
import com.drabevik.controls.switches.SwitchButtonResources;

public class ClockDreamConfigActivity extends Activity implements MPSettingsUI.IMPSettingsCallback {
	
	private SwitchButtonResources sbr;
	private Res res;
	private MPSettingsUI settingsBuilder;
	private String[] clockTypes;
	
	/**
	 * Consecutive view ids starting at ID_TITLE; the callbacks tell rows apart by comparing
	 * against them, so each must stay distinct.
	 */
	private static final int ID_TITLE = 31415900;
	private static final int ID_SEPARATOR_0 = ID_TITLE + 1;
	private static final int ID_CLOCK_TYPE = ID_TITLE + 2;
	private static final int ID_SHOW_DATE = ID_TITLE + 3;
	private static final int ID_FULLSCREEN = ID_TITLE + 4;
	private static final int ID_BRIGHTNESS = ID_TITLE + 5;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before buildInterface, which reads ScreenInfo.getSize to choose the layout.
		ScreenInfo.init(this);
		buildInterface();
	}
	
	@Override
	protected void onDestroy() {
		// Fields are nulled after release so a repeated onDestroy or a late lifecycle call skips
		// them.
		if (settingsBuilder != null) {
			settingsBuilder.release();
			settingsBuilder = null;
		}
		if (sbr != null) {
			sbr.release();
			sbr = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (settingsBuilder != null) settingsBuilder.onResume();
	}
	
	@Override
	protected void onPause() {
		if (settingsBuilder != null) settingsBuilder.onPause();
		super.onPause();
	}
	
	private void buildInterface() {
		
		final String pkg = ClockDaydream.class.getName();
		// Same store and key strings as the savePreference methods, so the values shown are the
		// ones later written back.
		SharedPreferences prefs = AlarmPrefs.get(this, pkg);
		
		final String stitle = getString(R.string.settings_title).toUpperCase();
		
		final Typeface tf = FontUtils.getRobotoRegular(this);
		final Res res = getRes();
		
		// Above OS version 20 no custom switch resources are built, smallSbr stays null, and
		// createCustomSwitchShape returns null for every switch row.
		final boolean lt = EnvInfo.getOSVersion() > 20;
		
		final SwitchButtonResources smallSbr = lt? 
				null : 
				CustomSwitchFactory.createCustomSwitchResources(res, false);
		// Kept in the field only so onDestroy can release it; when null nothing is released.
		sbr = smallSbr;
		
		RelativeLayout content = new RelativeLayout(this);
		// A size of 4 centers a content panel of width res.s(480) inside a full-screen
		// FrameLayout; any other size makes the content fill the window directly.
		if (ScreenInfo.getSize() == 4) {
			content.setLayoutParams(new FrameLayout.LayoutParams(
					res.s(480), 
					ViewGroup.LayoutParams.MATCH_PARENT, 
					Gravity.CENTER));
			
			FrameLayout tablet_FrameLayout = new FrameLayout(this);
			tablet_FrameLayout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			tablet_FrameLayout.addView(content);
			
			setContentView(tablet_FrameLayout);
		} else {
			content.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.MATCH_PARENT));
			
			setContentView(content);
		}
		
		MPSettingsUI.Options sopts = new MPSettingsUI.Options()
			.setTitle(ID_TITLE, stitle, R.drawable.settings_white_s, 0xFFDEDEDE).//#DEDEDE
			setTitleSeparator(ID_SEPARATOR_0, 0xFF4A4A4A);//#4A4A4A
		
		sopts.titleSize = 18;
		sopts.typeface = tf;
		sopts.textMargin = 15;
		sopts.rowTextSize = 16;
		sopts.rowTextColorKey = 0xFFC6C6C6;//#C6C6C6
		sopts.rowTextColorValue = 0xFF818181;//#818181
		sopts.rowTextColorDisabled = 0xFF818181;//#818181
		sopts.rowSeparatorColor = 0xFF2A2A2A;//#2A2A2A
		sopts.rowSelectorColor = 0xFF252525;//#252525
		
		// Rows added below are appended to content in call order, each separated by
		// addRowSeparator.
		settingsBuilder = new MPSettingsUI(this, this,
				content, sopts);
		
		clockTypes = getResources().getStringArray(R.array.settings_array_clock_types);
		// A missing key falls back to AppSettings.getDefaultClockType().
		int clockTypeIndex = prefs.getInt("com.drabevik.axe.ddrm_ct", AppSettings.getDefaultClockType());
		String ctkOpt = getString(R.string.settings_clock_key).toUpperCase();
		// An index past the end of the array shows an empty value; e.g. a stored 7 with five clock
		// types shows blank.
		String ctvOpt = clockTypeIndex < clockTypes.length ? clockTypes[clockTypeIndex].toUpperCase() : "";
		String ctkHd = getString(R.string.settings_choose_clock);
		// The stored index is passed as the current selection along with the type titles and clock
		// icons.
		settingsBuilder.addSingleChoiceItem(ID_CLOCK_TYPE, ctkOpt, ctvOpt, ctkHd, clockTypes, SettingsView.CLOCK_ICONS, clockTypeIndex);
		
		settingsBuilder.addRowSeparator();
		
		// With nothing stored, date and fullscreen default to on and high brightness to off.
		final boolean showDate = prefs.getBoolean("com.drabevik.axe.ddrm_dt", true);
		String daKey = getString(R.string.settings_date_key).toUpperCase();
		settingsBuilder.addSwitchButtonItem(ID_SHOW_DATE, daKey, 
				CustomSwitchFactory.createCustomSwitchShape(smallSbr), showDate);
		
		settingsBuilder.addRowSeparator();
		
		final boolean fscr = prefs.getBoolean("com.drabevik.axe.ddrm_fscr", true);
		String fsKey = getString(R.string.fullscreen).toUpperCase();
		settingsBuilder.addSwitchButtonItem(ID_FULLSCREEN, fsKey, 
				CustomSwitchFactory.createCustomSwitchShape(smallSbr), fscr);
		
		settingsBuilder.addRowSeparator();
		
		final boolean hbrgs = prefs.getBoolean("com.drabevik.axe.ddrm_brght", false);
		String hbKey = getString(R.string.high_brightness).toUpperCase();
		settingsBuilder.addSwitchButtonItem(ID_BRIGHTNESS, hbKey, 
				CustomSwitchFactory.createCustomSwitchShape(smallSbr), hbrgs);
		
	}
	
	@Override
	public Res getRes() {
		if (res == null) {
			res = Utils.getRes(this);
		}
		return res;
	}
	
	/**
	 * Each save opens a fresh editor on the daydream's store and commits it through Prefs.commit,
	 * returning that result; the callers ignore it.
	 */
	private boolean savePreference(final String key, final int val) {
		final SharedPreferences.Editor editor = 
				AlarmPrefs.get(this, ClockDaydream.class.getName()).edit();
		editor.putInt(key, val);
		return Prefs.commit(editor, true);
	}
	
	private boolean savePreference(final String key, final boolean val) {
		final SharedPreferences.Editor editor = 
				AlarmPrefs.get(this, ClockDaydream.class.getName()).edit();
		editor.putBoolean(key, val);
		return Prefs.commit(editor, true);
	}

	@Override
	public void onSimpleItemClick(int vid) { }

	@Override
	public void onSingleChoice(int vid, int valIndex, MPSettingsUI.IMPSettingsValue v) {
		if (vid == ID_CLOCK_TYPE) {
			// Updates the row's visible value to the chosen type in upper case, then stores the
			// index under the same key buildInterface reads.
			final String ctvOpt = clockTypes[valIndex].toUpperCase();
			v.setValueText(ctvOpt);
			
			savePreference("com.drabevik.axe.ddrm_ct", valIndex);
		}
	}

	@Override
	public void onSwitchButtonChanged(int vid, boolean newValue) {
		// Each switch id maps to its own preference key; any other id, such as the title, falls
		// through and saves nothing.
		switch (vid) {
			case ID_SHOW_DATE: savePreference("com.drabevik.axe.ddrm_dt", newValue);break;
			case ID_FULLSCREEN: savePreference("com.drabevik.axe.ddrm_fscr", newValue);break;
			case ID_BRIGHTNESS: savePreference("com.drabevik.axe.ddrm_brght", newValue);break;
		}
	}

	@Override
	public void onTitleClick(View view) { }
	
}

/*
 * Builds the settings screen as rows in an MPSettingsUI, each identified by an ID_ constant and
 * seeded from stored preferences. onBuildInterface creates the builder and its rows once, hiding
 * some rows on TV or when a feature is unavailable. The builder calls back into onSingleChoice,
 * onSwitchButtonChanged and onSimpleItemClick with the row id. Those handlers update the row text,
 * save under a fixed preference key, and notify the activity, notification helpers or widgets.
 * Lifecycle and animation calls are forwarded to the builder and the more-apps UI when they exist,
 * and back and title clicks return to the main view through animateViews.
 */
package com.drabevik.axe.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.View;

import com.lanrano.helper.EnvInfo;
import com.lanrano.markets.Market;
import com.lanrano.share.Share;
import com.drabevik.axe.MainActivity;
import com.drabevik.axe.R;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.controls.CustomSwitchFactory;
import com.drabevik.axe.notifications.NotificationUtils;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.utils.AlarmPrefs;
import com.drabevik.axe.utils.FontUtils;
import com.drabevik.axe.utils.Utils;
import com.drabevik.controls.settings.MPSettingsUI;
import com.drabevik.controls.switches.SwitchButtonResources;
import com.drabevik.maui.MoreAppsUI;

public class SettingsView extends BaseView implements MPSettingsUI.IMPSettingsCallback, MoreAppsUI.IMoreAppsCallback {
	
	public static final int COLOR_SETTINGS_KEY = 0xFFC6C6C6;
	public static final int COLOR_SETTINGS_VALUE = 0xFF818181;
	
	
	/**
	 * View ids handed to the builder and matched again in the callback switches, so each must stay
	 * distinct.
	 */
	private static final int ID_TITLE_VIEW = 314159100;
	private static final int ID_SEPARATOR_0 = 314159101;
	
	private static final int ID_SET_CLOCK = 314159102;
	private static final int ID_SET_TIME = 314159103;
	private static final int ID_SET_NOTIFICATIONS = 314159104;
	private static final int ID_SET_DATE = 314159105;
	private static final int ID_SET_MISSED_ALARMS = 314159106;
	private static final int ID_SET_SYSTEM_SOUND = 314159107;
	private static final int ID_MORE_APPS = 314159108;
	private static final int ID_SHARE_APP = 314159109;
	
	private static final int ID_SET_NEXT_ALARM = 314159110;
	private static final int ID_SET_HW_BTNS = 314159111;
	private static final int ID_GDPR = 314159112;
	
	
	
	/**
	 * One instance serves both the availability check that decides whether the system-sound row
	 * exists and the launch when that row is clicked.
	 */
	private final Intent systemSoundVolumeIntent = new Intent(Settings.ACTION_SOUND_SETTINGS);
	
	/**
	 * Mirrors the stored notification switch so setNewTimeFormat knows whether to refresh the
	 * notification; it stays false on TV, where that row is never added.
	 */
	private boolean hasNotifications = false;
	private MPSettingsUI settingsBuilder;
	
	private MoreAppsUI maui;
	private View maView;
	
	/**
	 * Option labels kept so callbacks can map a chosen index back to its text; hwActions stays
	 * null on TV.
	 */
	private String[] clockTypes;
	private String[] timeFormats;
	private String[] hwActions;
	
	/**
	 * Matched to clockTypes by index and passed alongside it to the clock choice row.
	 */
	public static final int[] CLOCK_ICONS = new int[] {
		R.drawable.clock_ad,
		R.drawable.clock_al,
		R.drawable.clock_dd,
		R.drawable.clock_dl
	};
	
	
	public SettingsView(Context _context) {
		super(_context);
	}
	
	@Override
	public int getViewTypeId() {
		return MainActivity.ID_VIEW_SETTINGS;
	}
	
	@Override
	public boolean onBuildInterface() {
		if (super.onBuildInterface()) {
			return true;
		}
		
		Context context = getContext();
		Resources resources = getResources();
		SharedPreferences sp = AlarmPrefs.get(context);
		
		setDefaultBackground();
		
		clockTypes = resources.getStringArray(R.array.settings_array_clock_types);
		timeFormats = resources.getStringArray(R.array.settings_array_time_types);
		
		String _title = context.getString(R.string.settings_title).toUpperCase();
		Typeface _tf = FontUtils.getRobotoRegular(context);
		
		MPSettingsUI.Options sopt = new MPSettingsUI.Options()
				.setTitle(ID_TITLE_VIEW, _title, R.drawable.settings_white_s, BASE_TITLE_COLOR)
				.setTitleSeparator(ID_SEPARATOR_0, COLOR_MAIN_SEPARATOR);
		
		sopt.titleSize = TITLE_SIZE;
		sopt.typeface = _tf;
		sopt.textMargin = 15;
		
		sopt.rowTextSize = 16;
		sopt.rowTextColorKey = COLOR_SETTINGS_KEY;
		sopt.rowTextColorValue = COLOR_SETTINGS_VALUE;
		sopt.rowTextColorDisabled = COLOR_SETTINGS_VALUE;
		
		sopt.rowSeparatorColor = COLOR_SEPARATOR;
		
		// Material style uses the translucent ripple color for pressed rows and title; otherwise
		// an opaque pressed color is used.
		if (Utils.isMaterial()) {
			sopt.useMaterial = true;
			sopt.materialTitleHeight = 56;
			sopt.materialTitleIconSize = 68;
			
			sopt.rowSelectorColor = BaseView.COLOR_RIPPLE_DARK_TOUCH; 
			sopt.titleBgrPressedColor = BaseView.COLOR_RIPPLE_DARK_TOUCH;
		} else {
			sopt.useMaterial = false;
			sopt.rowSelectorColor = 0xFF252525;
			sopt.titleBgrPressedColor = 0xFF252525;
		}
		
		settingsBuilder = new MPSettingsUI(context, SettingsView.this, this, sopt);
		
		
		int selectedClock = AppSettings.getClockType(sp);
		String clockKey = context.getString(R.string.settings_clock_key).toUpperCase();
		// A stored index at or past the array end shows an empty value instead of throwing; the
		// same check guards the time and hardware-button rows.
		String clockValue = selectedClock < clockTypes.length ? clockTypes[selectedClock].toUpperCase() : "";
		String clockThemTitle = context.getString(R.string.settings_choose_clock);
		
		settingsBuilder.addSingleChoiceItem(ID_SET_CLOCK, clockKey, clockValue, clockThemTitle, clockTypes, CLOCK_ICONS, selectedClock);
		settingsBuilder.addRowSeparator();
		
		
		int selectedTimeFormat = AppSettings.getTimeType(sp);
		String timeFormatKey = context.getString(R.string.settings_time_key).toUpperCase();
		String timeFormatValue = selectedTimeFormat < timeFormats.length ? timeFormats[selectedTimeFormat].toUpperCase() : "";
		String timeFormatTitle = context.getString(R.string.settings_choose_time_format);
		
	
		settingsBuilder.addSingleChoiceItem(ID_SET_TIME, timeFormatKey, timeFormatValue, timeFormatTitle, timeFormats, null, selectedTimeFormat);
		settingsBuilder.addRowSeparator();
		
		
		boolean isTV = Utils.isAndroidTV(context);
		
		SwitchButtonResources sbr = null;
		// Switch resources are fetched only on OS version 20 or lower; on newer versions null is
		// passed to createCustomSwitchShape.
		if (EnvInfo.getOSVersion() <= 20) {
			sbr = getSwitchButtonResources();
		}
		
		// Notification, missed-alarm and hardware-button rows are left out on TV.
		if (!isTV) {
			String notkey = context.getString(R.string.settings_notifications_key).toUpperCase();
			hasNotifications = AppSettings.getHasNotification(sp);
			settingsBuilder.addSwitchButtonItem(ID_SET_NOTIFICATIONS, notkey, CustomSwitchFactory.createCustomSwitchShape(sbr), hasNotifications);
			settingsBuilder.addRowSeparator();
		}
		
		
		boolean showDate = AppSettings.getShowDate(sp);
		String datekey = context.getString(R.string.settings_date_key).toUpperCase();
		settingsBuilder.addSwitchButtonItem(ID_SET_DATE, datekey, CustomSwitchFactory.createCustomSwitchShape(sbr), showDate);
		settingsBuilder.addRowSeparator();
		
		
		if (!isTV) {
			boolean ma = AppSettings.getHasMissedAlarms(sp);
			String butkey = context.getString(R.string.settings_missed_key).toUpperCase();
			settingsBuilder.addSwitchButtonItem(ID_SET_MISSED_ALARMS, butkey, CustomSwitchFactory.createCustomSwitchShape(sbr), ma);
			
			settingsBuilder.addRowSeparator();
		}
		
		
		if (AppSettings.hasNextAlarmSpace(context)) {
			boolean showNextAlarm = AppSettings.getShowNextAlarm(sp);
			String nextAlarmKey = context.getString(R.string.widget_show_next_alarm).toUpperCase();
			settingsBuilder.addSwitchButtonItem(ID_SET_NEXT_ALARM, nextAlarmKey, CustomSwitchFactory.createCustomSwitchShape(sbr), showNextAlarm);
			settingsBuilder.addRowSeparator();
		}
		
		
		if (!isTV) {
			int selectedHWBtnAction = AppSettings.getHWButtonsAction(sp);
			// The array order defines the stored index: 0 snooze, 1 stop, 2 do nothing. Each label
			// is lower-cased and then gets its first letter capitalized.
			hwActions = new String[] {
					Utils.capitalizeFirstLetter(context.getString(R.string.edit_snooze).toLowerCase()),
					Utils.capitalizeFirstLetter(context.getString(R.string.stop).toLowerCase()),
					Utils.capitalizeFirstLetter(context.getString(R.string.do_nothing).toLowerCase())	
			};
			
			String hwActionKey = context.getString(R.string.settings_hw_btns).toUpperCase();
			String hwActionValue = selectedHWBtnAction < hwActions.length ? hwActions[selectedHWBtnAction].toUpperCase() : "";
			String hwActionTitle = hwActionKey;
			
			settingsBuilder.addSingleChoiceItem(ID_SET_HW_BTNS, hwActionKey, hwActionValue, hwActionTitle, hwActions, null, selectedHWBtnAction);
			settingsBuilder.addRowSeparator();
		} else {
			// on TV the hardware buttons do nothing
			AppSettings.savePreference(getContext(), "com.drabevik.axe.sett.hwbtns", 2);
		}
		
		if (EnvInfo.isIntentAvailable(getContext(), systemSoundVolumeIntent)) {
			String soundKey = context.getString(R.string.settings_system_sound).toUpperCase();
			settingsBuilder.addSimpleClickItem(ID_SET_SYSTEM_SOUND, soundKey);
			settingsBuilder.addRowSeparator();
		}
		
		if (getActivity().canChangeConsent()) {
			String consentKey = "GDPR Consent".toUpperCase();
			settingsBuilder.addSimpleClickItem(ID_GDPR, consentKey);
			settingsBuilder.addRowSeparator();
		}
		
		// Returning false tells callers the interface was just built by this call.
		updateViewInsets();
		return false;
	}
	
	@Override
	public void onHasNewAppsChange(boolean _hasNewApps) {
		if (settingsBuilder != null && maView != null) {
			MPSettingsUI.changeMoreAppsIcon(maView, _hasNewApps ? R.drawable.more_apps_icon_notif : R.drawable.more_apps_icon, getRes(), settingsBuilder);
		}
	}
	
	@Override
	public boolean allowMoreAppsAnimationStart() {
		if (settingsBuilder != null) {
			return !settingsBuilder.isInAnimation();
		}
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (settingsBuilder != null) {
			settingsBuilder.onResume();
		}
		if (maui != null) {
			maui.onResume();
		}
	}
	
	@Override
	public void onDestroy() {
		if (maui != null) {
			maui.release();
		}
		
		if (settingsBuilder != null) {
			settingsBuilder.release();
			settingsBuilder = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		if (maui != null) {
			maui.onPause();
		}
		if (settingsBuilder != null) {
			settingsBuilder.onPause();
		}
		
		super.onPause();
	}
	
	@Override
	public void onSimpleItemClick(int _id) {
		Context ctx = getContext();
		switch (_id) {
			case ID_SHARE_APP: {
				Market market = getActivity().getMarket();
				Share.share(ctx, ctx.getString(R.string.app_name), market.getWebUrl());
			break; }
			
			case ID_SET_SYSTEM_SOUND:
				ctx.startActivity(systemSoundVolumeIntent);
			break;
			
			case ID_GDPR:
				getActivity().changeConsent();
			break;
		}
	}
	
	/**
	 * The index must be within clockTypes or the lookup throws; the row text, stored preference
	 * and activity are updated in that order.
	 */
	void setNewClockType(int _clockType, MPSettingsUI.IMPSettingsValue _id) {
		String ctName = clockTypes[_clockType].toUpperCase();
		_id.setValueText(ctName);
		
		AppSettings.savePreference(getContext(), "com.drabevik.axe.sett.ct", _clockType);
		getActivity().onClockTypeChange(_clockType);
	}
	
	void setNewTimeFormat(int _timeFormat, MPSettingsUI.IMPSettingsValue _id) {
		String tfName = timeFormats[_timeFormat].toUpperCase();
		_id.setValueText(tfName);
		
		AppSettings.savePreference(getContext(), "com.drabevik.axe.sett.tf", _timeFormat);
		
		if (hasNotifications) {
			// Index 0 selects the 12-hour pattern and any other index the 24-hour one; the
			// activity likewise receives true for every nonzero index.
			String pattern = _timeFormat == 0 ? "h:mm aa" : "kk:mm";
			NotificationUtils.setNextAlarmNotification(getContext(), pattern);
		}
		
		getActivity().onTimeFormatChange(_timeFormat != 0);
	
		Context ctx = getContext();
		if (ctx != null) {
			// Third-party widgets are told to refresh after each time-format change.
			Utils.notifyThirdPartyWidgets(ctx, null);
		}
	}
	
	@SuppressWarnings("incomplete-switch")
	@Override
	public void onSingleChoice(int _id, int _selectedIdx, MPSettingsUI.IMPSettingsValue _mpsVal) {
		switch (_id) {
			case ID_SET_CLOCK: {
				setNewClockType(_selectedIdx, _mpsVal);
			break; }
			
			case ID_SET_TIME: {
				setNewTimeFormat(_selectedIdx, _mpsVal);
			break; }
			
			case ID_SET_HW_BTNS: {
				if (hwActions != null) {
					String tfName = hwActions[_selectedIdx].toUpperCase();
					_mpsVal.setValueText(tfName);
				}
				AppSettings.savePreference(getContext(), "com.drabevik.axe.sett.hwbtns", _selectedIdx);
			break; }
		}
	}
	
	@Override
	public void onSwitchButtonChanged(int _id, boolean _val) {
		Context ctx = getContext();
		
		switch (_id) {
			case ID_SET_NOTIFICATIONS: {
				hasNotifications = _val;
				AppSettings.savePreference(ctx, "com.drabevik.axe.sett.n", hasNotifications);
				
				if (hasNotifications) {
					NotificationUtils.setNextAlarmNotification(ctx, null);
				} else {
					NotificationUtils.cancelNextAlarmNotification(ctx);
				}
			break; }
			
			case ID_SET_DATE: {
				AppSettings.savePreference(ctx, "com.drabevik.axe.sett.sd", _val);
			break; }
			
			case ID_SET_MISSED_ALARMS: {
				AppSettings.savePreference(ctx, "com.drabevik.axe.sett.ma", _val);
				if (_val) {
					int total = TheHive.get().getMissedAlarmsCount(ctx);
					// A missed count of 0 posts nothing, so turning the switch on with no missed
					// alarms leaves the notification area unchanged.
					if (total > 0) {
						NotificationUtils.setMissedAlarmNotification(ctx, total);
					}
				} else {
					NotificationUtils.cancelMissedNotification(ctx);
				}
			break; }
			
			case ID_SET_NEXT_ALARM: {
				AppSettings.savePreference(ctx, "com.drabevik.axe.sett.showna", _val);
				getActivity().onShowNextAlarmChange(_val);
			break; }
			
		}
	}

	@Override
	public void onTitleClick() {
		settingsBuilder.changeLayoutFocusability(true);
		if (maui != null) {
			maui.onBackPressed();
		}
	}
	
	@Override
	public void onMainButtonClick() {
		settingsBuilder.changeLayoutFocusability(false);
	}
	
	@Override
	public boolean onBackPressed() {
		if (maui != null && maui.onBackPressed()) {
			if (maui.isInAnimation() || maui.getContentScrollView() == null) {
				settingsBuilder.changeLayoutFocusability(true);
			}
		} else {
			getActivity().animateViews(MainActivity.ID_VIEW_SETTINGS, MainActivity.ID_VIEW_MAIN, null);
		}
		
		return true;
	}
	
	@Override
	public void onBeforeAnimation() {
		super.onBeforeAnimation();
		if (settingsBuilder != null) {
			settingsBuilder.onBeforeAnimation();
		}
	}
	
	@Override
	public void onAfterAnimation(boolean _isFadeAnim) {
		if (settingsBuilder != null) {
			settingsBuilder.onAfterAnimation();
		}
		
		super.onAfterAnimation(_isFadeAnim);
	}
	
	@Override
	public void onRightActionClick() {}
	
	public void closeMauiWaitScreen() {
		if (maui != null) {
			maui.closeWaitScreen();
		}
	}
	
	@Override
	public boolean isInInnerAnimation() {
		boolean isMauiInAnim = false;
		if (maui != null) {
			isMauiInAnim = maui.isInAnimation();
		}
		
		boolean isPinchBuilderInAnim = false;
		if (settingsBuilder != null) {
			isPinchBuilderInAnim = settingsBuilder.isInAnimation();
		}
		
		if (isMauiInAnim || isPinchBuilderInAnim) {
			return true;
		}
		return false;
	}
	
	@Override
	public void onTitleClick(View _viewId) {
		getActivity().animateViews(MainActivity.ID_VIEW_SETTINGS, MainActivity.ID_VIEW_MAIN, null);
	}
}

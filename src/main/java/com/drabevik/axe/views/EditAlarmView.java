/*
 * Builds and runs the screen that creates or edits one alarm or timer, laying out every widget in
 * code rather than from XML. onSetBundle must run before onBuildInterface: it loads
 * originalAlarmCopy and any pending sound choice, and the build uses originalAlarmCopy to choose
 * between the new-item layout and the edit layout. The build then fills editAlarm, a working copy
 * that the click, switch and dialog callbacks change in place. setEditAlarmMainValues copies the
 * time and name widgets into editAlarm before it is compared in onCancelAction or stored in
 * saveCurrentAlarm. Sound titles are looked up on a GetSoundName thread, which reports back
 * through handler message 300 to onHNMessage.
 */
package com.drabevik.axe.views;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrano.helper.Dir;
import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Prefs;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.lanrano.helper.Vib;
import com.lanrano.tfclient.TFClient;
import com.lanrano.tfclient.config.TFConfig;
import com.lanrano.tfinstaller.TFInstaller;
import com.drabevik.axe.MainActivity;
import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.AlarmUtils;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.controls.CustomNumberPicker;
import com.drabevik.axe.controls.CustomSwitchFactory;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.utils.AlarmPrefs;
import com.drabevik.axe.utils.AlarmWeekDay;
import com.drabevik.axe.utils.FontUtils;
import com.drabevik.axe.utils.ToastController;
import com.drabevik.axe.utils.Utils;
import com.drabevik.axe.views.misc.PadTimeDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class EditAlarmView extends BaseView implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, PadTimeDialog.ITimePadDialogCallback, TFClient.TFCallback {
	
	/**
	 * Bundle key for the id of the alarm being edited; onSetBundle reads it, and the ID_SOUND
	 * click writes it so the sound chooser knows which alarm it serves.
	 */
	public static final String PARAM_ALARM_ID = "com.drabevik.axe.bdl_aid";
	/**
	 * Bundle key for the screen to return to; onSetBundle stores it in parentScreen, and
	 * animateToParentView animates back to that screen.
	 */
	public static final String PARAM_FROM_SCREEN = "com.drabevik.axe.bdl_fromscr";
	
	/**
	 * Preference keys read and written by buildNewAlarmTitle, which caches the measured title text
	 * size together with the locale it was measured under.
	 */
	private static final String VERPREF_NEW_ALARM_TITLE_SIZE = "verpref_new_title_size";
	private static final String VERPREF_NEW_ALARM_TITLE_LOCALE = "verpref_new_title_locale";
	
	/**
	 * View ids that onClick and onCheckedChanged switch on. ID_TITLE_VIEW, ID_SEPARATOR_0 and
	 * ID_PERSISTENCE_LAYOUT also act as anchors for RelativeLayout BELOW and ABOVE rules, so
	 * changing them breaks the vertical stacking. ID_TITLE_TEXT goes on the ImageView in the
	 * material title and on the TextView otherwise, so either one acts as a back button.
	 */
	private static final int
		
		ID_TITLE_VIEW = 314159000,
		ID_SEPARATOR_0 = 314159001,
		
		ID_SET_ALARM = 314159002,
		ID_SET_TIMER = 314159003,
		ID_DELETE_ALARM = 314159004,
		ID_CANCEL_ALARM = 314159005,
		ID_SAVE_ALARM = 314159006,
		ID_PERSISTENCE_LAYOUT = 314159007,
		
		ID_REPEAT = 314159008,
		ID_VIBRATE = 314159009,
		ID_SNOOZE = 314159010,
		ID_SOUND = 314159011,
		
		ID_VIBRATE_CS = 314159012,
		ID_REPEAT_CS = 314159013,
		ID_FADEIN = 314159014,
		ID_FADEIN_CS = 314159015,
		ID_TITLE_TEXT = 314159016,
		
		ID_RANGE = 314159017,
		ID_RANGE_CS = 314159018,
		ID_RANGE_FROM = 314159019,
		ID_RANGE_TO = 314159020,
		
		ID_BACKLIGHT = 314159021,
		ID_STROBE = 314159023,
		ID_STROBE_CS = 314159024,
		ID_COLORS = 314159025,
		
		ID_TV_TIME = 314159026,
		ID_NAME = 314159027;
	
	/**
	 * createTextView tests a color for equality with COLOR_KEY to choose a label layout or a value
	 * layout. Disabled rows are dimmed to COLOR_VALUE and get COLOR_KEY back when enabled again.
	 */
	private static final int
		COLOR_VALUE = 0xFF818181,
		COLOR_KEY = 0xFFC6C6C6;
	
	/**
	 * setRepeatText switches to TEXT_SIZE_SMALL when the repeat summary is longer than 18
	 * characters.
	 */
	private static final int
		TEXT_SIZE = 17,
		TEXT_SIZE_SMALL = 12;
	
	/**
	 * Indexes 0 and 1 line up with Calendar.AM_PM values, so the picker value is passed straight
	 * to and from Calendar.
	 */
	private static final String[]
		AMPM = new String[] { "AM", "PM" };
	
	private final InputMethodManager inputMethodManager;
	
	/**
	 * Assigned only in onBuildInterface. buildAlarmWheels declares a local variable with the same
	 * name, which hides this field inside that method.
	 */
	private LinearLayout scrollLayout;
	
	private EditText alarmName;
	private TextView tvRepeat, tvSound, tvTimeTV, tvVolumeFadeIn, tvSnooze, tvRangeFrom, tvRangeTo,
		tvFlashlight, tvStrobe, tvColors;
	
	private CompoundButton csVibration, csFadeIn, csTimerRepeat, csRange, csStrobe;
	
	/**
	 * cnpAlarmAMPM is non-null only when the clock is in 12-hour format; setEditAlarmMainValues
	 * tests it for null to decide whether to convert from 12-hour input.
	 */
	private CustomNumberPicker cnpAlarmHours, cnpAlarmMinutes, cnpTimerHours, cnpTimerMinutes, cnpAlarmAMPM;
	
	/**
	 * The wheel views stay null when Utils.isAndroidTV is true; in that case tvTimeTV is used
	 * instead. rangeAlarmHours is built only for alarms or new items.
	 */
	private View timerHoursWheels, alarmHoursWheels, rangeAlarmHours, vRangeSeparator;
	private LinearLayout vRange;
	
	private TextView titleAlarmView, titleTimerView;
	
	private AlertDialog dlgColors;
	
	private ProgressDialog dlgProgress;
	private Dialog dlgSnooze, dlgRepeat, dlgFlashlight;
	
	private String newSoundUri, fallbackFilename;
	
	private PadTimeDialog dlgRange;
	private SnoozeTimeDlg snoozeDlg;
	
	/**
	 * editAlarm is the working copy that all controls change. originalAlarmCopy is null for a new
	 * item and otherwise is the stored copy used for comparing, deleting and keeping the id.
	 */
	private Alarm editAlarm, originalAlarmCopy;
	
	/**
	 * chooseRepeatability holds the repeat bitmask while the repeat dialog is open, and it also
	 * keeps the alarm's repeatability while the new-item title is set to timer. rangeOffset is the
	 * number of minutes from the range start (rangeHours:rangeMinutes) to its end. tvHours and
	 * tvMinutes hold the time chosen through tvTimeTV.
	 */
	private int chooseRepeatability, parentScreen, rangeOffset, rangeHours, rangeMinutes, tvHours, tvMinutes;
	
	/**
	 * isAskingForStrobe is true between askForStrobe and onTFNewConfigInfo.
	 * silentUpdateSoundFilename is set when the sound lookup finds a display name that differs
	 * from the stored melody filename, so that name gets stored even if the edit is discarded.
	 */
	private boolean isAskingForStrobe, silentUpdateSoundFilename;
	
	/**
	 * weekDaysLong labels the repeat dialog; weekDaysShort builds the one-line repeat summary.
	 */
	private AlarmWeekDay[]
		weekDaysLong, weekDaysShort;
	
	
	public EditAlarmView(Context context) {
		super(context);
		inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		silentUpdateSoundFilename = false;
		// -1 means no parent screen was given, so animateToParentView falls back to the alarm
		// list.
		parentScreen = -1;
		isAskingForStrobe = false;
	}
	
	
	/**
	 * Leaves this screen for the screen named by PARAM_FROM_SCREEN, or for the alarm list when
	 * none was given; every exit path (save, cancel, delete) ends here.
	 */
	private void animateToParentView(){
		if(parentScreen > -1)
			getActivity().animateViews(MainActivity.ID_VIEW_EDIT_ALARM, parentScreen, null);
		else getActivity().animateViews(MainActivity.ID_VIEW_EDIT_ALARM, MainActivity.ID_VIEW_ALARM_LIST, null);
	}
	
	@SuppressWarnings("deprecation")
	private void askForStrobe(Context context, TFClient tfc){
		// The flag is set and the receiver is enabled before the request goes out, so a fast reply
		// reaches onTFNewConfigInfo. If requestConfigInfo returns false, both are undone and the
		// strobe stays unknown.
		isAskingForStrobe = true;
		tfc.enableReceiver(context);
		
		if(tfc.requestConfigInfo(context, this) == false){
			isAskingForStrobe = false;
			tfc.disableReceiver(context);
		}
	}
	
	@SuppressWarnings("deprecation")
	private View buildAlarmWheels(Context context, Res res, Alarm alarm, int topMargin){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.topMargin = topMargin;
		
		boolean is24 = AppSettings.is24TimeFormat(context);
		Calendar cal = Calendar.getInstance();
		
		// -1 hours or minutes marks an unset time, so a new alarm starts one minute ahead of now.
		if(alarm != null && alarm.getMinutes() > -1 && alarm.getHours() > -1){
			cal.set(Calendar.HOUR_OF_DAY, alarm.getHours());
			cal.set(Calendar.MINUTE, alarm.getMinutes());
		}else cal.add(Calendar.MINUTE, 1);
		
		LinearLayout scrollLayout = new LinearLayout(context);
		scrollLayout.setLayoutParams(params);
		scrollLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		FrameLayout frl = new FrameLayout(context);
		frl.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
		scrollLayout.addView(frl);
		
		cnpAlarmHours = CustomSwitchFactory.createCustomNumberPicker(context, res);
		cnpAlarmHours.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
		cnpAlarmHours.setFormatter(CustomNumberPicker.getTwoDigitFormatter());
		scrollLayout.addView(cnpAlarmHours);
		
		cnpAlarmMinutes = CustomSwitchFactory.createCustomNumberPicker(context, res);
		cnpAlarmMinutes.setMinValue(0);
		cnpAlarmMinutes.setMaxValue(59);
		cnpAlarmMinutes.setFormatter(CustomNumberPicker.getTwoDigitFormatter());
		cnpAlarmMinutes.setValue(cal.get(Calendar.MINUTE));
		cnpAlarmMinutes.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
		
		scrollLayout.addView(cnpAlarmMinutes);
		
		// In 12-hour mode the hour wheel runs from 1 to 12 and a third wheel picks AM or PM; in
		// 24-hour mode it runs from 0 to 23.
		if(is24 == false){
			cnpAlarmHours.setMinValue(1);
			cnpAlarmHours.setMaxValue(12);
			
			cnpAlarmAMPM = CustomSwitchFactory.createCustomNumberPicker(context, res);
			cnpAlarmAMPM.setMinValue(0);
			cnpAlarmAMPM.setMaxValue(1);
			cnpAlarmAMPM.setDisplayedValues(AMPM);
			cnpAlarmAMPM.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
			scrollLayout.addView(cnpAlarmAMPM);
			
			cnpAlarmHours.setValue(cal.get(Calendar.HOUR));
			cnpAlarmAMPM.setValue(cal.get(Calendar.AM_PM));
		}else{
			cnpAlarmHours.setMinValue(0);
			cnpAlarmHours.setMaxValue(23);
			cnpAlarmHours.setValue(cal.get(Calendar.HOUR_OF_DAY));
		}
		
		frl = new FrameLayout(context);
		frl.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
		scrollLayout.addView(frl);
		
		return scrollLayout;
	}
	
	/**
	 * Builds the title bar for an existing alarm or timer: a back target showing the type icon and
	 * name, a DELETE button on the right and a thin separator to its left. It reads
	 * originalAlarmCopy, so it must only be called when that is non-null.
	 */
	private void buildEditAlarmTitle(Context context, Res res, int margins, int separatorWidth){
		final boolean ics = Utils.isMaterial();
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, ics ? res.s(56) : -2);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		RelativeLayout vTitle = new RelativeLayout(context);
		vTitle.setId(ID_TITLE_VIEW);
		vTitle.setLayoutParams(params);
		addView(vTitle);
		
		params = new RelativeLayout.LayoutParams(-2, -2);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		TextView tvAlarm = new TextView(context);
		tvAlarm.setGravity(Gravity.LEFT);
		FontUtils.setTypeface(context, tvAlarm, Typeface.BOLD);
		res.ts(tvAlarm, 21);
		tvAlarm.setTextColor(0xFFDEDEDE);
		
		
		if(originalAlarmCopy.isTimer())
			tvAlarm.setText(context.getString(R.string.edit_timer_title).toUpperCase());
		else tvAlarm.setText(context.getString(R.string.edit_alarm_title).toUpperCase());
		
		Drawable d;
		// With material styling the type icon is a separate round ripple ImageView holding the
		// back-click id; otherwise the icon is a compound drawable on the label itself, and the
		// label takes the click.
		if(ics){
			params.leftMargin = res.s(72);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			
			d = res.getDrawable(originalAlarmCopy.isTimer() ? R.drawable.timer_actv : R.drawable.clock_white_s_actv);
			
			// size is the largest of the drawable's width, its height and res.s(68). padIndent and
			// padVertical split the spare space evenly, so a 48-by-48 drawable in a 68 square gets
			// 10 on each side. vertMargin is half the gap to the res.s(56) bar height and becomes
			// negative when the square is taller than the bar.
			int size = Math.max(
				d.getIntrinsicWidth(),
				Math.max(
					d.getIntrinsicHeight(),
					res.s(68)));
			
			final int
				padVertical = (size - d.getIntrinsicHeight()) / 2,
				padIndent = (size - d.getIntrinsicWidth()) / 2,
				vertMargin = (res.s(56) - size) / 2;
				
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -2);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Subtracting padIndent places the visible icon itself, not its padded box, at the
			// res.s(16) inset.
			lp.leftMargin = res.s(16) - padIndent;
			lp.topMargin = vertMargin;
			lp.bottomMargin = vertMargin;
			
			ImageView iv = new ImageView(context);
			iv.setId(ID_TITLE_TEXT);
			iv.setLayoutParams(lp);
			iv.setImageDrawable(d);
			iv.setPadding(padIndent, padVertical, padIndent, padVertical);
			Res.setBG(iv, Utils.createRippleDrawableCircle(View.ENABLED_STATE_SET, 0x3DFFFFFF));
			iv.setOnClickListener(this);
			iv.setFocusable(true);
			
			vTitle.addView(iv);
			
		}else{
			tvAlarm.setId(ID_TITLE_TEXT);
			tvAlarm.setPadding(margins, margins, margins, margins);
			
			if(originalAlarmCopy.isTimer())
				tvAlarm.setCompoundDrawablesWithIntrinsicBounds(
					d = res.getDrawable(R.drawable.timer_actv), null, null, null);
			else tvAlarm.setCompoundDrawablesWithIntrinsicBounds(
				d = res.getDrawable(R.drawable.clock_white_s_actv), null, null, null);
			
			tvAlarm.setCompoundDrawablePadding(margins / 2);
			tvAlarm.setOnClickListener(this);
			tvAlarm.setFocusable(true);
			
			Res.setBG(tvAlarm, Utils.getSelectorDrawableWithPadding(margins, margins, margins, margins));
		}
		
		tvAlarm.setLayoutParams(params);
		vTitle.addView(tvAlarm);
		
		
		params = new RelativeLayout.LayoutParams(-2, -2);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// When EnvInfo.getOSVersion() equals 3, a fixed top margin is used instead of vertical
		// centering. The separator below follows the same rule so the two stay aligned.
		if(EnvInfo.getOSVersion() == 3) params.topMargin = res.s(13);
		else params.addRule(RelativeLayout.CENTER_VERTICAL);
		
		TextView iv = new TextView(context);
		iv.setId(ID_DELETE_ALARM);
		iv.setText(context.getString(R.string.delete).toUpperCase());
		iv.setLayoutParams(params);
		iv.setGravity(Gravity.CENTER);
		iv.setTextColor(0xFF9CA7AB);
		FontUtils.setTypeface(context, iv, Typeface.BOLD);
		res.ts(iv, 11);
		d = res.getDrawable(R.drawable.delete);
		iv.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
		iv.setCompoundDrawablePadding(res.s(4));
		iv.setOnClickListener(this);
		iv.setFocusable(true);
		
		iv.setPadding(margins, res.s(1), margins, 0);
		if(ics) Res.setBG(iv, Utils.createRippleDrawable(View.ENABLED_STATE_SET, null, new ShapeDrawable(new RectShape()), 0x3DFFFFFF));
		else Res.setBG(iv, Utils.getSelectorDrawableWithPadding(margins, res.s(1), margins, 0));
		vTitle.addView(iv);
		
		
		
		View separator = new View(context);
		
		params = new RelativeLayout.LayoutParams(separatorWidth, res.s(32));
		// The separator is anchored LEFT_OF the delete button, which is why the button is added
		// first with its id already set.
		params.addRule(RelativeLayout.LEFT_OF, ID_DELETE_ALARM);
		if(EnvInfo.getOSVersion() == 3) params.topMargin = res.s(14);
		else params.addRule(RelativeLayout.CENTER_VERTICAL);
		
		separator.setLayoutParams(params);
		separator.setBackgroundColor(0xFF2A2A2A);
		vTitle.addView(separator);
	}
	
	@SuppressWarnings("deprecation")
	private void buildNewAlarmTitle(Context context, final Res res, final int margins, int separatorWidth, boolean isTimer) {
		// cached title text size, valid only for the locale it was measured with
		SharedPreferences sp = AlarmPrefs.getVer(context);
		String oldLocale = sp.getString(VERPREF_NEW_ALARM_TITLE_LOCALE, null);
		int sp_title_size = sp.getInt(VERPREF_NEW_ALARM_TITLE_SIZE, -1);
		
		Locale currentLocale = getResources().getConfiguration().locale;
		// "1" stands in for a null locale so that the string comparison below and the stored value
		// stay consistent.
		String locale = currentLocale != null ? currentLocale.toString() : "1";
		
		// A cached size is trusted only when it was measured under the current locale; otherwise
		// the size is reset to -1 so it gets measured again.
		if(oldLocale == null || !oldLocale.equals(locale))
			sp_title_size = -1;
		
		
		int title_size;
		// sp_title_size has three states: above 0 is a cached reduced size, 0 means it was
		// measured and needed no change, and -1 means not yet measured. Only -1 sets autoRespond.
		if(sp_title_size > 0){
			title_size = sp_title_size;
		}else{
			title_size = 21;
		}
		
		
		final boolean autoRespond = sp_title_size == -1;
		
		
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		LinearLayout vTitle = new LinearLayout(context);
		vTitle.setId(ID_TITLE_VIEW);
		vTitle.setLayoutParams(params);
		vTitle.setOrientation(LinearLayout.HORIZONTAL);
		addView(vTitle);
		
		
		
		
		titleAlarmView = new TextView(context);
		titleAlarmView.setId(ID_SET_ALARM);
		titleAlarmView.setText(context.getString(R.string.edit_new_alarm_title).toUpperCase());
		titleAlarmView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
		titleAlarmView.setGravity(Gravity.LEFT);
		titleAlarmView.setPadding(margins, margins, margins, margins);
		FontUtils.setTypeface(context, titleAlarmView, Typeface.BOLD);
		res.ts(titleAlarmView, title_size);
		titleAlarmView.setOnClickListener(this);
		titleAlarmView.setFocusable(true);
		
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(separatorWidth, res.s(32));
		lp.gravity = Gravity.CENTER_VERTICAL;
		
		View separator = new View(context);
		separator.setLayoutParams(lp);
		separator.setBackgroundColor(0xFF2A2A2A);
		
		
		
		
		titleTimerView = new TextView(context);
		titleTimerView.setId(ID_SET_TIMER);
		titleTimerView.setText(context.getString(R.string.edit_new_timer_title).toUpperCase());
		titleTimerView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
		titleTimerView.setGravity(Gravity.LEFT);
		titleTimerView.setPadding(margins, margins, margins, margins);
		FontUtils.setTypeface(context, titleTimerView, Typeface.BOLD);
		res.ts(titleTimerView, title_size);
		titleTimerView.setOnClickListener(this);
		titleTimerView.setFocusable(true);
		
		
		// Colors and icons are set here, after both labels exist, because setTitleElementsColor
		// styles both of them at once.
		setTitleElementsColor(res, isTimer);
		
		titleAlarmView.setCompoundDrawablePadding(margins / 2);
		titleTimerView.setCompoundDrawablePadding(margins / 2);
		
		
		boolean ics = Utils.isMaterial();
		if(ics){
			Res.setBG(titleAlarmView, Utils.createRippleDrawable(View.ENABLED_STATE_SET, null, new ShapeDrawable(new RectShape()), 0x3DFFFFFF));
			Res.setBG(titleTimerView, Utils.createRippleDrawable(View.ENABLED_STATE_SET, null, new ShapeDrawable(new RectShape()), 0x3DFFFFFF));
		}else{
			Res.setBG(titleAlarmView, Utils.getSelectorDrawableWithPadding(margins, margins, margins, margins));
			Res.setBG(titleTimerView, Utils.getSelectorDrawableWithPadding(margins, margins, margins, margins));
		}
		
		
		// A cached reduced size was chosen so that each label fits on two lines, so the labels are
		// limited to two lines at once.
		if(sp_title_size  > 0){
			titleAlarmView.setMaxLines(2);
			titleTimerView.setMaxLines(2);
		}
		
		vTitle.addView(titleAlarmView);
		vTitle.addView(separator);
		vTitle.addView(titleTimerView);
		
		
		if(autoRespond){
			// Posted so that it runs after layout, when getHeight returns real measured heights.
			// screenSize is the taller label's height without its vertical padding, and titleSize
			// is one line height at size 21 plus 1. When two lines are shorter than the label, the
			// label wrapped further, and the size is scaled down by 42/screenSize (twice the
			// default size of 21). For example, titleSize 30 and screenSize 90 give 30*42/90 = 14,
			// and the result never goes below 10.
			post(new Runnable() {
				@Override public void run() {
				
					Context context = getContext();
					
					int sp_title_size;
					
					final int screenSize = Math.max(
						titleAlarmView.getHeight(),
						titleTimerView.getHeight()) - margins * 2;
					
					final Paint paint = new Paint();
					paint.setTypeface(FontUtils.getRobotoRegular(context));
					paint.setTextSize(res.s(21));
					
					final int titleSize = (int)Math.ceil(paint.descent() - paint.ascent()) + 1;
					if(titleSize * 2 < screenSize){
						int newSize = (titleSize * 42) / screenSize;
						if(newSize < 10) newSize = 10;
						sp_title_size = newSize;
						
						res.ts(titleAlarmView, newSize);
						titleAlarmView.setMaxLines(2);
						
						res.ts(titleTimerView, newSize);
						titleTimerView.setMaxLines(2);
						
					}else sp_title_size = 0;
					
					SharedPreferences sp = AlarmPrefs.getVer(context);
					SharedPreferences.Editor e = sp.edit();
					
					e.putInt(VERPREF_NEW_ALARM_TITLE_SIZE, sp_title_size);
					
					Locale currentLocale = getResources().getConfiguration().locale;
					String locale = currentLocale != null ? currentLocale.toString() : "1";
					
					e.putString(VERPREF_NEW_ALARM_TITLE_LOCALE, locale);
					Prefs.commit(e, true);
				}
			});
		}
	}
	
	/**
	 * Builds the bottom bar with equal-width Cancel and Done buttons. Its ID_PERSISTENCE_LAYOUT id
	 * lets the scroll view sit directly above it.
	 */
	private View buildPersistenceLayout(Context context, Res res) {
		final boolean isMaterial = Utils.isMaterial();
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		final LinearLayout pLayout = new LinearLayout(context);
		pLayout.setId(ID_PERSISTENCE_LAYOUT);
		pLayout.setOrientation(LinearLayout.HORIZONTAL);
		pLayout.setLayoutParams(params);
		
		// Less vertical padding is used when ScreenInfo.isTV() is true.
		int pad = res.s(ScreenInfo.isTV() ? 2 : 12);
		
		
		TextView tvSave, tvCancel;
		
		tvCancel = new TextView(context);
		tvCancel.setId(ID_CANCEL_ALARM);
		tvCancel.setText(android.R.string.cancel);
		res.ts(tvCancel, 21);
		tvCancel.setTextColor(COLOR_KEY);
		tvCancel.setPadding(0, pad, 0, pad);
		FontUtils.setTypeface(context, tvCancel, Typeface.BOLD);
		tvCancel.setGravity(Gravity.CENTER);
		tvCancel.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
		tvCancel.setOnClickListener(this);
		tvCancel.setFocusable(true);
		
		if(isMaterial) Res.setBG(tvCancel, Utils.createRippleDrawable(View.ENABLED_STATE_SET, new ColorDrawable(0xFF232323), new ShapeDrawable(new RectShape()), 0x3DFFFFFF));
		else Res.setBG(tvCancel, ChooseAlarmSoundView.createPersistenceButtonBgr(true, pad));
		
		pLayout.addView(tvCancel);
		
		
		tvSave = new TextView(context);
		tvSave.setId(ID_SAVE_ALARM);
		tvSave.setText(R.string.done);
		res.ts(tvSave, 21);
		tvSave.setTextColor(0xFF071B1C);
		tvSave.setPadding(0, pad, 0, pad);
		FontUtils.setTypeface(context, tvSave, Typeface.BOLD);
		tvSave.setGravity(Gravity.CENTER);
		tvSave.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
		tvSave.setOnClickListener(this);
		tvSave.setFocusable(true);
		
		if(isMaterial) Res.setBG(tvSave, Utils.createRippleDrawable(View.ENABLED_STATE_SET, new ColorDrawable(0xFF0099CB), new ShapeDrawable(new RectShape()), 0x3DFFFFFF));
		else Res.setBG(tvSave, ChooseAlarmSoundView.createPersistenceButtonBgr(false, pad));
		
		pLayout.addView(tvSave);
		
		return pLayout;
	}
	
	@SuppressWarnings("deprecation")
	private View buildRangeAlarmHours(Context context, Res res, Alarm alarm, int topMargin){
		boolean is24 = AppSettings.is24TimeFormat(context);
		Calendar cal = Calendar.getInstance();
		
		if(alarm != null && alarm.getMinutes() > -1 && alarm.getHours() > -1){
			cal.set(Calendar.HOUR_OF_DAY, alarm.getHours());
			cal.set(Calendar.MINUTE, alarm.getMinutes());
		}else cal.add(Calendar.MINUTE, 1);
		
		rangeHours = cal.get(Calendar.HOUR_OF_DAY);
		rangeMinutes = cal.get(Calendar.MINUTE);
		
		final int sideIndent = res.s(23);
		final int height = res.getDrawable(R.drawable.wheel_bg).getIntrinsicHeight();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
		params.topMargin = topMargin;
		params.leftMargin = sideIndent;
		params.rightMargin = sideIndent;
		
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(params);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(0, 0, 0, topMargin);
		
		// FROM
		
		LinearLayout llRow = new LinearLayout(context);
		llRow.setId(ID_RANGE_FROM);
		llRow.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		llRow.setOrientation(LinearLayout.HORIZONTAL);
		llRow.setOnClickListener(this);
		llRow.setFocusable(true);
		
		Res.setBG(llRow,
			Utils.isMaterial() ?
				Utils.createRippleDrawable(View.ENABLED_STATE_SET, null, new ShapeDrawable(new RectShape()), 0x3DFFFFFF) :
				Utils.getSelectorDrawable());
		
		TextView tv = createRangeKeyTextView(context, res, topMargin);
		tv.setText(context.getString(R.string.from).toUpperCase());
		llRow.addView(tv);
		
		tvRangeFrom = createRangeTimeTextView(context, res, topMargin * 2);
		String time = DateFormat.format(AppSettings.getTimeFormat(is24), cal.getTimeInMillis()).toString();
		tvRangeFrom.setText(time);
		llRow.addView(tvRangeFrom);
		
		ll.addView(llRow);
		
		// TO
		
		llRow = new LinearLayout(context);
		llRow.setId(ID_RANGE_TO);
		llRow.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		llRow.setOrientation(LinearLayout.HORIZONTAL);
		llRow.setOnClickListener(this);
		llRow.setFocusable(true);
		
		Res.setBG(llRow,
			Utils.isMaterial() ?
				Utils.createRippleDrawable(View.ENABLED_STATE_SET, null, new ShapeDrawable(new RectShape()), 0x3DFFFFFF) :
				Utils.getSelectorDrawable());
		
		tv = createRangeKeyTextView(context, res, topMargin);
		tv.setText(context.getString(R.string.to).toUpperCase());
		llRow.addView(tv);
		
		tvRangeTo = createRangeTimeTextView(context, res, topMargin * 2);
		
		// TO is FROM plus the offset, so a 07:00 start with a stored 25-minute range shows 07:25.
		// A range of 0 or less falls back to 10 minutes.
		if(alarm != null && alarm.getRangeMinutes() > 0){
			cal.add(Calendar.MINUTE, alarm.getRangeMinutes());
			rangeOffset = alarm.getRangeMinutes();
		}else{
			cal.add(Calendar.MINUTE, 10);
			rangeOffset = 10;
		}
		
		tvRangeTo.setText(DateFormat.format(AppSettings.getTimeFormat(is24), cal.getTimeInMillis()).toString());
		llRow.addView(tvRangeTo);
		
		ll.addView(llRow);
		
		return ll;
	}
	
	/**
	 * Builds the single large time label used instead of wheels when Utils.isAndroidTV is true,
	 * and seeds tvHours and tvMinutes. Clicking it opens PadTimeDialog with type 3, which returns
	 * through onTimeSet.
	 */
	private TextView buildTVAlarmHour(Context context, Res res, Alarm alarm, int topMargin){
		boolean is24 = AppSettings.is24TimeFormat(context);
		Calendar cal = Calendar.getInstance();
		
		if(alarm != null && alarm.getMinutes() > -1 && alarm.getHours() > -1){
			cal.set(Calendar.HOUR_OF_DAY, alarm.getHours());
			cal.set(Calendar.MINUTE, alarm.getMinutes());
		}else cal.add(Calendar.MINUTE, 1);
		
		tvHours = cal.get(Calendar.HOUR_OF_DAY);
		tvMinutes = cal.get(Calendar.MINUTE);
		
		final int sideIndent = res.s(23);
		final int height = res.getDrawable(R.drawable.wheel_bg).getIntrinsicHeight();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
		params.topMargin = topMargin;
		params.leftMargin = sideIndent;
		params.rightMargin = sideIndent;
		
		tvTimeTV = createRangeTimeTextView(context, res, topMargin);
		String time = DateFormat.format(AppSettings.getTimeFormat(is24), cal.getTimeInMillis()).toString();
		tvTimeTV.setId(ID_TV_TIME);
		tvTimeTV.setText(time);
		tvTimeTV.setLayoutParams(params);
		tvTimeTV.setGravity(Gravity.CENTER);
		tvTimeTV.setFocusable(true);
		res.ts(tvTimeTV, 30);
		
		if(Utils.isMaterial()) Res.setBG(tvTimeTV, Utils.createRippleDrawable(View.ENABLED_STATE_SET, null, new ShapeDrawable(new RectShape()), 0x3DFFFFFF));
		else Res.setBG(tvTimeTV, Utils.getSelectorDrawable());
		
		tvTimeTV.setOnClickListener(this);
		
		return tvTimeTV;
	}
	
	@SuppressWarnings("deprecation")
	private View buildTimerWheels(Context context, Res res, Alarm alarm, int topMargin) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.topMargin = topMargin;
		
		LinearLayout hourLayout = new LinearLayout(context);
		hourLayout.setLayoutParams(params);
		hourLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		FrameLayout frl = new FrameLayout(context);
		frl.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
		hourLayout.addView(frl);
		
		cnpTimerHours = CustomSwitchFactory.createCustomNumberPicker(context, res);
		cnpTimerHours.setMinValue(0);
		cnpTimerHours.setMaxValue(99);
		cnpTimerHours.setValue(alarm != null ? alarm.getHours() : 0);
		cnpTimerHours.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
		hourLayout.addView(cnpTimerHours);
		
		cnpTimerMinutes = CustomSwitchFactory.createCustomNumberPicker(context, res);
		cnpTimerMinutes.setMinValue(0);
		cnpTimerMinutes.setMaxValue(59);
		cnpTimerMinutes.setFormatter(CustomNumberPicker.getTwoDigitFormatter());
		cnpTimerMinutes.setValue(alarm != null ? alarm.getMinutes() : 1);
		cnpTimerMinutes.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
		hourLayout.addView(cnpTimerMinutes);
		
		frl = new FrameLayout(context);
		frl.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
		hourLayout.addView(frl);
		
		return hourLayout;
	}
	
	/**
	 * Switches the new-item screen between alarm and timer by changing which views are visible,
	 * and does nothing when the type already matches. Every view used here exists in the new-item
	 * layout, and that layout is the only one that has the ID_SET_ALARM and ID_SET_TIMER labels
	 * that call this method.
	 */
	private void changeNewAlarmTypeTitle(boolean isTimer){
		if(editAlarm.isTimer() != isTimer){
			Res res = getRes();
			
			if(isTimer){
				setTitleElementsColor(res, true);
				
				if(alarmHoursWheels != null)
					alarmHoursWheels.setVisibility(View.GONE);
				rangeAlarmHours.setVisibility(View.GONE);
				
				if(timerHoursWheels != null)
					timerHoursWheels.setVisibility(View.VISIBLE);
				csTimerRepeat.setVisibility(View.VISIBLE);
				
				tvRepeat.setVisibility(View.GONE);
				vRange.setVisibility(View.GONE);
				vRangeSeparator.setVisibility(View.GONE);
				
				// The alarm's repeatability is kept in chooseRepeatability while the timer is
				// selected and restored when switching back. The timer gets 256 or 128 depending
				// on csTimerRepeat, the same values onCheckedChanged writes.
				chooseRepeatability = editAlarm.getRepeatability();
				editAlarm.setRepeatability(csTimerRepeat.isChecked() ? 256 : 128);
				
				// The TV time label is reset to a 00:01 duration for a timer and to one minute
				// from now for an alarm, since one value cannot mean both.
				if(tvTimeTV != null){
					tvTimeTV.setText("00:01");
					tvHours = 0;
					tvMinutes = 1;
				}
				
			}else{
				setTitleElementsColor(res, false);
				
				// When switching back to an alarm, the range rows are shown if the range switch is
				// on; otherwise the wheels or the TV label are shown.
				if(csRange != null && csRange.isChecked())
					rangeAlarmHours.setVisibility(View.VISIBLE);
				else{
					if(alarmHoursWheels != null)
						alarmHoursWheels.setVisibility(View.VISIBLE);
					
					if(tvTimeTV != null)
						tvTimeTV.setVisibility(View.VISIBLE);
				}
					
				if(timerHoursWheels != null)
					timerHoursWheels.setVisibility(View.GONE);
				
				csTimerRepeat.setVisibility(View.GONE);
				tvRepeat.setVisibility(View.VISIBLE);
				vRange.setVisibility(View.VISIBLE);
				vRangeSeparator.setVisibility(View.VISIBLE);
				
				editAlarm.setRepeatability(chooseRepeatability);
				 
				if(tvTimeTV != null){
					Calendar cal = Calendar.getInstance();
					boolean is24 = AppSettings.is24TimeFormat(getContext());
					cal.add(Calendar.MINUTE, 1);
					tvHours = cal.get(Calendar.HOUR_OF_DAY);
					tvMinutes = cal.get(Calendar.MINUTE);
					String time = DateFormat.format(AppSettings.getTimeFormat(is24), cal.getTimeInMillis()).toString();
					tvTimeTV.setText(time);
				}
				
				
			}
			
			titleAlarmView.invalidate();
			titleTimerView.invalidate();
		}
	}
	
	/**
	 * On API levels 31 and 32, when AlarmManager reports that exact alarms cannot be scheduled,
	 * this opens the system screen where the user can allow them for this package. It runs at the
	 * start of every build.
	 */
	private void checkScheduleExactAlarmPermission(){
		// check if we need to ask for exact alarm access
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
			Build.VERSION.SDK_INT <= 32){
			Context context = getContext();
			AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
			boolean canScheduleExactAlarms = alarmManager.canScheduleExactAlarms();
			if(!canScheduleExactAlarms){
				Intent intent = new Intent(
					Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
						Uri.parse("package:" + context.getPackageName()));
				context.startActivity(intent);
			}
		}
	}
	
	/**
	 * Decides whether the edit changed anything, for onCancelAction's prompt. It compares the
	 * time, repeat, snooze, fade-in, range, light and color fields, then the melody URI and the
	 * name with null handled, then the vibration pattern. Fields it does not check, such as the
	 * melody filename or the UTC offset, do not count as changes.
	 */
	private static boolean compareAlarms(Alarm a1, Alarm a2){
		
		if(a1.getHours() == a2.getHours() &&
			a1.getMinutes() == a2.getMinutes() &&
			a1.getRepeatability() == a2.getRepeatability() &&
			a1.getSnoozeTimeInMinutes() == a2.getSnoozeTimeInMinutes() &&
			a1.isVolumeFadeIn() == a2.isVolumeFadeIn() &&
			a1.getRangeMinutes() == a2.getRangeMinutes() &&
			a1.hasBacklight() == a2.hasBacklight() &&
			a1.hasStrobe() == a2.hasStrobe() &&
			a1.hasScreenlight()== a2.hasScreenlight() &&
			a1.getScreenColors() == a2.getScreenColors() ){
			
			String s1 = a1.getMelodyUriString();
			String s2 = a2.getMelodyUriString();
			
			if((s1 == null && s2 != null) ||
				(s2 == null && s1 != null) ||
				(s1 != null && s2 != null && s1.equals(s2) == false))
				return false;
			
			if((s1 = a1.getName()) != null){
				if((s2 = a2.getName()) == null || !s1.equals(s2))
					return false;
			}else if(a2.getName() != null)
				return false;
			
			
			final long[]
				l1 = a1.getVibratePattern(),
				l2 = a2.getVibratePattern();
			
			// The same array reference or two nulls count as equal. Otherwise a null counts as
			// length -1, so a null pattern and an empty one differ (-1 against 0), and equal
			// lengths are compared element by element.
			if(l1 != l2){
				final int
					len1 = l1 == null ? -1 : l1.length,
					len2 = l2 == null ? -1 : l2.length;
				
				if(len1 != len2)
					return false;
				
				if(len1 != -1){
					for(int i = 0; i < len1; i++){
						if(l1[i] != l2[i])
							return false;
					}
				}
			}
			
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("deprecation")
	private static TextView createRangeKeyTextView(Context context, Res res, int margins){
		TextView tv = new TextView(context);
		
		tv.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
		tv.setPadding(0, margins, 0, margins);
		tv.setTextColor(COLOR_KEY);
		FontUtils.setTypeface(context, tv, Typeface.BOLD);
		res.ts(tv, TEXT_SIZE);
		
		return tv;
	}
	
	@SuppressWarnings("deprecation")
	private static TextView createRangeTimeTextView(Context context, Res res, int margins){
		TextView tv = new TextView(context);
		
		tv.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
		tv.setTextColor(0xFFEEEEEE);
		tv.setGravity(Gravity.RIGHT);
		FontUtils.setTypeface(context, tv, Typeface.BOLD);
		res.ts(tv, 22);
		
		tv.setCompoundDrawablesWithIntrinsicBounds(null, null, res.getDrawable(R.drawable.blue_arrow), null);
		tv.setCompoundDrawablePadding(margins);
		
		return tv;
	}
	
	/**
	 * Creates a full-width clickable settings row. Its id is what onClick dispatches on, so each
	 * row passes a distinct ID_* constant.
	 */
	private LinearLayout createRowLayout(Context context, int vertPadding, int margins, int id){
		LinearLayout vRow = new LinearLayout(context);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		lp.rightMargin = margins;
		lp.leftMargin = margins;
		
		vRow.setLayoutParams(lp);
		vRow.setPadding(vertPadding, 0, vertPadding, 0);
		
		if(Utils.isMaterial())
			Res.setBG(vRow, Utils.createRippleDrawable(View.ENABLED_STATE_SET, null, new ShapeDrawable(new RectShape()), 0x3DFFFFFF));
		else Res.setBG(vRow, Utils.getSelectorDrawable());
		
		vRow.setId(id);
		vRow.setOnClickListener(this);
		vRow.setFocusable(true);
		
		return vRow;
	}
	
	private static View createSeparator(Context context, int height, int margin){
		View v = new View(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, height);
		lp.rightMargin = margin;
		lp.leftMargin = margin;
		v.setLayoutParams(lp);
		v.setBackgroundColor(0xFF2A2A2A);
		return v;
	}
	
	@SuppressWarnings("deprecation")
	private static TextView createTextView(Context context, Res res, int textSize, int textColor, int margin){
		TextView tv = new TextView(context);
		
		LinearLayout.LayoutParams lp;
		if(textColor == COLOR_KEY){
			lp = new LinearLayout.LayoutParams(0, -2, 1f);
			tv.setPadding(0, margin, 0, margin);
		}else{
			lp = new LinearLayout.LayoutParams(-2, -2);
			lp.gravity = Gravity.CENTER_VERTICAL;
		}
		
		tv.setLayoutParams(lp);
		tv.setTextColor(textColor);
		FontUtils.setTypeface(context, tv, Typeface.BOLD);
		res.ts(tv, textSize);
		
		return tv;
	}
	
	/**
	 * Grays out or restores the fade-in switch, and skips the work when the switch is already in
	 * the requested state. Disabling unchecks the switch and clears fade-in on editAlarm. Enabling
	 * does not turn fade-in back on. It is used when no sound is selected.
	 */
	private void disableVolumeFadeIn(boolean disable){
		if(csFadeIn != null){
			if(disable){
				if(csFadeIn.isEnabled()){
					tvVolumeFadeIn.setTextColor(COLOR_VALUE);
					csFadeIn.setOnClickListener(null);
					csFadeIn.setChecked(false);
					csFadeIn.setEnabled(false);
					csFadeIn.setFocusable(false);
					if(editAlarm != null)
						editAlarm.setVolumeFadeIn(false);
				}
			}else if(csFadeIn.isEnabled() == false){
				tvVolumeFadeIn.setTextColor(COLOR_KEY);
				csFadeIn.setOnClickListener(this);
				csFadeIn.setFocusable(true);
				csFadeIn.setEnabled(true);
			}
		}
	}

	/**
	 * Returns one flag per entry of weekDaysLong, true when that day's id bit is set in the
	 * repeatability; it expects at most 7 days.
	 */
	private boolean[] getChosenDays(){
		final boolean[] chosenDays = new boolean[7];
		final int alarmRepeatability = editAlarm.getRepeatability();
		
		for(int i = 0; i < weekDaysLong.length; i++)
			chosenDays[i] = (weekDaysLong[i].getId() & alarmRepeatability) > 0;
		
		return chosenDays;
	}
	
	/**
	 * Maps light flags to a row label. 0x10 is tested before 0x40, so the flashlight label wins
	 * when both are set, and "off" is shown when neither is. showFlashlightDialog passes 0, 64 and
	 * 16 to get its three option labels.
	 */
	private static String getFlashLightText(Context context, int flags){
		final String dflt;
		if((flags & 0x10) > 0)
			dflt = Utils.capitalizeFirstLetter(context.getString(R.string.flashlight).toLowerCase());
		else if((flags & 0x40) > 0)
			dflt = Utils.capitalizeFirstLetter(context.getString(R.string.screen).toLowerCase());
		else dflt = Utils.capitalizeFirstLetter(context.getString(R.string.off).toLowerCase());
		
		return dflt;
	}
	
	/**
	 * Spelled repeatability
	 * 
	 * @param context : context
	 * @param repeatability : repeatability flag
	 * @return text repeatability
	 */
	public static String getRepeatText(Context context, int repeatability, AlarmWeekDay[] selectableWeekDays){
		if(Utils.isOneTimeAlarm(repeatability)) return context.getString(R.string.edit_repeat_once);
		else if(Utils.isWeekDaysAlarm(repeatability)) return context.getString(R.string.edit_repeat_wkd);
		else if(Utils.isWeekEndsAlarm(repeatability)) return context.getString(R.string.edit_repeat_wke);
		else if(Utils.isEveryDayAlarm(repeatability)) return context.getString(R.string.edit_repeat_everyday);
		else{
			// Used when no preset (once, weekdays, weekends, every day) matches: the names of all
			// days whose id bit is set, joined by two spaces.
			final ArrayList<String> days = new ArrayList<String>();
			for(AlarmWeekDay d : selectableWeekDays){
				if((d.getId() & repeatability) > 0)
					days.add(d.getName());
			}
			return TextUtils.join("  ", days);
		}
	}
	
	@SuppressWarnings("deprecation")
	private CompoundButton getSwitchBtn(Context context, boolean checked){
		final CompoundButton btn;
		
		if(EnvInfo.getOSVersion() > 20){
			btn = Utils.createDefaultSwitch(context, checked);
		}else btn = null;
		
		if(btn == null)
			return CustomSwitchFactory.createCustomSwitch(context, getSwitchButtonResources(), checked);
		
		return btn;
	}
	
	private void hideKeyboard(){
		alarmName.clearFocus();
		inputMethodManager.hideSoftInputFromWindow(alarmName.getWindowToken(), 0);
	}
	
	/**
	 * Handles leaving without saving. For an existing item, the widget values are copied into
	 * editAlarm and compared with the original. If anything differs, a dialog offers to discard or
	 * save; otherwise the screen closes at once. A new item closes without asking.
	 */
	private void onCancelAction(){
		if(originalAlarmCopy != null){
			setEditAlarmMainValues();
			if(compareAlarms(originalAlarmCopy, editAlarm) == false){
				Context context = getContext();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.dlg_edit_q)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							
							// Even when other edits are discarded, a filename corrected by the
							// sound lookup is stored on the original alarm, and the alarms are
							// saved only if TheHive reports a change.
							if(silentUpdateSoundFilename && originalAlarmCopy != null){
								if(TheHive.get().setAlarmMelodyFilename(getContext(), originalAlarmCopy.getId(), fallbackFilename))
									getActivity().saveAlarms();
							}
							
							animateToParentView();
						}})
					.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							saveCurrentAlarm();
						}});
				builder.create().show();
			}else{
				
				if(silentUpdateSoundFilename && originalAlarmCopy != null){
					if(TheHive.get().setAlarmMelodyFilename(getContext(), originalAlarmCopy.getId(), fallbackFilename))
						getActivity().saveAlarms();
				}
				
				animateToParentView();
			}
		}else animateToParentView();
	}
	
	/**
	 * An empty name field leaves editAlarm's existing name in place, so clearing the field does
	 * not clear the name.
	 */
	private void setAlarmName(){
		Editable e = alarmName.getText();
		if(e != null && e.length() > 0)
			editAlarm.setName(e.toString());
	}
	/**
	 * Copies the name, the pending sound choice and the time from the widgets into editAlarm; both
	 * saving and the cancel comparison call it first. The range minutes are reset to 0 before the
	 * time branch, so only an active, valid range leaves a non-zero value.
	 */
	private void setEditAlarmMainValues(){
		setAlarmName();
		
		if(!TextUtils.isEmpty(newSoundUri)){
			if("/*NOSOUND*/".equals(newSoundUri)){
				editAlarm.setMelodyUriString(null);
				editAlarm.setMelodyFilename(null);
			}else{
				editAlarm.setMelodyUriString(newSoundUri);
				editAlarm.setMelodyFilename(fallbackFilename);
			}
		}
		
		if(silentUpdateSoundFilename)
			editAlarm.setMelodyFilename(fallbackFilename);
		
		editAlarm.setRangeMinutes(0);
		
		if(editAlarm.isTimer()){
			if(tvTimeTV != null){
				editAlarm.setHours(tvHours);
				editAlarm.setMinutes(tvMinutes);
			}else{
				editAlarm.setHours(cnpTimerHours.getValue());
				editAlarm.setMinutes(cnpTimerMinutes.getValue());
			}
			
		}else{
			boolean rangeActive = false;
			
			// The range counts as active only with its switch on, an hour from 0 to 23, a minute
			// from 0 to 59 and a non-negative offset; otherwise the normal time input is used.
			if(csRange != null && csRange.isChecked() &&
					rangeHours >= 0 && rangeHours <= 23 &&
					rangeMinutes >= 0 && rangeMinutes < 60 &&
					rangeOffset >= 0){
				rangeActive = true;
			}
			
			
			if(rangeActive){
				editAlarm.setHours(rangeHours);
				editAlarm.setMinutes(rangeMinutes);
				editAlarm.setRangeMinutes(rangeOffset);
			}else if(tvTimeTV != null){
				editAlarm.setHours(tvHours);
				editAlarm.setMinutes(tvMinutes);
			}else{
				// 12-hour input is converted to the 24-hour value. 12 AM becomes 0 and 12 PM
				// becomes 12; other hours go through Calendar, so 7 with PM gives HOUR_OF_DAY 19.
				if(cnpAlarmAMPM != null){
					if(cnpAlarmHours.getValue() == 12){
						if(cnpAlarmAMPM.getValue() == 0) editAlarm.setHours(0);
						else editAlarm.setHours(12);
					}else{
						
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.AM_PM, cnpAlarmAMPM.getValue());
						cal.set(Calendar.HOUR, cnpAlarmHours.getValue());
						
						editAlarm.setHours(cal.get(Calendar.HOUR_OF_DAY));
					}
				}else{
					editAlarm.setHours(cnpAlarmHours.getValue());
				}
				
				editAlarm.setMinutes(cnpAlarmMinutes.getValue());
			}
			
			// Alarms record the default time zone's offset as of now, daylight saving included;
			// timers skip this step.
			TimeZone tz = TimeZone.getDefault();
			int utc = tz.getOffset(System.currentTimeMillis());
			editAlarm.setUtcOffset(utc);
		}
	}
	
	private void setRepeatText(int repeatability){
		Res res = getRes();
		
		String s = getRepeatText(getContext(), repeatability, weekDaysShort);
		tvRepeat.setText(s);
		
		// Summaries longer than 18 characters switch to the small text size so that the row does
		// not overflow.
		if(s.length() > 18)
			res.ts(tvRepeat, TEXT_SIZE_SMALL);
		else res.ts(tvRepeat, TEXT_SIZE);
	}
	
	/**
	 * Shows the result of a sound lookup. s[0] "1" means found, with the title in s[1] and the
	 * display name optionally in s[2]; "-1" means not found; anything else, or non-array data,
	 * means silent. A display name that differs from the stored filename is kept for a silent
	 * filename update. Any exception falls back to the not-found text.
	 */
	private void setSoundString(Object data){
		Context context = getContext();
		
		try{
			if(data != null && data instanceof String[]){
				String[] s = (String[])data;
				String sound;
				
				if("1".equals(s[0]) && s[1] != null){
					
					tvSound.setText(s[1]);
					
					if(s.length > 2 && editAlarm != null && s[2] != null){
						if(editAlarm.getMelodyFilename() == null || !editAlarm.getMelodyFilename().equals(s[2])){
							fallbackFilename = s[2];
							silentUpdateSoundFilename = true;
						}
					}
					
				}else if("-1".equals(s[0])){
					sound = context.getString(R.string.edit_sound_not_found);
					tvSound.setText(sound.toUpperCase());
					
				}else{
					sound = context.getString(R.string.edit_silent);
					tvSound.setText(sound.toUpperCase());
				}
				
			}else{
				String sound = context.getString(R.string.edit_silent);
				tvSound.setText(sound.toUpperCase());
			}
		}catch(Exception e){
			String sound = context.getString(R.string.edit_sound_not_found);
			tvSound.setText(sound.toUpperCase());
		}
	}
	
	/**
	 * The selected tab gets bright text and the active icon, and the other gets dim text and the
	 * plain icon.
	 */
	private void setTitleElementsColor(Res res, boolean timerSelected){
		
		if(timerSelected){
			titleAlarmView.setTextColor(0xFF404040);
			titleAlarmView.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.clock_white_s), null, null, null);
			
			titleTimerView.setTextColor(0xFFDEDEDE);
			titleTimerView.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.timer_actv), null, null, null);
		}else{
			titleAlarmView.setTextColor(0xFFDEDEDE);
			titleAlarmView.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.clock_white_s_actv), null, null, null);
			
			titleTimerView.setTextColor(0xFF404040);
			titleTimerView.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.timer), null, null, null);
		}
	}
	
	/**
	 * Opens a multi-choice list of screen colors and applies each tap to editAlarm at once, so OK
	 * only closes the dialog. Item i pairs Alarm.SCREEN_COLORS[i] with the i-th name and is
	 * checked when bit (1 << i) is set in the alarm's screen colors. The color name array must not
	 * be longer than SCREEN_COLORS.
	 */
	private void showColorsDialog(){
		closeColorsDialog();
		
		Context context = getContext();
		
		int layoutRes;
		if(EnvInfo.getOSVersion() >= 11)
			layoutRes = android.R.layout.simple_list_item_multiple_choice;
		else layoutRes = android.R.layout.select_dialog_multichoice;
		
		
		final ColorAdapter<AdapterDataInt> adapter = new ColorAdapter<AdapterDataInt>(context, layoutRes);
		
		String[] colors = getContext().getResources().getStringArray(R.array.array_screen_colors);
		
		for(int i = 0; i < colors.length; i++){
			AdapterDataInt ci = new AdapterDataInt(i, Alarm.SCREEN_COLORS[i], colors[i]);
			adapter.add(ci);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(Utils.capitalizeFirstLetter(getContext().getString(R.string.colors).toLowerCase()))
			.setAdapter(adapter, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				
				}});
		
		dlgColors = builder.create();
		
		final ListView lv = dlgColors.getListView();
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		dlgColors.show();
		
		final int count = adapter.getCount();
		
		final int colorFlags = editAlarm.getScreenColors();
		
		for(int i = 0; i < count; i++){
			AdapterDataInt ci = adapter.getItem(i);
			if((1 << ci.idx & colorFlags) > 0)
				lv.setItemChecked(i, true);
		}
		
		dlgColors.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
				AdapterDataInt ci = adapter.getItem(position);
				int colorFlags = editAlarm.getScreenColors();
				
				final int flag = 1 << ci.idx;
				
				// At least one color must stay selected: when only one remains, unchecking it is
				// reverted by checking it again. Subtracting the bit is safe because it is known
				// to be set.
				if((flag & colorFlags) > 0){
					if(Alarm.getScreenColorsCount(editAlarm) > 1){
						lv.setItemChecked(position, false);
						editAlarm.setScreenColors(colorFlags - flag);
					}else lv.setItemChecked(position, true);
				}else{
					colorFlags |= flag;
					editAlarm.setScreenColors(colorFlags);
					lv.setItemChecked(position, true);
				}
				
			}
		});
	}
	
	/**
	 * An alarm that isInWidget reports cannot be deleted; the user gets an informational message
	 * only. Otherwise a confirmation leads to deleteAlarm.
	 */
	private void showDeleteConfirmationDialog(){
		Context context = getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		boolean inUse = originalAlarmCopy != null ? originalAlarmCopy.isInWidget() : false;
		
		if(inUse){
			builder.setMessage(R.string.widget_delete_alarm_in_use_msg).setPositiveButton(android.R.string.ok, null);
			builder.create().show();
			
		}else{
			builder.setMessage(R.string.dlg_delete_q)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						deleteAlarm();
					}});
			
			AlertDialog ad2 = builder.create();
			ad2.show();
		}
	}
	
	private void showFlashlightDialog(){
		closeFlashlightDialog();
		
		String[] options = new String[3];
		Context context = getContext();
		
		options[0] = getFlashLightText(context, 0);
		options[1] = getFlashLightText(context, 64);
		options[2] = getFlashLightText(context, 16);
		
		// The preselected option follows the label order: 0 off, 1 screen light, 2 flashlight.
		// Flashlight wins if both lights are set. onChoice receives the same indices.
		int which = 0;
		
		if(editAlarm.hasBacklight())
			which = 2;
		else if(editAlarm.hasScreenlight())
			which = 1;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.flashlight);
		builder.setSingleChoiceItems(options, which, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onChoice(which);
			}});
		
		dlgFlashlight = builder.create();
		dlgFlashlight.show();
	}
	
	private void showKeyboard(){
		alarmName.requestFocus();
		inputMethodManager.showSoftInput(alarmName, InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * chooseRepeatability is loaded from the alarm before the dialog is shown. Each checkbox adds
	 * or subtracts its day id, so a day with id 4 on a value of 1 gives 5, and unchecking it gives
	 * 1 again. Only OK writes the result to editAlarm; Cancel leaves the alarm unchanged.
	 */
	private void showRepeatabilityDialog(){
		closeRepeatDialog();
		
		String[] days = AlarmWeekDay.getNamesArray(weekDaysLong);
		boolean[] chosenDays = getChosenDays();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.repeat)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					editAlarm.setRepeatability(chooseRepeatability);
					setRepeatText(chooseRepeatability);
				}})
			.setNeutralButton(android.R.string.cancel, null)
			.setMultiChoiceItems(days, chosenDays, new DialogInterface.OnMultiChoiceClickListener(){
				@Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					AlarmWeekDay d = weekDaysLong[which];
					if(isChecked){
						chooseRepeatability += d.getId();
					}else{
						chooseRepeatability -= d.getId();
					}
				}});
		
		chooseRepeatability = editAlarm.getRepeatability();
		dlgRepeat = builder.create();
		dlgRepeat.show();
	}
	
	/**
	 * An existing dialog is shown again as it is. closeSnoozeDialog clears both references, so the
	 * next call builds a fresh picker from the alarm's current snooze time.
	 */
	private void showSnoozePickerDialog() {
		if(dlgSnooze == null){
			
			snoozeDlg = new SnoozeTimeDlg(getContext(), getRes(), editAlarm.getSnoozeTimeInMinutes());
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.edit_choose_snooze)
				.setView(snoozeDlg)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						closeSnoozeDialog();
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						if(snoozeDlg != null)
							setSnoozeTime(snoozeDlg.getSnoozeTime());
						else closeSnoozeDialog();
					}
				});
			dlgSnooze = builder.create();
		}
		dlgSnooze.show();
	}
	
	/**
	 * The colors row is enabled only when screen light is selected; it changes color and focus
	 * only when its state actually changes.
	 */
	void checkColorsRowState() {
		if(!editAlarm.hasScreenlight()){
			if(tvColors.isEnabled()){
				tvColors.setTextColor(COLOR_VALUE);
				tvColors.setEnabled(false);
				tvColors.setFocusable(false);
			}
		}else if(!tvColors.isEnabled()) {
			tvColors.setTextColor(COLOR_KEY);
			tvColors.setEnabled(true);
			tvColors.setFocusable(true);
		}
	}
	
	/**
	 * Each close method dismisses its dialog and clears the reference, so the matching show method
	 * builds a new dialog next time and onPause can call all of them safely.
	 */
	void closeColorsDialog(){
		if(dlgColors != null){
			dlgColors.dismiss();
			dlgColors = null;
		}
	}
	
	void closeFlashlightDialog() {
		if(dlgFlashlight != null){
			dlgFlashlight.dismiss();
			dlgFlashlight = null;
		}
	}
	
	void closeRangeDialog(){
		if(dlgRange != null){
			dlgRange.dismiss();
			dlgRange = null;
		}
	}
	
	void closeRepeatDialog(){
		if(dlgRepeat != null){
			dlgRepeat.dismiss();
			dlgRepeat = null;
		}
	}
	
	/**
	 * Besides the dialog, this releases and drops the snooze content view so that its picker is
	 * not reused.
	 */
	void closeSnoozeDialog(){
		if(dlgSnooze != null){
			dlgSnooze.dismiss();
			dlgSnooze = null;
		}
		if(snoozeDlg != null){
			snoozeDlg.release();
			snoozeDlg = null;
		}
	}
	
	/**
	 * Deletes the stored alarm, saves and restarts the remaining alarms, notifies third-party
	 * widgets and leaves the screen; it does nothing for a new item.
	 */
	void deleteAlarm(){
		if(originalAlarmCopy != null){
			final Context context = getContext();
			TheHive.get().deleteAlarm(context, originalAlarmCopy);
			getActivity().saveAndStartAlarms(null);
			
			Utils.notifyThirdPartyWidgets(context, null);
			
			animateToParentView();
		}
	}
	
	/**
	 * Grays out or restores the strobe switch. It acts when disabling an enabled or checked
	 * switch, or when enabling a disabled one. changeChecked turns a checked switch off through
	 * toggle, which runs onCheckedChanged. invalidate unchecks it directly and clears strobe on
	 * editAlarm. Enabling again does not turn strobe back on.
	 */
	void disableStrobe(boolean disabled, boolean changeChecked, boolean invalidate) {
		
		if(csStrobe != null){
			if(disabled){
				if(csStrobe.isEnabled() || csStrobe.isChecked()){
					tvStrobe.setTextColor(COLOR_VALUE);
					csStrobe.setOnClickListener(null);
					if(csStrobe.isChecked() && changeChecked)
						csStrobe.toggle();
					else if(invalidate) csStrobe.setChecked(false);
					csStrobe.setEnabled(false);
					csStrobe.setFocusable(false);
					if(invalidate && editAlarm != null)
						editAlarm.setHasStrobe(false);
				}
			}else if(csStrobe.isEnabled() == false){
				tvStrobe.setTextColor(COLOR_KEY);
				csStrobe.setOnClickListener(this);
				csStrobe.setFocusable(true);
				csStrobe.setEnabled(true);
			}
		}
	}
	
	
	/**
	 * -1 marks a new, unsaved item.
	 */
	public int getOriginalAlarmId(){
		return originalAlarmCopy != null ? originalAlarmCopy.getId() : -1;
	}
	
	@Override
	public int getViewTypeId() {
		return MainActivity.ID_VIEW_EDIT_ALARM;
	}
	
	@Override
	public void onAfterAnimation(boolean disappearing) {
		// The view is hidden only after the exit animation ends, so it stays visible while it
		// animates out.
		if(disappearing)
			setVisibility(View.GONE);
		
		super.onAfterAnimation(disappearing);
	}
	
	@Override
	public boolean onBackPressed() {
		onCancelAction();
		return true;
	}
	
	@Override
	public void onBeforeAnimation() {
		super.onBeforeAnimation();
		
		if(getVisibility() != View.VISIBLE)
			setVisibility(View.VISIBLE);
			
	}
	
	@Override
	public boolean onBuildInterface() {
		
		if(super.onBuildInterface()) return true;
		
		checkScheduleExactAlarmPermission();
		
		Context context = getContext();
		Res res = getRes();
		
		final int margins = res.s(18);
		final int separatorWidth = res.s(1);
		
		
		setDefaultBackground();
		
		weekDaysLong = AlarmWeekDay.createWeekArray(
			context.getResources().getStringArray(
				R.array.array_alarm_days_everyday));
		weekDaysShort = AlarmWeekDay.createWeekArray(Utils.getShortWeekdays());
		
		
		boolean isAndroidTV = Utils.isAndroidTV(context);
		
		// editAlarm is created only once, from defaults overlaid with the original's settings, so
		// a rebuild keeps edits already made.
		if(editAlarm == null){
			editAlarm = Alarm.createDefaultAlarm();
			editAlarm.copySettingsFromAlarm(originalAlarmCopy);
		}
		
		final boolean isTimer = editAlarm.isTimer();
		
		// A new item builds both the timer and the alarm time inputs, so switching its type only
		// changes visibility. An existing item builds only the input for its own type.
		if(originalAlarmCopy == null){
			buildNewAlarmTitle(context, res, margins, separatorWidth, isTimer);
			
			if(isAndroidTV)
				tvTimeTV = buildTVAlarmHour(context, res, originalAlarmCopy, margins);
			else {
				timerHoursWheels = buildTimerWheels(context, res, originalAlarmCopy, margins);
				alarmHoursWheels = buildAlarmWheels(context, res, originalAlarmCopy, margins);
			}
			
			rangeAlarmHours = buildRangeAlarmHours(context, res, originalAlarmCopy, margins);
			
			// A new alarm without a pending choice starts with the last used sound, where "-1"
			// stands for none.
			if(TextUtils.isEmpty(newSoundUri)){
				String defaultSound = AppSettings.getLastUsedSound(context);
				if("-1".equals(defaultSound))
					editAlarm.setMelodyUriString(null);
				else editAlarm.setMelodyUriString(defaultSound);
			}
			
		}else{
			buildEditAlarmTitle(context, res, margins, separatorWidth);
			
			if(isTimer){
				if(isAndroidTV)
					tvTimeTV = buildTVAlarmHour(context, res, originalAlarmCopy, margins);
				else timerHoursWheels = buildTimerWheels(context, res, originalAlarmCopy, margins);
			}else{
				if(isAndroidTV)
					tvTimeTV = buildTVAlarmHour(context, res, originalAlarmCopy, margins);
				else alarmHoursWheels = buildAlarmWheels(context, res, originalAlarmCopy, margins);
				
				rangeAlarmHours = buildRangeAlarmHours(context, res, originalAlarmCopy, margins);
			}
		}
		
		View separator = new View(context);
		separator.setId(ID_SEPARATOR_0);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
		params.addRule(RelativeLayout.BELOW, ID_TITLE_VIEW);
		params.height = separatorWidth;
		separator.setLayoutParams(params);
		separator.setBackgroundColor(0xFF4A4A4A);
		addView(separator);
		
		addView(buildPersistenceLayout(context, res));
		
		ScrollView scrollView = new ScrollView(context);
		params = new RelativeLayout.LayoutParams(-1, -1);
		params.addRule(RelativeLayout.BELOW, ID_SEPARATOR_0);
		params.addRule(RelativeLayout.ABOVE, ID_PERSISTENCE_LAYOUT);
		
		scrollView.setLayoutParams(params);
		addView(scrollView);
		
		scrollLayout = new LinearLayout(context);
		scrollLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		scrollLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(scrollLayout);
		
		// For a new item all inputs are added and then all but the current type's input are
		// hidden. A range alarm shows the range rows instead of the wheels.
		if(originalAlarmCopy == null){
			if(timerHoursWheels != null)
				scrollLayout.addView(timerHoursWheels);
			if(alarmHoursWheels != null)
				scrollLayout.addView(alarmHoursWheels);
			if(tvTimeTV != null)
				scrollLayout.addView(tvTimeTV);
			
			scrollLayout.addView(rangeAlarmHours);
			
			if(isTimer){
				if(alarmHoursWheels != null)
					alarmHoursWheels.setVisibility(View.GONE);
				rangeAlarmHours.setVisibility(View.GONE);
			}else{
				if(editAlarm.isRangeAlarm()){
					if(alarmHoursWheels != null)
						alarmHoursWheels.setVisibility(View.GONE);
				}else{
					rangeAlarmHours.setVisibility(View.GONE);
				}
					
				if(timerHoursWheels != null)
					timerHoursWheels.setVisibility(View.GONE);
			}
		}else{
			if(tvTimeTV != null)
				scrollLayout.addView(tvTimeTV);
			
			if(isTimer){
				if(timerHoursWheels != null)
					scrollLayout.addView(timerHoursWheels);
			}else{
				if(alarmHoursWheels != null)
					scrollLayout.addView(alarmHoursWheels);
				
				scrollLayout.addView(rangeAlarmHours);
				
				if(editAlarm.isRangeAlarm()){
					if(alarmHoursWheels != null)
						alarmHoursWheels.setVisibility(View.GONE);
					if(tvTimeTV != null)
						tvTimeTV.setVisibility(View.GONE);
				}else rangeAlarmHours.setVisibility(View.GONE);
			}
		}
		
		final int vPad = res.s(5);
		final int vIndPad = res.s(20);
		
		
		// Range
		
		if(originalAlarmCopy == null || isTimer == false){
			vRange = createRowLayout(context, vPad, margins, ID_RANGE);
			scrollLayout.addView(vRange);
			
			TextView tv = createTextView(context, res, TEXT_SIZE, COLOR_KEY, margins);
			tv.setText(context.getString(R.string.range_alarm).toUpperCase());
			vRange.addView(tv);
			
			csRange = getSwitchBtn(context, editAlarm.isRangeAlarm());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
			lp.gravity = Gravity.CENTER;
			csRange.setId(ID_RANGE_CS);
			csRange.setLayoutParams(lp);
			csRange.setOnCheckedChangeListener(this);
			
			vRange.addView(csRange);
			
			if(isTimer) vRange.setVisibility(View.GONE);
			
			vRangeSeparator = createSeparator(context, separatorWidth, margins);
			scrollLayout.addView(vRangeSeparator);
		}
		
		// Title
		
		LinearLayout vTitle = createRowLayout(context, vPad, margins, ID_NAME);
		scrollLayout.addView(vTitle);
		
		TextView v = new TextView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
		v.setPadding(0, margins, vIndPad, margins);
		v.setLayoutParams(lp);
		v.setFocusable(true);
		v.setTextColor(COLOR_KEY);
		FontUtils.setTypeface(context, v, Typeface.BOLD);
		res.ts(v, TEXT_SIZE);
		v.setText(context.getString(R.string.edit_title).toUpperCase());
		vTitle.addView(v);
		
		alarmName = new EditText(context);
		lp = new LinearLayout.LayoutParams(0, -2, 1f);
		alarmName.setLayoutParams(lp);
		alarmName.setHint(R.string.edit_title_hint);
		alarmName.setSingleLine(true);
		alarmName.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		
		if(editAlarm.getName() != null)
			alarmName.setText(editAlarm.getName());
		
		vTitle.addView(alarmName);
		
		// Repeat
		
		scrollLayout.addView(createSeparator(context, separatorWidth, margins));
		
		LinearLayout vRepeat = createRowLayout(context, vPad, margins, ID_REPEAT);
		scrollLayout.addView(vRepeat);
		
		v = createTextView(context, res, TEXT_SIZE, COLOR_KEY, margins);
		v.setText(context.getString(R.string.repeat).toUpperCase());
		vRepeat.addView(v);
		
		// A new item gets both the timer repeat switch and the alarm repeat summary, with the one
		// for the other type hidden. An existing item gets only the control for its type.
		if(originalAlarmCopy == null || isTimer){
			csTimerRepeat = getSwitchBtn(context, editAlarm.getRepeatability() == 256);
			csTimerRepeat.setId(ID_REPEAT_CS);
			
			lp = new LinearLayout.LayoutParams(-2, -2);
			lp.gravity = Gravity.CENTER;
			csTimerRepeat.setLayoutParams(lp);
		}
		
		if(originalAlarmCopy == null || isTimer == false)
			tvRepeat = createTextView(context, res, TEXT_SIZE, COLOR_VALUE, margins);
		
		if(originalAlarmCopy == null){
			LinearLayout temp = new LinearLayout(context);
			lp = new LinearLayout.LayoutParams(-2, -2);
			lp.gravity = Gravity.CENTER;
			temp.setLayoutParams(lp);
			temp.setOrientation(LinearLayout.HORIZONTAL);
			
			vRepeat.addView(temp);
			
			if(isTimer) tvRepeat.setVisibility(View.GONE);
			else csTimerRepeat.setVisibility(View.GONE);
			
			temp.addView(tvRepeat);
			vRepeat.addView(csTimerRepeat);
		}else if(isTimer) vRepeat.addView(csTimerRepeat);
		else vRepeat.addView(tvRepeat);
		
		// The summary is filled only for alarms; a timer's repeat is shown by the switch, which is
		// checked when repeatability equals 256.
		if(tvRepeat != null && !isTimer){
			setRepeatText(editAlarm.getRepeatability());
		}
		
		if(csTimerRepeat != null)
			csTimerRepeat.setOnCheckedChangeListener(this);
		
		// Snooze
		
		scrollLayout.addView(createSeparator(context, separatorWidth, margins));
		
		LinearLayout vSnooze = createRowLayout(context, vPad, margins, ID_SNOOZE);
		scrollLayout.addView(vSnooze);
		
		v = createTextView(context, res, TEXT_SIZE, COLOR_KEY, margins);
		v.setText(context.getString(R.string.edit_snooze).toUpperCase());
		vSnooze.addView(v);

		tvSnooze = createTextView(context, res, TEXT_SIZE, COLOR_VALUE, margins);
		tvSnooze.setText(context.getString(R.string.minutes_short, editAlarm.getSnoozeTimeInMinutes()));
		vSnooze.addView(tvSnooze);
		
		// Sound
		
		scrollLayout.addView(createSeparator(context, separatorWidth, margins));
		
		LinearLayout vSound = createRowLayout(context, vPad, margins, ID_SOUND);
		scrollLayout.addView(vSound);
		
		v = new TextView(context);
		lp = new LinearLayout.LayoutParams(-2, -2);
		v.setPadding(0, margins, vIndPad, margins);
		v.setLayoutParams(lp);
		v.setTextColor(COLOR_KEY);
		FontUtils.setTypeface(context, v, Typeface.BOLD);
		res.ts(v, TEXT_SIZE);
		v.setText(context.getString(R.string.edit_sound).toUpperCase());
		vSound.addView(v);
		
		tvSound = new TextView(context);
		lp = new LinearLayout.LayoutParams(0, -2, 1f);
		lp.gravity = Gravity.CENTER_VERTICAL;
		tvSound.setLayoutParams(lp);
		tvSound.setGravity(Gravity.RIGHT);
		tvSound.setTextColor(COLOR_VALUE);
		FontUtils.setTypeface(context, tvSound, Typeface.BOLD);
		res.ts(tvSound, TEXT_SIZE);
		tvSound.setEllipsize(TextUtils.TruncateAt.END);
		tvSound.setSingleLine();
		
		// A pending choice takes priority over the stored melody. Either one is looked up on a
		// GetSoundName thread and shown later through onHNMessage; with no melody the row shows
		// silent at once.
		if(!TextUtils.isEmpty(newSoundUri)){
			// A new selection replaces any earlier lookup's filename correction, so the flag is
			// reset before the new lookup runs.
			silentUpdateSoundFilename = false;
			new GetSoundName(newSoundUri, fallbackFilename, this).start();
		}else if(editAlarm.getMelodyUriString() != null){
			new GetSoundName(editAlarm.getMelodyUriString(), editAlarm.getMelodyFilename(), this).start();
		}else {
			tvSound.setText(context.getString(R.string.edit_silent).toUpperCase());
		}
		
		vSound.addView(tvSound);
		
		// Backlight
		
		final TFClient tfClient = TFClient.getInstance();
		final boolean isAvailable = tfClient.isAvailable(context);
		
		// The flashlight, strobe and colors rows are built only when Utils.isAndroidTV is false
		// and the TFClient is available or TFInstaller returns market info.
		if(isAndroidTV == false && (isAvailable ||
				TFInstaller.getMarketInfoFree(1) != null ||
				TFInstaller.getMarketInfoPaid(1) != null)){
			scrollLayout.addView(createSeparator(context, separatorWidth, margins));
			
			LinearLayout vBacklight = createRowLayout(context, vPad, margins, ID_BACKLIGHT);
			scrollLayout.addView(vBacklight);
			
			v = createTextView(context, res, TEXT_SIZE, COLOR_KEY, margins);
			v.setText(context.getString(R.string.flashlight).toUpperCase());
			vBacklight.addView(v);
			
			tvFlashlight = createTextView(context, res, TEXT_SIZE, COLOR_VALUE, margins);
			tvFlashlight.setText(getFlashLightText(context, editAlarm.getFlags()));
			vBacklight.addView(tvFlashlight);
			
			// Strobe Light
			
			RelativeLayout rlStrobe = new RelativeLayout(context);
			LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
			rlp.rightMargin = margins;
			rlp.leftMargin = margins;
			rlStrobe.setLayoutParams(rlp);
			rlStrobe.setPadding(vPad * 3, 0, vPad, 0);
			
			Res.setBG(rlStrobe,
				Utils.isMaterial() ?
					Utils.createRippleDrawable(View.ENABLED_STATE_SET, null, new ShapeDrawable(new RectShape()), 0x3DFFFFFF) :
					Utils.getSelectorDrawable());
			
			rlStrobe.setId(ID_STROBE);
			rlStrobe.setOnClickListener(this);
			rlStrobe.setFocusable(true);
			scrollLayout.addView(rlStrobe);
			
			LinearLayout ll = new LinearLayout(context);
			// A local id so that the caution text can be placed BELOW the strobe label row inside
			// rlStrobe.
			final int id = 1234;
			ll.setId(id);
			ll.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
			ll.setOrientation(LinearLayout.HORIZONTAL);
			rlStrobe.addView(ll);
			
			tvStrobe = createTextView(context, res, TEXT_SIZE, COLOR_KEY, margins);
			tvStrobe.setPadding(0, margins, 0, margins / 2);
			tvStrobe.setText(context.getString(R.string.strobe_light).toUpperCase());
			ll.addView(tvStrobe);
			
			csStrobe = getSwitchBtn(context, editAlarm.hasStrobe());
			lp = new LinearLayout.LayoutParams(-2, -2);
			lp.gravity = Gravity.CENTER;
			csStrobe.setId(ID_STROBE_CS);
			csStrobe.setLayoutParams(lp);
			csStrobe.setOnCheckedChangeListener(this);
			ll.addView(csStrobe);
			
			RelativeLayout.LayoutParams cautionLp = new RelativeLayout.LayoutParams(-1, -2);
			cautionLp.addRule(RelativeLayout.BELOW, id);
			
			TextView tv = new TextView(context);
			tv.setLayoutParams(cautionLp);
			tv.setTextColor(COLOR_VALUE);
			FontUtils.setTypeface(context, tv, Typeface.BOLD);
			res.ts(tv, TEXT_SIZE_SMALL);
			tv.setText(context.getString(R.string.strobe_caution));
			tv.setPadding(0, 0, 0, vPad);
			
			rlStrobe.addView(tv);
			
			
			// A stored value of -1 starts askForStrobe, and onTFNewConfigInfo later saves 1 or 0.
			// The switch starts disabled when the client is unavailable, when no light is
			// selected, or when flashlight is selected and strobe support is not positive.
			final int hasStrobe = AppSettings.getHasStrobeLight(context);
			
			if(!isAvailable ||
					(!editAlarm.hasBacklight() && !editAlarm.hasScreenlight()) ||
					(editAlarm.hasBacklight() && hasStrobe <= 0))
				disableStrobe(true, false, true);
			
			if(hasStrobe == -1 && isAvailable)
				askForStrobe(context, tfClient);
			
			
			// Colors
			
			tvColors = createTextView(context, res, TEXT_SIZE, COLOR_KEY, margins);
			lp = new LinearLayout.LayoutParams(-1, -2);
			lp.rightMargin = margins;
			lp.leftMargin = margins;
			tvColors.setLayoutParams(lp);
			tvColors.setPadding(vPad * 3, margins, vPad, margins);
			
			if(Utils.isMaterial())
				Res.setBG(tvColors, Utils.createRippleDrawable(View.ENABLED_STATE_SET, null, new ShapeDrawable(new RectShape()), 0x3DFFFFFF));
			else Res.setBG(tvColors, Utils.getSelectorDrawable());
			
			
			tvColors.setId(ID_COLORS);
			tvColors.setOnClickListener(this);
			tvColors.setFocusable(true);
			tvColors.setText(context.getString(R.string.colors).toUpperCase());
			scrollLayout.addView(tvColors);
			
			checkColorsRowState();
		}
		
		// Fade In
		
		scrollLayout.addView(createSeparator(context, separatorWidth, margins));
		
		LinearLayout vFadeIn = createRowLayout(context, vPad, margins, ID_FADEIN);
		scrollLayout.addView(vFadeIn);
		
		tvVolumeFadeIn = createTextView(context, res, TEXT_SIZE, COLOR_KEY, margins);
		tvVolumeFadeIn.setText(context.getString(R.string.edit_fade_in_volume).toUpperCase());
		vFadeIn.addView(tvVolumeFadeIn);
		
		csFadeIn = getSwitchBtn(context, editAlarm.isVolumeFadeIn());
		lp = new LinearLayout.LayoutParams(-2, -2);
		lp.gravity = Gravity.CENTER;
		csFadeIn.setId(ID_FADEIN_CS);
		csFadeIn.setLayoutParams(lp);
		csFadeIn.setOnCheckedChangeListener(this);
		
		vFadeIn.addView(csFadeIn);
		
		// Fade-in is grayed out when the pending choice is no sound or, with no pending choice,
		// when the alarm has no melody.
		if(!TextUtils.isEmpty(newSoundUri)){
			if("/*NOSOUND*/".equals(newSoundUri))
				disableVolumeFadeIn(true);
		}else if(editAlarm.getMelodyUriString() == null)
			disableVolumeFadeIn(true);
		
		
		View lastView = vFadeIn;
		
		// Vibrate
		
		if(isAndroidTV == false && Vib.isAvailable(context)){
			scrollLayout.addView(createSeparator(context, separatorWidth, margins));
			
			LinearLayout vVibrate = createRowLayout(context, vPad, margins, ID_VIBRATE);
			scrollLayout.addView(vVibrate);
			
			v = createTextView(context, res, TEXT_SIZE, COLOR_KEY, margins);
			v.setText(context.getString(R.string.edit_vibrate).toUpperCase());
			vVibrate.addView(v);
			
			csVibration = getSwitchBtn(context, editAlarm.getVibratePattern() != null);
			lp = new LinearLayout.LayoutParams(-2, -2);
			lp.gravity = Gravity.CENTER;
			csVibration.setId(ID_VIBRATE_CS);
			csVibration.setLayoutParams(lp);
			csVibration.setOnCheckedChangeListener(this);
			vVibrate.addView(csVibration);
			
			lastView = csVibration;
			
		}else editAlarm.setVibratePattern(null);
		
		
		// Sends D-pad focus from the last row to the Done button.
		lastView.setNextFocusDownId(ID_SAVE_ALARM);
		updateViewInsets();
		
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
		switch(buttonView.getId()){
			case ID_FADEIN_CS:
				editAlarm.setVolumeFadeIn(isChecked);
				break;
				
			case ID_RANGE_CS:
				if(alarmHoursWheels != null)
					alarmHoursWheels.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				if(tvTimeTV != null)
					tvTimeTV.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				rangeAlarmHours.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				break;
				
			case ID_REPEAT_CS:
				editAlarm.setRepeatability(isChecked ? 256 : 128);
				break;
			
			case ID_VIBRATE_CS:
				final long[] pattern = isChecked ? AppSettings.DEFAULT_ALARM_VIBRATION_PATTERN : null;
				editAlarm.setVibratePattern(pattern);
				break;
				
			case ID_STROBE_CS:
				// With flashlight, strobe can be turned on only when the stored strobe setting is
				// 1. Screen light accepts it freely, and with no light it is forced off. Reverting
				// detaches the listener first, so the setChecked(false) call does not re-enter
				// this method.
				if(editAlarm.hasBacklight()){
					if(AppSettings.getHasStrobeLight(getContext()) == 1 || !isChecked)
						editAlarm.setHasStrobe(isChecked);
					else{
						csStrobe.setOnCheckedChangeListener(null);
						csStrobe.setChecked(false);
						editAlarm.setHasStrobe(false);
						csStrobe.setOnCheckedChangeListener(this);
					}
					
				}else if(editAlarm.hasScreenlight()){
					editAlarm.setHasStrobe(isChecked);
					
				}else{
					if(isChecked){
						csStrobe.setOnCheckedChangeListener(null);
						csStrobe.setChecked(false);
						editAlarm.setHasStrobe(false);
						csStrobe.setOnCheckedChangeListener(this);
					}
				}
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Applies the flashlight dialog choice: 0 off, 1 screen light, 2 flashlight. Choosing
	 * flashlight while strobe support is unknown (-1) and no spinner is open starts a query and
	 * shows a cancelable spinner until onTFNewConfigInfo dismisses it.
	 */
	void onChoice(int which) {
		editAlarm.setHasBacklight(which == 2);
		editAlarm.setHasScreenlight(which == 1);
		Context context = getContext();
		int has_strobe = AppSettings.getHasStrobeLight(context);
		
		if(which > 0 && has_strobe == -1 && dlgProgress == null && which == 2){
			
			if(!isAskingForStrobe)
				askForStrobe(context, TFClient.getInstance());
			
			if(isAskingForStrobe){
				dlgProgress = new ProgressDialog(context);
				dlgProgress.setCancelable(true);
				dlgProgress.setCanceledOnTouchOutside(false);
				dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dlgProgress.setMessage(context.getString(R.string.flashlight));
				dlgProgress.show();
			}
		}
		
	
		// has_strobe was read before any query, so with flashlight and unknown or absent strobe
		// the switch is disabled; otherwise it is disabled only for the off choice.
		if(csStrobe != null){
			if(editAlarm.hasBacklight() && has_strobe <= 0)
				disableStrobe(true, true, true);
			else disableStrobe(which == 0, true, true);
		}
		
		checkColorsRowState();

		if(tvFlashlight != null)
			tvFlashlight.setText(getFlashLightText(getContext(), editAlarm.getFlags()));
		closeFlashlightDialog();
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case ID_TITLE_TEXT:
				onCancelAction();
				break;
			case ID_REPEAT:
				hideKeyboard();
				if(editAlarm.isTimer())
					csTimerRepeat.toggle();
				else showRepeatabilityDialog();
				break;
			case ID_RANGE:
				hideKeyboard();
				if(csRange != null)
					csRange.toggle();
				break;
			case ID_SNOOZE:
				hideKeyboard();
				showSnoozePickerDialog();
				break;
			case ID_VIBRATE:
				hideKeyboard();
				csVibration.toggle();
				break;
			case ID_FADEIN:
				hideKeyboard();
				if(csFadeIn.isEnabled())
					csFadeIn.toggle();
				break;
				
			case ID_RANGE_TO:
			case ID_RANGE_FROM:
				{
					closeRangeDialog();
					
					Context context = getContext();
					Res res = getRes();
					boolean is24Format = AppSettings.is24TimeFormat(getContext());
					int v = view.getId();
					// The PadTimeDialog type tells onTimeSet which value to update: 1 for the
					// range start, 2 for the range end and 3 for the TV time label.
					if(v == ID_RANGE_TO)
						v = 2;
					else v = 1;
					dlgRange = new PadTimeDialog(context, res, is24Format, this, v, false);
					dlgRange.show();
				}
				break;
				
			case ID_TV_TIME:
				{
					closeRangeDialog();
					
					Context context = getContext();
					Res res = getRes();
					boolean is24Format = AppSettings.is24TimeFormat(getContext());
					boolean isTimer = editAlarm != null ? editAlarm.isTimer() : false;
					dlgRange = new PadTimeDialog(context, res, is24Format, this, 3, isTimer);
					dlgRange.show();
				}
				break;
				
			case ID_SET_ALARM:
				hideKeyboard();
				changeNewAlarmTypeTitle(false);
				break;
			case ID_SET_TIMER:
				hideKeyboard();
				changeNewAlarmTypeTitle(true);
				break;
				
			case ID_DELETE_ALARM:
				hideKeyboard();
				showDeleteConfirmationDialog();
				break;
			case ID_CANCEL_ALARM:
				hideKeyboard();
				onCancelAction();
				break;
			case ID_SAVE_ALARM:
				hideKeyboard();
				saveCurrentAlarm();
				break;
				
			case ID_NAME:
				showKeyboard();
				break;
				
			case ID_SOUND:
				{
					// The name is stored in editAlarm before leaving for the sound chooser. The
					// bundle carries the alarm id, the current or pending melody and the
					// repeatability.
					setAlarmName();
					
					Bundle b = new Bundle();
					
					if(originalAlarmCopy != null)
						b.putInt(PARAM_ALARM_ID, originalAlarmCopy.getId());
					
					if(!TextUtils.isEmpty(newSoundUri))
						b.putString("com.drabevik.axe.bdl_amelody", newSoundUri);
					else if(!TextUtils.isEmpty(editAlarm.getMelodyUriString()))
						b.putString("com.drabevik.axe.bdl_amelody", editAlarm.getMelodyUriString());
					
					b.putInt("com.drabevik.axe.bdl_arepeat", editAlarm.getRepeatability());
					
					getActivity().animateViews(MainActivity.ID_VIEW_EDIT_ALARM, MainActivity.ID_VIEW_CHOOSE_SOUNDS, b);
				}
				break;
				
			case ID_STROBE:
				hideKeyboard();
				if(csStrobe != null && csStrobe.isEnabled())
					csStrobe.toggle();
				break;
				
			case ID_BACKLIGHT:
				hideKeyboard();
				{
					Context context = getContext();
					TFClient tfClient = TFClient.getInstance();
					// Without the TFClient, an install dialog is offered instead of the light
					// options.
					if(!tfClient.isAvailable(context)){
						TFInstaller.showInstallDialog(context, 1, tfClient.getLastTFInfo(context),
							R.mipmap.ic_launcher, 0xEE4BCBFA, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog){
									
								}}, null);
					}else showFlashlightDialog();
				}
				break;
				
			case ID_COLORS:
				showColorsDialog();
				break;
		}
	}

	@Override
	public void onHNMessage(Message msg, int m_seen) {
		if(msg.what == 300)
			setSoundString(msg.obj);
	}
	
	@Override
	public void onPause() {
		TFInstaller.hideInstallDialog();
		closeSnoozeDialog();
		closeRepeatDialog();
		closeRangeDialog();
		closeFlashlightDialog();
		closeColorsDialog();
		hideKeyboard();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(tvFlashlight != null && (
				TFInstaller.getMarketInfoFree(1) != null ||
				TFInstaller.getMarketInfoPaid(1) != null)){
			
			post(new Runnable(){public void run(){
				
				boolean isAvailable = TFClient.getInstance().isAvailable(getContext()),
					disable = true;
				
				if(csStrobe != null){
					if(editAlarm != null){
						boolean hasLight = editAlarm.hasBacklight() || editAlarm.hasScreenlight();
						disable = !(hasLight && isAvailable);
					}
							
					disableStrobe(disable, false, true);
				}
				
				checkColorsRowState();
					
			}});
		}
	}
	
	@Override
	public void onSetBundle(Bundle bundle) {
		if(bundle != null){
			parentScreen = bundle.getInt(PARAM_FROM_SCREEN, -1);
			
			newSoundUri = bundle.getString("com.drabevik.axe.bdl_amelody");
			
			int alarm_id = bundle.getInt(PARAM_ALARM_ID, -1);
			if(alarm_id != -1){
				Alarm a = TheHive.get().getAlarmCopy(getContext(), alarm_id);
				if(a != null)
					originalAlarmCopy = a;
			}
			
			if(hasInterface() && !TextUtils.isEmpty(newSoundUri)){
				silentUpdateSoundFilename = false;
				fallbackFilename = null;
				
				if("/*NOSOUND*/".equals(newSoundUri)){
					setSoundString(null);
					disableVolumeFadeIn(true);
					
				}else{
					fallbackFilename = bundle.getString("com.drabevik.axe.bdl_amelody_filename");
					String title = bundle.getString("com.drabevik.axe.bdl_amelody_title");
					// A title passed by the chooser is shown directly as a two-element result with
					// no filename part; without a title the name is looked up in the background.
					if(TextUtils.isEmpty(title))
						new GetSoundName(newSoundUri, fallbackFilename, this).start();
					else setSoundString(new String[]{"1", title});
					disableVolumeFadeIn(false);
				}
			}
		}
	}
	

	@SuppressWarnings("deprecation")
	@Override
	public void onTFNewConfigInfo(Context context, TFConfig config) {
		TFClient cl = TFClient.getInstance();
		cl.disableReceiver(context);
		isAskingForStrobe = false;
		
		final boolean hasStrobeLight = config != null && config.lightHasStrobe();
		
		int strobeCode = hasStrobeLight ? 1 : 0;
		AppSettings.savePreference(context, "com.drabevik.axe.sett.strobe", strobeCode);
		
		if(editAlarm.hasBacklight())
			disableStrobe(!hasStrobeLight, true, true);
		
		if(dlgProgress != null){
			dlgProgress.dismiss();
			dlgProgress = null;
		}
	}

	@Override
	public void onTFNewLightState(Context context, boolean isOn, int mode, int value, boolean extra) {}

	@Override public void onTFScreenLightStarted(Context context, String info) {}
	
	@Override
	public void onTimeSet(int type, int hours, int minutes) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		
		if(hours >= 0 && hours <= 23)
			cal.set(Calendar.HOUR_OF_DAY, hours);
		if(minutes >= 0 && minutes < 60)
			cal.set(Calendar.MINUTE, minutes);
		
		
		boolean is24 = AppSettings.is24TimeFormat(getContext());
		String time;
		
		// A new start keeps the range length, so moving the start from 07:00 to 08:00 with a
		// 25-minute offset shows 08:25 as the end.
		if(type == 1){
			rangeHours = cal.get(Calendar.HOUR_OF_DAY);
			rangeMinutes = cal.get(Calendar.MINUTE);
			
			time = DateFormat.format(AppSettings.getTimeFormat(is24), cal.getTimeInMillis()).toString();
			tvRangeFrom.setText(time);
			
			cal.add(Calendar.MINUTE, rangeOffset);
			
			time = DateFormat.format(AppSettings.getTimeFormat(is24), cal.getTimeInMillis()).toString();
			tvRangeTo.setText(time);
			
		}else if(type == 2){
			int new_h = cal.get(Calendar.HOUR_OF_DAY);
			int new_m = cal.get(Calendar.MINUTE);
			int old_h = rangeHours;
			int old_m = rangeMinutes;
			
			// An end earlier than the start wraps past midnight. For a start of 23:50 and an end
			// of 00:20, 0 becomes 24, and 24 - 23 = 1 hour, so the offset is 60 + 20 - 50 = 30
			// minutes. Equal times give 0.
			if(new_h < old_h || (new_h == old_h && new_m < old_m))
				new_h = 24 + new_h;
			
			new_h -= old_h;
			rangeOffset = new_h * 60 + new_m - old_m;
			
			time = DateFormat.format(AppSettings.getTimeFormat(is24), cal.getTimeInMillis()).toString();
			tvRangeTo.setText(time);
		}else if(editAlarm != null){
			// A timer keeps the raw duration digits, zero-padded (for example 1:05 shows as
			// 01:05). An alarm is formatted as a clock time.
			if(editAlarm.isTimer()){
				tvHours = hours;
				tvMinutes = minutes;
				
				tvTimeTV.setText((tvHours < 10 ? "0" + tvHours : tvHours) + ":" + (tvMinutes < 10 ? "0" + tvMinutes : tvMinutes));
			}else{
				tvHours = cal.get(Calendar.HOUR_OF_DAY);
				tvMinutes = cal.get(Calendar.MINUTE);
				
				time = DateFormat.format(AppSettings.getTimeFormat(is24), cal.getTimeInMillis()).toString();
				tvTimeTV.setText(time);
			}
		}
		
		closeRangeDialog();
	}
	
	/**
	 * Saves the edit. It cancels the pending alarm, copies the widget values, rejects a 0:00 timer
	 * with a toast while staying on the screen, fills in a default name, clears snoozing,
	 * calculates the next alarm time and remembers the sound. It then persists the alarm under the
	 * original id, or -1 for a new one, and restarts the alarms.
	 */
	void saveCurrentAlarm(){
		Context context = getContext();
		TheHive hive = TheHive.get();
		
		AlarmUtils.cancelPendingAlarm(context);
		
		setEditAlarmMainValues();
		
		if(editAlarm.isTimer()){
			if(editAlarm.getHours() == 0 && editAlarm.getMinutes() == 0){
				Toast.makeText(context, R.string.edit_no_time_error, Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		final boolean
			isEmpty = TextUtils.isEmpty(editAlarm.getName()),
			inWidget;
		
		
		if(originalAlarmCopy == null)
			inWidget = false;
		else inWidget = originalAlarmCopy.isInWidget();
		
		
		if(isEmpty){
			// The default name numbers the item one past the current alarm count, so with 3 stored
			// alarms it gets number 4.
			int nr = hive.getAlarmsCount(context);
			
			final String name;
			if(editAlarm.isTimer()){
				name = context.getString(R.string.edit_timer_default_name, (nr + 1));
			}else name = context.getString(R.string.edit_alarm_default_name, (nr + 1));
			
			editAlarm.setName(Utils.capitalizeFirstLetter(name.toLowerCase()));
		}
		
		if(editAlarm.isSnoozing())
			editAlarm.setIsSnoozing(false);
		
		editAlarm.calculateAlarmTime(true);
		AppSettings.savePreference(
			context, "com.drabevik.axe.sett.lastsound",
				editAlarm.getMelodyUriString());
		int alarmId = originalAlarmCopy == null ? -1 :
			originalAlarmCopy.getId();
		
		editAlarm.setId(alarmId);
		hive.persistAlarm(context, editAlarm);
		
		if(inWidget)
			Utils.notifyAlarmWidgets(context, new int[]{originalAlarmCopy.getId()});
		
		getActivity().saveAndStartAlarms(new Runnable(){
			@Override public void run() {
				ToastController.setToast(
					context, editAlarm);
			}});
		
		Utils.notifyThirdPartyWidgets(context, null);
		
		animateToParentView();
	}
	
	/**
	 * Zero or negative input, such as "0" typed on the TV field, falls back to 9 minutes; the
	 * dialog is closed either way.
	 */
	void setSnoozeTime(int minutes){
		if(minutes > 0){
			editAlarm.setSnoozeTime(minutes);
			tvSnooze.setText(
				getContext().getString(R.string.minutes_short, minutes));
		}else{
			editAlarm.setSnoozeTime(9);
			tvSnooze.setText(getContext().getString(R.string.minutes_short, 9));
		}
		closeSnoozeDialog();
	}
	
	
	/**
	 * One color list entry. idx is its bit position in the screen color flags, value is the color
	 * drawn as a swatch, and text is what ArrayAdapter shows through toString.
	 */
	private static class AdapterDataInt {
		public final int idx, value;
		private final String text;
		public AdapterDataInt(int idx, int value, String text) {
			this.idx = idx;
			this.value = value;
			this.text = text;
		}
		@Override
		public String toString() {
			return text;
		}
	}
	
	private static class ColorAdapter<T> extends ArrayAdapter<T> {
		
		public ColorAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		/**
		 * Paints the item's color as a swatch behind each row. A recycled view that already has
		 * the drawable just gets the new color; a new view gets the drawable and a start padding
		 * from getHPadding so its text clears the swatch.
		 */
		private View convertView(int position, View convertView, boolean textAware){
			View v = convertView;
			if(v != null){
				if(v.getBackground() instanceof CustomColorDrawable){
					CustomColorDrawable cd = (CustomColorDrawable)v.getBackground();
					cd.changeColor(getViewColor(position));
					v.invalidate();
				}else{
					CustomColorDrawable cd = new CustomColorDrawable(getViewColor(position), ScreenInfo.s(20));
					cd.useLeftOffset(textAware);
					Res.setBG(v, cd);
					Dir.setPadding(
						v, cd.getHPadding(), v.getPaddingTop(),
						ScreenInfo.s(6), v.getPaddingBottom());
				}
			}
			return v;
		}

		private int getViewColor(int position){
			T item = getItem(position);
			if(item instanceof AdapterDataInt)
				return ((AdapterDataInt)item).value;
			return 0;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return convertView(position, super.getDropDownView(position, convertView, parent), true);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return convertView(position, super.getView(position, convertView, parent), true);
		}
	}
	
	/**
	 * Draws a square of the given size, vertically centered on the start edge (the right edge when
	 * Dir.isRTL is true), optionally shifted by LEFT_OFFSET. A size of 0 fills the bounds instead.
	 * Alpha and color filters are ignored.
	 */
	private static class CustomColorDrawable extends Drawable {
		
		private static final int LEFT_OFFSET = 8;
		
		private Paint paint;
		private int size;
		private final boolean isRTL;
		private boolean usePadding;
		
		public CustomColorDrawable(int color){
			super();
			paint = new Paint();
			paint.setColor(color);
			
			isRTL = Dir.isRTL();
		}
		
		public CustomColorDrawable(int color, int size) {
			this(color);
			this.size = size;
		}
		
		public void changeColor(int color) {
			paint.setColor(color);
		}
		
		@Override
		public void draw(Canvas canvas) {
			final Rect rect = getBounds();
			
			if(size > 0){
				final int
					halfSize = size / 2,
					ldx = usePadding ? ScreenInfo.s(LEFT_OFFSET) : 0,
					offx,
					centerY = rect.centerY() - halfSize;
				
				if(isRTL){
					offx = rect.right - ldx;
					canvas.drawRect(
						offx - this.size, centerY, offx,
						centerY + this.size, paint);
				}else{
					offx = ldx;
					canvas.drawRect(offx, centerY, offx + size, centerY + size, paint);
				}
			}else canvas.drawRect(rect, paint);
		}
		
		/**
		 * The padding is the swatch size plus ScreenInfo.s of LEFT_OFFSET + 6 when the offset is
		 * used, or of 6 otherwise, so the text starts past the square.
		 */
		public int getHPadding() {
			final int size = ScreenInfo.s(
				usePadding ? LEFT_OFFSET + 6 :
					6);
			
			return this.size + size;
		}
		
		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}
		
		@Override
		public void setAlpha(int alpha) {}
		
		@Override
		public void setColorFilter(ColorFilter cf) {}
		
		public void useLeftOffset(boolean use){
			usePadding = use;
		}
	}
	
	/**
	 * Looks up a sound's display title off the UI thread. The view is held through a
	 * WeakReference, so a pending lookup does not keep a closed screen from being collected. The
	 * result, an array described at setSoundString, is sent as message 300.
	 */
	private static class GetSoundName extends Thread {
		
		private final WeakReference<EditAlarmView> ref;
		
		private String uri, filename;
		
		public GetSoundName(String uri, String filename, EditAlarmView owner) {
			super();
			this.uri = uri;
			this.filename = filename;
			ref = new WeakReference<EditAlarmView>(owner);
		}
		
		@Override
		public void run() {
			EditAlarmView eav = ref.get();
			if(eav != null){
				
				String[] sound_name;
				final String soundUri = uri;
				
				if(soundUri != null){
					sound_name = null;
					Cursor c = null;
					
					try{
						final Context context = eav.getContext();
						
						c = context.getContentResolver().query(
								Uri.parse(soundUri), new String[] {
									MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DISPLAY_NAME,
								}, null, null, null);
						
						// The first attempt queries the URI itself for its title and display name;
						// any failure leaves sound_name null for the fallback below.
						if(c != null && c.moveToFirst())
							sound_name = new String[]{
								"1",
								c.getString(0), c.getString(1)};
						
					}catch(Exception e){}
					finally{
						if(c != null)
							c.close();
					}
					
					// The fallback runs only when the filename is known. It searches external
					// audio marked as alarm, ringtone or music for that display name, and only
					// while storage is mounted.
					if(sound_name == null && this.filename != null){
						c = null;
						
						try{
							String state = Environment.getExternalStorageState();
							Context context = eav.getContext();
							if(state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
								
								c = context.getContentResolver().query(
									MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
										MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE,
										MediaStore.MediaColumns.DISPLAY_NAME,
									}, MediaStore.MediaColumns.DISPLAY_NAME + " = ? and (" + MediaStore.Audio.Media.IS_ALARM + " = 1 or " +
											MediaStore.Audio.Media.IS_RINGTONE + " = 1 or " + MediaStore.Audio.Media.IS_MUSIC + " = 1)", 
											new String[]{filename}, null);
								
								if(c != null && c.moveToFirst())
									sound_name = new String[]{
										"1",
										c.getString(1), c.getString(2)};
							}
							
						}catch(Exception e){}
						finally{
							if(c != null)
								c.close();
						}
					}
					
					// Results: "-1" when the URI gave nothing, "0" when there was no URI at all;
					// setSoundString shows these as not found and silent.
					if(sound_name == null)
						sound_name = new String[]{"-1", null};
					
					
				}else sound_name = new String[]{"0", null};
				
				eav.sendMessageToHandler(300, sound_name, 0);
			}
		}
	}

	/**
	 * Content of the snooze dialog. When Utils.isAndroidTV is true it is a two-digit numeric
	 * field; otherwise it is a picker from 1 to 30. Either one is followed by the minutes unit
	 * taken from minutes_short with its "%d" placeholder removed.
	 */
	private static class SnoozeTimeDlg extends LinearLayout {

		private EditText edit;
		private CustomNumberPicker picker;
		
		@SuppressWarnings("deprecation")
		public SnoozeTimeDlg(Context context, Res res, int snoozeTime) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setLayoutParams(new ViewGroup.LayoutParams(-2, -1));
			setGravity(Gravity.CENTER_HORIZONTAL);
			
			
			final boolean useNumberPicker = !Utils.isAndroidTV(context);
			
			if(!useNumberPicker){
				String sTime = String.valueOf(snoozeTime);
				
				edit = new EditText(context);
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
				edit.setLayoutParams(lp);
				edit.requestFocus();
				edit.setText(sTime);
				edit.setSelectAllOnFocus(true);
				FontUtils.setTypeface(context, edit, Typeface.BOLD);
				res.ts(edit, 16);
				edit.setInputType(InputType.TYPE_CLASS_NUMBER);
				edit.setSingleLine();
				edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
				edit.setSelection(sTime.length());
				
				addView(edit);
				
			}else{
				
				picker = CustomSwitchFactory.createCustomNumberPicker(context, res);
				picker.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
				picker.setMinValue(1);
				picker.setMaxValue(30);
				picker.setValue(snoozeTime);
				
				addView(picker);
			}
			
			TextView tv = new TextView(context);
			
			String temp = context.getString(R.string.minutes_short).replace("%d", "").trim();
			tv.setText(temp);
			
			tv.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
			tv.setGravity(Gravity.CENTER_VERTICAL);
			FontUtils.setTypeface(context, tv, Typeface.BOLD);
			res.ts(tv, 16);
			
			addView(tv);
		}
		
		/**
		 * Text that is empty or cannot be parsed gives 9. The field accepts digits only, up to two
		 * of them, so typed values run from 0 to 99 before setSnoozeTime replaces non-positive
		 * ones.
		 */
		public int getSnoozeTime() {
			
			if(edit != null){
				try{
					return Integer.parseInt(edit.getText().toString());
				}catch(Exception e){
					return 9;
				}
			}
			
			return picker.getValue();
		}
		
		/**
		 * Called by closeSnoozeDialog after the dialog is dismissed; it only drops the picker
		 * reference.
		 */
		public void release() {
			picker = null;
		}
	}
}

/*
 * Builds the ringing-alarm screen: a digital clock along the top, a stop component along the
 * bottom (or along the right on a tablet in landscape), and, for each alarm, a label with a snooze
 * button. Layout sizes are worked out once per pixel size by initAlarmUIParams and stored in
 * version prefs under keys that end in "width_height". onSizeChanged reloads them, so later
 * layouts at the same size skip the calculation. If the stored sizes are incomplete, it posts the
 * calculation instead, and that calculation builds the views once alarms are set; initLayout
 * builds at once when the sizes are already known. Snooze clicks pass the alarm id held in the
 * button tag to the activity, and the clock's digit size is measured on a background thread.
 */
package com.drabevik.axe.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Prefs;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.R;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.utils.AlarmPrefs;
import com.drabevik.axe.utils.FontUtils;
import com.drabevik.axe.utils.Utils;
import com.drabevik.axe.views.AlarmListAdapter;
import com.drabevik.axe.views.clocks.DarkDigitalClock;
import com.drabevik.axe.views.clocks.DigitalClockController;
import com.drabevik.axe.views.clocks.IClockHolder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

public class ActiveAlarmView extends RelativeLayout implements IClockHolder,
		View.OnClickListener {
	
	/**
	 * Key prefixes for the stored layout sizes; each is joined with "width_height" so every screen
	 * size keeps its own set of values.
	 */
	private static final String
			ACTIVE_CLOCK_CLOCK_WIDTH = "vpa_cw_",
			ACTIVE_CLOCK_CLOCK_HEIGHT = "vpa_ch_",
			ACTIVE_CLOCK_ALARM_VMARGIN = "vpa_vm_",
			ACTIVE_CLOCK_MARGIN = "vpa_m_",
			ACTIVE_CLOCK_SNOOZE = "vpa_s_",
			ACTIVE_STOP_COMPONENT_SIZE = "vpa_scs_";
	
	/**
	 * Fixed view ids that let RelativeLayout rules place views relative to each other; ALARM_BTN_*
	 * values are passed through res.s for scaling before use.
	 */
	private static final int
			ID_STOP_BUTTON = 214159903,
			ID_ALARM_TEXT = 214159905, 
			ID_SNOOZE_MAIN_BUTTON = 214159904,
			ALARM_BTN_RADIUS = 20,
			ALARM_BTN_HPAD = 18;
	
	public static final int
			ALARM_BTN_VPAD = 7,
			ALARM_TEXT_SIZE = 24;
	
	
	/**
	 * Stays null until initLayout; buildUI treats null as zero alarms and adds only the clock and
	 * stop component.
	 */
	private List<Alarm> alarms = null;
	/**
	 * Exists only in the horizontal layout, where it fills the space left of the stop component
	 * and holds the clock and alarm views; otherwise null, and those views go straight into this
	 * layout.
	 */
	private RelativeLayout helperLayout;
	/**
	 * Layout sizes in pixels for the current view size, loaded from prefs or computed by
	 * initAlarmUIParams; -1 means not yet known. prefSSnzTime is 1 for snooze text with minutes
	 * and 0 for plain snooze text.
	 */
	private int
			prefSSnzTime = -1,
			prefSMargin = -1,
			prefMAlarmMargin = -1,
			prefClockWidth = -1,
			prefClockHeight = -1,
			prefStopSize = -1;
	
	private boolean isLandscape = false;

	/**
	 * Set to null by onDestroy, so every later callback checks it before use.
	 */
	private ActiveAlarmClock clock;
	
	public ActiveAlarmView(Context context) {
		super(context);
		// The clock is created and started before any size is known; real dimensions reach it
		// later through onChangeSize.
		clock = new ActiveAlarmClock(getContext(), this);
		clock.initComponents(-1, -1, false);
		clock.startClock();

		isLandscape = context.getResources().getConfiguration()
				.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	
	/* **************************** */
	/* *** HELPERS **************** */
	/* **************************** */
	
	private void buildMultiAlarmUI(Context context, Res res,
			int mainMargin, int topMargin, List<Alarm> alarms, boolean is24Hour, RelativeLayout rContainer) {
		
		// Fills the parent below the view with id 31415001; in the non-horizontal layout a second
		// rule keeps it above the stop component, so the list scrolls between the two.
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(-1, -1);
		rl.addRule(BELOW, 31415001);
		rl.topMargin = mainMargin/2;
		
		ScrollView sv = new ScrollView(context);
		sv.setLayoutParams(rl);
		if (rContainer != null) {
			rContainer.addView(sv);
		} else {
			rl.addRule(ABOVE, ID_STOP_BUTTON);
			addView(sv);
		}
		
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
		ll.setOrientation(LinearLayout.VERTICAL);
		sv.addView(ll);
		
		int marginBetween = prefMAlarmMargin;
		int type = prefSSnzTime;
		
		int index = 0;
		int cnt = alarms.size();
		
		// keep the scrollbar visible when the list may need scrolling
		if (cnt > 2 && EnvInfo.getOSVersion() >= 5) {
			// Reflection errors are swallowed, so the scrollbar just keeps its default fading
			// where the method can't be called.
			try {
				Method method = sv.getClass().getMethod("setScrollbarFadingEnabled", boolean.class);
				if (method != null) method.invoke(sv, false);
			} catch (Throwable t) { }
		}
		
		// One row per alarm in list order; the last flag drops the bottom margin after the final
		// row, and the first flag moves TV focus to the first snooze button.
		while (index < cnt) {
			boolean last = index == cnt-1;
			
			Alarm alarm = alarms.get(index);
			createMultiAlarmRow(context, res, marginBetween, type, ll, alarm, last, is24Hour, index == 0);
			index++;
		}
	}
		
	/**
	 * Single-alarm variant with no scrolling: a label of up to two lines, centred below the view
	 * with id 31415001, and one snooze button right below it.
	 */
	private void buildSingleAlarmUI(Context context, Res res, int mainMargin,
			int topMargin, Alarm alarm, boolean is24Hour, RelativeLayout rContainer) {
			
		TextView tv1 = new TextView(context);
		tv1.setId(ID_ALARM_TEXT);
		tv1.setTextColor(-1);
		tv1.setMaxLines(2);
		tv1.setEllipsize(TextUtils.TruncateAt.END);
		tv1.setGravity(Gravity.CENTER);
		res.ts(tv1, ALARM_TEXT_SIZE);
		FontUtils.setTypeface(context, tv1, Typeface.BOLD);
		
		tv1.setText(getTimeString(alarm, is24Hour));
		
		int snoozeBtnVPadding = res.s(ALARM_BTN_VPAD);
		int snoozeBtnHPadding = res.s(ALARM_BTN_HPAD);
		
		final TextView tvSnz = new TextView(context);
		tvSnz.setId(ID_SNOOZE_MAIN_BUTTON);
		// The tag holds the alarm id; onClick reads it back to know which alarm to snooze.
		tvSnz.setTag(Integer.valueOf(alarm.getId()));
		tvSnz.setEllipsize(TextUtils.TruncateAt.END);
		tvSnz.setSingleLine();
		FontUtils.setTypeface(context, tvSnz, Typeface.BOLD);
		tvSnz.setTextColor(-16777216);
		
		tvSnz.setOnClickListener(this);
		tvSnz.setFocusable(true);
		
		res.ts(tvSnz, ALARM_BTN_RADIUS);
		
		// prefSSnzTime is 1 only when initAlarmUIParams found room for the text with minutes;
		// otherwise the plain "snooze" string is used.
		if (prefSSnzTime == 1) {
			tvSnz.setText(Utils.capitalizeFirstLetter(context.getString(
					R.string.active_snooze_alarm_min,
					alarm.getSnoozeTimeInMinutes()).toLowerCase()));
		} else {
			tvSnz.setText(Utils.capitalizeFirstLetter(context
					.getString(R.string.edit_snooze).toLowerCase()));
		}
		
		Res.setBG(tvSnz, createSnoozeBGR(res, snoozeBtnHPadding, snoozeBtnVPadding));
		tvSnz.setGravity(Gravity.CENTER);
		
		// Posted so focus is requested after the view is attached, which lets a TV remote act on
		// snooze at once.
		if (Utils.isAndroidTV(context)) {
			post(new Runnable() {
				public void run() {	tvSnz.requestFocus(); }
			});
		}
		
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(-2, -2);
		rp.addRule(BELOW, 31415001);
		rp.addRule(CENTER_HORIZONTAL);
		
		rp.rightMargin = mainMargin;
		rp.leftMargin = mainMargin;
		rp.topMargin = mainMargin/2;
		tv1.setLayoutParams(rp);
		if (rContainer != null) {
			rContainer.addView(tv1);
		} else {
			addView(tv1);
		}
		
		rp = new RelativeLayout.LayoutParams(-2, -2);
		// Anchored below the label by its id, so the label must keep ID_ALARM_TEXT.
		rp.addRule(BELOW, ID_ALARM_TEXT);
		rp.addRule(CENTER_HORIZONTAL);
		
		rp.topMargin = res.s(3);
		tvSnz.setLayoutParams(rp);
		
		if (rContainer != null) {
			rContainer.addView(tvSnz);
		} else {
			addView(tvSnz);
		}		
	}
	
	/**
	 * Rebuilds every child from scratch; it depends on prefStopSize and the other pref fields, so
	 * callers only reach it after hasInitAlarmUI holds.
	 */
	private void buildUI(boolean landscape) {
		removeAllViews();
		if (helperLayout != null) {
			helperLayout.removeAllViews();
			helperLayout = null;
		}
		
		Context context = getContext();
		Res res = getRes();
		int mainMargin = res.s(18);
		
		// The side-by-side layout is used only when isTablet reports true and the screen is
		// landscape; in every other case the stop component spans the full width at the bottom.
		boolean isHorizontal = ScreenInfo.isTablet() && landscape;
		
		// The stop component takes prefStopSize along the axis it is stacked on and fills the
		// other axis.
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				isHorizontal ? prefStopSize : -1,
				isHorizontal ? -1 : prefStopSize);
		
		if (isHorizontal) {
			rl.addRule(ALIGN_PARENT_RIGHT);
		} else {
			rl.addRule(ALIGN_PARENT_BOTTOM);
		}
		
		StopAlarmComponent comp = new StopAlarmComponent(context, res, isHorizontal);
		comp.setId(ID_STOP_BUTTON);
		comp.setLayoutParams(rl);
		comp.setFocusable(true);
		addView(comp);
		
		helperLayout = isHorizontal ? new RelativeLayout(context) : null;
		if (helperLayout != null) {
			rl = new RelativeLayout.LayoutParams(-1, -1);
			rl.addRule(LEFT_OF, ID_STOP_BUTTON);
			helperLayout.setLayoutParams(rl);
			addView(helperLayout);
		}
		
		// A negative stored margin means initAlarmUIParams found no large spare space, so the
		// standard 18-unit margin is used above the clock.
		int prefMargin = prefSMargin;
		if (prefMargin < 0) prefMargin = mainMargin;
		
		clock.setTopMargin(prefMargin);
		// The clock is added before the alarm views so their BELOW rules can find it; in the
		// vertical layout helperLayout is null here.
		clock.addViewToParent(helperLayout);
		
		boolean is24Hour = AppSettings.is24TimeFormat(context);
		// One alarm gets the larger single layout, two or more the scrolling list, and zero gets
		// no alarm views.
		int cnt = alarms != null ? alarms.size() : 0;
		if (cnt == 1) {
			buildSingleAlarmUI(context, res, mainMargin, prefMargin,
					alarms.get(0), is24Hour, helperLayout);
		} else if (cnt > 0) {
			buildMultiAlarmUI(context, res, mainMargin, prefMargin,
					alarms, is24Hour, helperLayout);
		}
	}
	
	private void createMultiAlarmRow(
			Context context, Res res,
			int marginBetweenRows,
			int type, LinearLayout root, Alarm alarm, boolean isLast, boolean is24Hour, boolean first) {
		
		TextView tv1 = new TextView(context);
		tv1.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		tv1.setTextColor(-2631721); //0xD7D7D7
		tv1.setEllipsize(TextUtils.TruncateAt.END);
		tv1.setSingleLine();
		tv1.setGravity(Gravity.CENTER);
		tv1.setPadding(0, 0, 0, res.s(3));
		
		res.ts(tv1, ALARM_TEXT_SIZE);
		FontUtils.setTypeface(context, tv1, Typeface.BOLD);
		
		tv1.setText(getTimeString(alarm, is24Hour));		
		
		root.addView(tv1);
		
		LinearLayout.LayoutParams ll1 = new LinearLayout.LayoutParams(-2, -2);
		ll1.gravity = Gravity.CENTER_HORIZONTAL;
		
		// Only rows before the last get the spacing, so no gap is left under the final snooze
		// button.
		if (!isLast) ll1.bottomMargin = marginBetweenRows;
		
		final TextView tvSnz = createMultiSnoozeBtn(context, res, ll1,
				alarm.getSnoozeTimeInMinutes(), type, alarm.getId());
		
		if (first && Utils.isAndroidTV(context)) {
			post(new Runnable() {
				public void run() {	tvSnz.requestFocus(); }
			});
		}

		root.addView(tvSnz);
	}
	
	/**
	 * Builds one list snooze button; type follows prefSSnzTime (1 = text with snz minutes, else
	 * plain snooze text), and aid goes in the tag for onClick.
	 */
	private TextView createMultiSnoozeBtn(Context context, Res res,
			LinearLayout.LayoutParams llParams, int snz, int type, int aid) {

		int snoozeBtnVPadding = res.s(ALARM_BTN_VPAD);
		int snoozeBtnHPadding = res.s(ALARM_BTN_HPAD);
		
		TextView tvSnz = new TextView(context);
		tvSnz.setTag(Integer.valueOf(aid));
		tvSnz.setLayoutParams(llParams);
		
		res.ts(tvSnz, ALARM_BTN_RADIUS);
		tvSnz.setEllipsize(TextUtils.TruncateAt.END);
		tvSnz.setSingleLine();
		FontUtils.setTypeface(context, tvSnz, Typeface.BOLD);

		if (type == 1) {
			tvSnz.setText(Utils.capitalizeFirstLetter(context.getString(
					R.string.active_snooze_alarm_min, snz).toLowerCase()));
		} else {
			tvSnz.setText(Utils.capitalizeFirstLetter(
					context.getString(R.string.edit_snooze).toLowerCase()));
		}
				
		tvSnz.setTextColor(-16777216);
		
		Res.setBG(tvSnz, createSnoozeBGR(res, snoozeBtnHPadding, snoozeBtnVPadding));
		
		tvSnz.setOnClickListener(this);
		tvSnz.setFocusable(true);
		return tvSnz;
	}
	
	/**
	 * Three round-rect backgrounds in one StateListDrawable: pressed, focused, then the default.
	 * Each carries the button padding, so the text keeps its inset whatever the state.
	 */
	private static Drawable createSnoozeBGR(Res res,
			int snoozeBtnHPadding, int snoozeBtnVPadding) {
		
		StateListDrawable ddb = new StateListDrawable();
		
		float scaledRadius = res.s(ALARM_BTN_RADIUS);
		float[] radiusArray = new float[] {
				scaledRadius, scaledRadius, scaledRadius,
				scaledRadius, scaledRadius, scaledRadius,
				scaledRadius, scaledRadius };
		
		ShapeDrawable bg1 = new ShapeDrawable(new RoundRectShape(radiusArray, null, null));
		ShapeDrawable bg2 = new ShapeDrawable(new RoundRectShape(radiusArray, null, null));
		ShapeDrawable bg3 = new ShapeDrawable(new RoundRectShape(radiusArray, null, null));
		
		bg1.setPadding(snoozeBtnHPadding, snoozeBtnVPadding,
				snoozeBtnHPadding, snoozeBtnVPadding);
		bg2.setPadding(snoozeBtnHPadding, snoozeBtnVPadding,
				snoozeBtnHPadding, snoozeBtnVPadding);
		bg3.setPadding(snoozeBtnHPadding, snoozeBtnVPadding,
				snoozeBtnHPadding, snoozeBtnVPadding);
		
		bg1.getPaint().setColor(0xA9FFFFFF);
		bg2.getPaint().setColor(0x8FFFFFFF);
		bg3.getPaint().setColor(0xFFFFFFFF);
		
		// A StateListDrawable uses the first entry that matches, so pressed is added before
		// focused and the wildcard last as the fallback; moving the wildcard up would hide the
		// other states.
		ddb.addState(new int[] {android.R.attr.state_pressed}, bg1);
		ddb.addState(new int[] {android.R.attr.state_focused}, bg2);
		ddb.addState(StateSet.WILD_CARD, bg3);
		
		
		return ddb;
	}
	
	
	/**
	 * Timers show only their name; other alarms show the formatted time followed by a space and
	 * the name.
	 */
	private static SpannableString getTimeString(Alarm alarm, boolean is24Hour) {
		String name = alarm.getName();
		if (!alarm.isTimer()) {
			return AlarmListAdapter.getAlarmTimeSS(alarm, is24Hour, " " + name);
		} else {
			return new SpannableString(name);
		}
	}
	
	/**
	 * True only when every size that buildUI needs has been loaded or computed; prefSMargin is
	 * left out because -1 is a valid value for it.
	 */
	private boolean hasInitAlarmUI() {
		return prefSSnzTime > -1 && prefMAlarmMargin > 0 && clock != null &&
				prefClockHeight > 0 && prefClockWidth > 0 && prefStopSize > 0;
	}
	
	/**
	 * Keys missing for this size return -1, which makes hasInitAlarmUI false and starts a new
	 * calculation; an exception leaves the fields as they were.
	 */
	private void loadLayoutParamsFromPrefs(int width, int height) {
		try {
			SharedPreferences pr = AlarmPrefs.getVer(getContext());
			
			String val = width + "_" + height;
			prefSMargin = pr.getInt(ACTIVE_CLOCK_MARGIN + val, -1);
			prefSSnzTime = pr.getInt(ACTIVE_CLOCK_SNOOZE + val, -1);
			prefMAlarmMargin = pr.getInt(ACTIVE_CLOCK_ALARM_VMARGIN + val, -1);
			prefClockWidth = pr.getInt(ACTIVE_CLOCK_CLOCK_WIDTH + val, -1);
			prefClockHeight = pr.getInt(ACTIVE_CLOCK_CLOCK_HEIGHT + val, -1);
			prefStopSize = pr.getInt(ACTIVE_STOP_COMPONENT_SIZE + val, -1);
		} catch (Exception e) { }
	}
	
	/**
	 * Each value is written and committed on its own; failures are ignored, so the in-memory
	 * fields stay right even if saving fails.
	 */
	private void saveVersionPref(String key, int value) {
		try {
			SharedPreferences.Editor ed = AlarmPrefs.getVer(getContext()).edit();
			ed.putInt(key, value);
			
			Prefs.commit(ed, true);
		} catch (Exception e) { }
	}
	
	

	/**
	 * Works out every layout size for a w by h view, saves each under keys ending in w_h, resizes
	 * the clock and rebuilds the views if alarms are set. Example on a 1080x1920 portrait phone,
	 * with margin 54, text height 64 and textMinHeight 106: sSize = 787, first availableSpace =
	 * 1920 - (162+106+64+787) = 801, clockHeight = min(384, 801) = 384, spareSpace = 417, which is
	 * not over 864, so no custom margin.
	 */
	void initAlarmUIParams(int w, int h, boolean isLand) {
		
		Context context = getContext();
		Res res = getRes();
		int margin = res.s(18);
		
		// The stop component gets 41% of the width when it sits on the right (tablet in landscape)
		// and 41% of the height in every other case.
		int sSize = (int) (w * .41f);
		if (!ScreenInfo.isTablet() || !isLand) sSize = (int) (h * .41f);
		
		boolean isHorizontal = ScreenInfo.isTablet() && isLand;
		
		int availableSpace;

		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		
		//ALARM_TEXT_SIZE = 24
		mPaint.setTextSize(res.s(24));
		mPaint.setTypeface(FontUtils.getRobotoRegular(context));
		
		// Text line height for ALARM_TEXT_SIZE; padded by twice the button's vertical padding it
		// gives the smallest snooze button height.
		int textHeightSize = (int)Math.ceil(mPaint.descent() - mPaint.ascent());
		
		//ALARM_BTN_VPAD = 7
		int textMinHeight = textHeightSize + 2 * res.s(7);
				
		//********************
		//****calculate clock size
		
		int minWidthForAllAlarms = margin * 3;
		
		// Height left after three margins, one button, one label and, in the vertical layout, the
		// stop component.
		availableSpace = h - (minWidthForAllAlarms + textMinHeight + textHeightSize
				+ (isHorizontal ? 0 : sSize));

		// The clock is capped at 20% of the height and shrinks further when less space is left.
		int clockHeight = (int) Math.min(h * .2f, availableSpace);
		
		int boundsForSnoozeText =
				(int)(mPaint.measureText(context.getString(R.string.active_snooze_alarm_min, 99)));
		
		// Measures the minutes snooze text for 99 minutes; if it is wider than the column (half
		// the width when horizontal) minus a margin, type 0 (plain snooze text) is chosen, else
		// type 1.
		boolean nowEnoughWidth =
				boundsForSnoozeText > ((isHorizontal ? w / 2 : w) - margin);

		int snzTimeByMinute = nowEnoughWidth ? 0 : 1;
		
		String val = w + "_" + h;
		prefSSnzTime = snzTimeByMinute;
		
		saveVersionPref(ACTIVE_CLOCK_SNOOZE + val, prefSSnzTime);

		// Reset first so a stale value from an earlier size is not reused when the spare space is
		// small.
		prefSMargin = -1;
		
		int spareSpace = availableSpace - clockHeight;
		// Only when more than 45% of the height is spare does the clock get a larger top margin of
		// one fifth of that space.
		if (spareSpace > h * .45f) {
			prefSMargin = spareSpace/5;
			
			saveVersionPref(ACTIVE_CLOCK_MARGIN + val, prefSMargin);
		}
				
		// Recomputed with the chosen top margin and actual clock height. In the 1080x1920 example:
		// 1920 - (162+384+787) = 587.
		availableSpace = h - ((prefSMargin > 0 ? prefSMargin + 2 * margin :
				minWidthForAllAlarms) + clockHeight + (isHorizontal ? 0 : sSize));

		
		// Two rows of label plus button are the minimum to fit. In the example this is 2*(64+106)
		// = 340 and the target is 446; since 587 is at least 446, the row gap stays 106. A space
		// of 400 would give a gap of 60, and anything up to 340 gives 106/3 = 35.
		int minHeightForAllAlarms = 2 * (textHeightSize + textMinHeight);
		int minAttachedHeight = minHeightForAllAlarms + textMinHeight;
		int alarmMargin = textMinHeight;
		
		if (minAttachedHeight > availableSpace) {
			if (availableSpace > minHeightForAllAlarms) {
				alarmMargin = availableSpace - minHeightForAllAlarms;
			} else {
				alarmMargin = textMinHeight / 3;
			}
		}

		prefMAlarmMargin = alarmMargin;
		saveVersionPref(ACTIVE_CLOCK_ALARM_VMARGIN + val, prefMAlarmMargin);
		
		// Same split as isHorizontal: half the width on a tablet in landscape, the full width
		// otherwise, less a margin on each side.
		prefClockWidth = (ScreenInfo.isTablet() && isLand ? w / 2 : w) - 2 * margin;
		saveVersionPref(ACTIVE_CLOCK_CLOCK_WIDTH + val, prefClockWidth);
		
		prefClockHeight = clockHeight;
		saveVersionPref(ACTIVE_CLOCK_CLOCK_HEIGHT + val, prefClockHeight);
		
		prefStopSize = sSize;
		saveVersionPref(ACTIVE_STOP_COMPONENT_SIZE + val, prefStopSize);
		
		// Passes the new clock bounds to the clock, which then sizes its digits for them.
		clock.onChangeSize(prefClockWidth, prefClockHeight, 0, 0);

		// Without alarms nothing is built yet; initLayout builds later, once the sizes saved above
		// are in place.
		if (alarms != null) {
			buildUI(isLand);
		}
	}
		
	@Override
	public boolean calculateNextAlarm() { return false; }

	
	/*// *********************************************
	// ************** getters **********************
	// ********************************************* */
		
	public ActiveAlarmActivity getActivity() {
		return (ActiveAlarmActivity) getContext();
	}
	
	@Override
	public View getAdsView() {
		return null;
	}

	@Override
	public View getNextAlarmView() {
		return null;
	}

	@Override
	public Res getRes() {
		return getActivity().getRes();
	}
	

	/*// *********************************************
	// ************** methods **********************
	// ********************************************* */
	
	public void initLayout(List<Alarm> alarms) {
		this.alarms = alarms;
		// If the sizes are not known yet, the view is built later by the runnable that
		// onSizeChanged posts.
		if (hasInitAlarmUI()) {
			buildUI(isLandscape);
		}
	}
	
	@Override
	public void onAfterClockAnimation(boolean morphing) { }

    /**
     * Only records the orientation; the next onSizeChanged uses it for layout.
     */
    public void onChangeOrientation(Configuration newConfig) {
		isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
    
	@Override
	public void onClick(View v) {
		v.getId();
		ActiveAlarmActivity activity = getActivity();
		
		// Only views with a tag (the snooze buttons) act; the tag must be an Integer alarm id, and
		// any failure while snoozing is printed and ignored.
		if (v.getTag() != null) {
			try {
				activity.snoozeAlarm(((Integer) v.getTag()).intValue());
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	@Override
	public void onClockReadyToDraw() { }

	public void onDestroy() {
		if (clock != null) {
			clock.onDestroy();
			clock = null;
		}
	}

	public void onHNMessage(Message msg, int type) {
		// Only messages with what equal to 100, 101 or 102 go to the clock; all others are
		// dropped.
		if (clock != null && (msg.what == 100 || msg.what == 101 || msg.what == 102))
			clock.onHNMessage(msg);
	}
	
	public void onPause() {
		// Must pair with an earlier onResume: unregistering a receiver that was never registered
		// throws IllegalArgumentException.
		getContext().unregisterReceiver(intentReceiver);
		if (clock != null) clock.onPause();
	}

	public void onResume() {
		// Minute ticks, clock changes and timezone changes all go to intentReceiver, which tells
		// the clock to redraw.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		getContext().registerReceiver(intentReceiver, intentFilter);
		if (clock != null) clock.onResume();
	}
	
	/*//
	//Clock view size changed listener 
	//*/
	
	private int viewWidth = -1;
	private int viewHeight = -1;
	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Recorded before any early return so posted runnables can tell whether the size has
		// changed since they were queued.
		viewWidth = w;
		viewHeight = h;
		
		if (clock == null) return;	
		// Looks up sizes saved for exactly this w and h; any other size misses and triggers a
		// fresh calculation.
		loadLayoutParamsFromPrefs(w, h);
		// Orientation is captured now so the posted work lays out for the state at the time of
		// this size change.
		final boolean isLand = isLandscape;
		
		if (!hasInitAlarmUI()) {
			// Posted so the calculation runs after the current layout pass; it is skipped if the
			// clock is gone or the view has been resized since.
			post(new Runnable() {
				@Override
				public void run() {
					if (clock != null && viewWidth == w && viewHeight == h) {
						initAlarmUIParams(w, h, isLand);
					}
				}
			});
		} else {
			// Stored sizes are complete, so the clock is resized at once and only the view rebuild
			// is deferred.
			clock.onChangeSize(prefClockWidth, prefClockHeight, 0, 0);
			post(new Runnable() {
				@Override
				public void run() {
					if (alarms != null && clock != null &&
							hasInitAlarmUI() && viewWidth == w && viewHeight == h) {
						buildUI(isLand);
					}
				}
			});
		}
	}
	
	
	/*//
	//Clock time change listener 
	//*/
	
	private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receives the time broadcasts registered in onResume; after onDestroy clears the
			// clock they are ignored.
			if (clock != null) clock.onTimeChanged(context, intent);
		}
	};
	
	
	/*// *********************************************
	// ************** IClockHolder methods *********
	// ********************************************* */

	@Override
	public void removeMessagesFromHandler(int type) {
		getActivity().removeMessagesFromHandler(type);
	}

	@Override
	public void sendMessageToHandler(int type, Object obj, long delay) {
		getActivity().sendMessagesToHandler(type, obj, delay);
	}

	@Override
	public boolean supportNextAlarmView() {
		return false;
	}

	@Override
	public void setNextAlarmLayoutParams(RelativeLayout.LayoutParams rp1) { }

	
	/*// *********************************************
	// ************** active Alarm clock **********
	// ********************************************* */
	
	private static class ActiveAlarmClock extends DarkDigitalClock {
		/**
		 * Prefix for the clock's saved digit sizes, kept apart from the other clocks' keys.
		 */
		private static final String ACTIVE_CLOCK_DIGIT_SIZE = "vp_act_ds_";
		
		public ActiveAlarmClock(Context context, IClockHolder clockHolder) {
			super(context, clockHolder);
		}

		@Override
		protected void calculateNewSize(int width, int height) {
			// Zero or negative bounds come from the -1 sizes passed before layout, so no measuring
			// is started for them.
			if (context == null || width <= 0 || height <= 0) return;
			
			Typeface tf = getClockTypeface(context);
			(new CalcDigitSize(this, width, height, tf)).start();
		}
		
		@Override
		protected int[] getAmPmInnerColors() {
			// -1 is the colour int 0xFFFFFFFF (opaque white); the clock parts here are all plain
			// white.
			return new int[] { -1, -1, -1 };
		}
		
		@Override
		protected RelativeLayout.LayoutParams getClockLayoutParams() {
			Res res = clockHolder.getRes();
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(-2, -2);
			rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			rp.topMargin = res.s(18);
			return rp;
		}
		
		@Override
		protected int[] getDot1InnerColors() {
			return new int[] { -1, -1 };
		}
		
		@Override
		protected int[] getDot2InnerColors() {
			return new int[] { -1, -1 };
		}
		
		@Override
		protected int[] getLargeDigitInnerColors() {
			return new int[] { -1, -1, -1 };
		}
				
		@Override
		protected int[] getSmallDigitInnerColors() {
			return new int[] { -1, -1, -1 };
		}
				
		@Override
		protected String getSavedSizesKey() {
			return ACTIVE_CLOCK_DIGIT_SIZE;
		}
		
		/**
		 * Replaces the clock's layout params so it stays top-centred with the given top margin;
		 * buildUI calls this before adding the clock to its parent.
		 */
		public void setTopMargin(int marginTop) {
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(-2, -2);
			rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			rp.topMargin = marginTop;
			setCustomLayoutParameters(rp);
		}
		
		/**
		 * Finds a digit text size that fits h in line height and w for the clock digits; it holds
		 * the clock only weakly, so a finished screen is not kept alive by a pending thread.
		 */
		private static class CalcDigitSize extends Thread {
			private final int w, h;
			private final Typeface typeface;
			private final WeakReference<ActiveAlarmClock> ref;

			public CalcDigitSize(ActiveAlarmClock clock, int width, int height, Typeface tf) {
				h = height;
				w = width;
				typeface = tf;
				ref = new WeakReference<ActiveAlarmClock>(clock);
			}
			
			/**
			 * Starts from the height-based size and, if the clock digits are too wide, lowers the
			 * size by 10% of the starting size each step until they fit. Example: 300 steps by 30
			 * through 270, 240 and so on.
			 */
			private int calcGoodWidthSize(float fontSize, int maxWidth) {
				int _size = (int) fontSize;
				float sStep = _size * 0.1f;
				Paint myPaint = new Paint();
				myPaint.setAntiAlias(true);
				myPaint.setDither(true);
				myPaint.setTypeface(typeface);
				myPaint.setTextSize(_size);

				if (Utils.calculateWidth(myPaint, DigitalClockController.CLOCK_DIGITS) <= maxWidth) return _size;
				while (true) {
					int nextSize = (int) (_size - sStep);
					myPaint.setTextSize(nextSize);
					
					if (Utils.calculateWidth(myPaint, DigitalClockController.CLOCK_DIGITS) <= maxWidth) {
						return nextSize;
					}
					_size = nextSize;
				}
			}

			/**
			 * Starts at 80% of the height and steps by 10% of that start. When the text is too
			 * short it grows and returns the last size still under the height; when too tall it
			 * shrinks and returns the first size that fits.
			 */
			private float calcGoodHeightSize(int availableHeightSize) {
				float digitSize = availableHeightSize * 0.8f;
				float sStep = digitSize * 0.1f;
				Paint myPaint = new Paint();
				myPaint.setAntiAlias(true);
				myPaint.setDither(true);
				myPaint.setTypeface(typeface);
				myPaint.setTextSize(digitSize);
				
				int measuredHeightSize = (int) (myPaint.descent() - myPaint.ascent());
				// An exact match on the first try needs no stepping.
				if (measuredHeightSize == availableHeightSize) return digitSize;
				boolean shouldScaleDown = measuredHeightSize > availableHeightSize;
				if (!shouldScaleDown) {
					while (true) {
						float nextSize = digitSize + sStep;
						myPaint.setTextSize(nextSize);
						
						measuredHeightSize = (int) (myPaint.descent() - myPaint.ascent());
						if (measuredHeightSize >= availableHeightSize) {
							// The larger size would reach the limit, so the previous size, still
							// below it, is returned.
							return digitSize;
						}
						digitSize = nextSize;
					}
				} else {
					while (true) {
						float nextSize = digitSize - sStep;
						myPaint.setTextSize(nextSize);
						
						measuredHeightSize = (int) (myPaint.descent() - myPaint.ascent());
						if (measuredHeightSize <= availableHeightSize) {
							return nextSize;
						}
						digitSize = nextSize;
					}
				}
			}
			
			@Override
			public void run() {
				
				// Height is fitted first and width only lowers that result, so the final size fits
				// both.
				float digitSize = calcGoodHeightSize(h);
				int measuredSize = calcGoodWidthSize(digitSize, w);
				
				// The clock may have been collected while the thread ran; in that case the result
				// is dropped.
				ActiveAlarmClock calkObj = ref.get();
				if (calkObj != null) {
					calkObj.onCalculateDigitSize(
							new DigitalClockController.DigitSizeWrapper(w, h, measuredSize, -1));
				}
			}
		}
	}
}

/*
 * Static helpers: drawable builders for ripples and pressed/focused backgrounds, environment
 * checks, widget refresh calls, clock text measuring, weekday names and repeat-mask tests that
 * read only the seven weekday bits of an alarm's repeatability.
 */
package com.drabevik.axe.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.text.format.DateFormat;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.drabevik.axe.Config;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.widgets.IThirdPartyWidget;
import com.drabevik.axe.widgets.WidgetFakeService;
import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Res;

import java.text.DateFormatSymbols;

public final class Utils {
	/**
	 * WEEK_ENDS is 32 | 64 = 96 and WEEK_DAYS is 127 & ~96 = 31, Monday to Friday.
	 */
	private static final int WEEK_ENDS = AlarmWeekDay.SATURDAY | AlarmWeekDay.SUNDAY,
			WEEK_DAYS = AlarmWeekDay.EVERY_DAY & ~WEEK_ENDS;
	
	public static boolean isMaterial() {
		return EnvInfo.getOSVersion() >= EnvInfo.OS_LOLLIPOP;
	}
	
	public static Drawable createRippleDrawable(int[] stateSet, Drawable content, Drawable mask, int rippleColor) {
		// One state set mapped to one color; the mask bounds the ripple, and a null content leaves
		// only the ripple.
		return new RippleDrawable(new ColorStateList(new int[][]{stateSet}, new int[]{rippleColor}), content, mask);
	}
	
	public static Drawable createRippleDrawableCircle(int[] stateSet, int rippleColor) {
		// No content and an oval mask: the ripple is clipped to a circle.
		return createRippleDrawable(stateSet, null, new ShapeDrawable(new OvalShape()), rippleColor);
	}
	
	public static Drawable getSelectorDrawable() {
		return getSelectorDrawable(0xFF252525, 0xFF252525);
	}
	
	public static Drawable getSelectorDrawable(int pressedColor, int focusedColor) {
		return getSelectorDrawableWithPadding(pressedColor, focusedColor, 0, 0, 0, 0);
	}
	
	public static Drawable getSelectorDrawableWithPadding(int left, int top, int right, int bottom) {
		return getSelectorDrawableWithPadding(0xFF252525, 0xFF252525, left, top, right, bottom);
	}
	
	/** Pressed and focused states only: the idle view shows no background. */
	public static Drawable getSelectorDrawableWithPadding(int pressedColor, int focusedColor,
			int left, int top, int right, int bottom) {
		// StateListDrawable uses the first matching entry, so a view both pressed and focused
		// shows pressedColor.
		final StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, rect(pressedColor, left, top, right, bottom));
		drawable.addState(new int[]{android.R.attr.state_focused}, rect(focusedColor, left, top, right, bottom));
		return drawable;
	}
	
	private static Drawable rect(int color, int left, int top, int right, int bottom) {
		final ShapeDrawable d = new ShapeDrawable(new RectShape());
		d.getPaint().setColor(color);
		// The drawable's padding becomes the view's padding when it is set as the background.
		d.setPadding(left, top, right, bottom);
		return d;
	}
	
	public static CompoundButton createDefaultSwitch(Context ctx, boolean checked) {
		final Switch s = new Switch(ctx);
		s.setChecked(checked);
		return s;
	}
	
	/** Same test as ScreenInfo.isTV. */
	public static boolean isAndroidTV(Context ctx) {
		return EnvInfo.getCurrentModeType(ctx) == Configuration.UI_MODE_TYPE_TELEVISION;
	}
	
	public static Res getRes(Context ctx) {
		return new Res(ctx, 0);
	}
	
	public static String capitalizeFirstLetter(String s) {
		// Null and empty strings come back unchanged; only the first char changes, so "monday"
		// gives "Monday".
		if(s == null || s.length() == 0) return s;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
	
	/** Redraws this app's widgets that show one of the given alarms. */
	public static void notifyAlarmWidgets(Context ctx, int[] alarmIds) {
		// Nothing is sent for a null or empty id list.
		if(alarmIds == null || alarmIds.length == 0) return;
		final Intent intent = new Intent(WidgetFakeService.ACTION_UPDATE_ALARMS);
		intent.putExtra(WidgetFakeService.BUNDLE_WIDGET_ALARMS_LIST, TheHive.get().getAlarmsCopy(ctx, alarmIds));
		WidgetFakeService.sendFakeCommand(ctx, intent);
	}
	
	/** Hands all alarms to the configured other app's widget provider, if there is one. */
	public static void notifyThirdPartyWidgets(Context ctx, int[] widgetIds) {
		if(Config.THIRD_PARTY_WIDGET_PROVIDER == null) return;
		if(Config.THIRD_PARTY_WIDGET_PROVIDER_FEATURE != null
				&& !EnvInfo.hasSystemFeature(ctx, Config.THIRD_PARTY_WIDGET_PROVIDER_FEATURE)) return;
		// The provider class is loaded by name and needs a public no-argument constructor; any
		// failure to load, create or call it is caught and ignored.
		try {
			((IThirdPartyWidget) Class.forName(Config.THIRD_PARTY_WIDGET_PROVIDER).newInstance())
					.updateAlarms(ctx, TheHive.get().getAlarmsCopy(ctx), widgetIds);
		} catch(Exception ignore) {}
	}
	
	public static float getMaxSymbolWidth(Paint paint, String[] symbols) {
		float max = 0;
		// An empty array gives 0.
		for(String s : symbols) max = Math.max(max, paint.measureText(s));
		return max;
	}
	
	/**
	 * Width of the big digital clock row at the paint's text size: four digits, the dot column
	 * (0.4 of a digit) and two seconds digits at 0.35 of the size, as DigitalClockController
	 * lays them out.
	 */
	public static int calculateWidth(Paint paint, String[] symbols) {
		final float size = paint.getTextSize();
		final int w = (int) getMaxSymbolWidth(paint, symbols);
		// The paint's size is changed to measure the small digits and then put back, so the
		// caller's paint ends at its old size.
		paint.setTextSize(size * 0.35f);
		final int ws = (int) getMaxSymbolWidth(paint, symbols);
		paint.setTextSize(size);
		// Example: digit width 60 and small digit width 21 give 240 + 24 + 42 = 306.
		return 4 * w + (int) (w * 0.4f) + 2 * ws;
	}
	
	/** Locale's short day names, Monday first, in AlarmWeekDay id order. */
	public static String[] getShortWeekdays() {
		final String[] d = new DateFormatSymbols().getShortWeekdays();
		// DateFormatSymbols indexes short weekdays by Calendar constants, 1 Sunday to 7 Saturday,
		// with index 0 empty; Sunday moves to the end.
		return new String[]{d[2], d[3], d[4], d[5], d[6], d[7], d[1]};
	}
	
	public static boolean isOneTimeAlarm(int repeatability) {
		// Timers (128, 256) have no weekday bits, so they count as one-time here.
		return (repeatability & AlarmWeekDay.EVERY_DAY) == 0;
	}
	
	public static boolean isWeekDaysAlarm(int repeatability) {
		// Exact match: Monday to Friday plus Saturday (63) is not weekdays.
		return (repeatability & AlarmWeekDay.EVERY_DAY) == WEEK_DAYS;
	}
	
	public static boolean isWeekEndsAlarm(int repeatability) {
		return (repeatability & AlarmWeekDay.EVERY_DAY) == WEEK_ENDS;
	}
	
	public static boolean isEveryDayAlarm(int repeatability) {
		return (repeatability & AlarmWeekDay.EVERY_DAY) == AlarmWeekDay.EVERY_DAY;
	}
	
	/** Today as the live widget's TextClock shows it ("MMM d EEEE"). */
	public static String getWidgetDateString(boolean is24TimeFormat) {
		// Formatted in the default locale and time zone at the current moment.
		return DateFormat.format("MMM d EEEE", System.currentTimeMillis()).toString();
	}
}

/*
 * Renders a 4x2 digital clock widget bitmap with an alarm line under the clock. The line shows
 * either a single alarm (time, icon, name and on/off toggle) or a next-alarm summary (name, icon,
 * weekday and time). createBitmap draws the clock and optional date with the inherited helpers,
 * then passes the same canvas to drawAlarm or drawNextAlarm, depending on the isNextAlarm flag
 * fixed at construction. Both paths use the two text paints built in the constructor: each string
 * is drawn first with the blurred translucent shadow paint at an offset, then with the white paint
 * on top. Static helpers format an alarm's time text and set up RemoteViews date and clock text
 * views from paints.
 */
package com.drabevik.axe.widgets.drawers;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.views.clocks.BaseAnimator;
import com.drabevik.axe.widgets.WidgetFakeService;

import java.util.Calendar;

public class WidgetDigitalAlarmDrawer4x2 extends WidgetDigitalDrawer4x2 {
	
	/**
	 * Date text sizes, returned by getDateSize. The XL value is used when WidgetFakeService
	 * reports an XL screen.
	 */
	private static final int DATE_SIZE = 17;
	private static final int DATE_SIZE_XL = 19;
	
	/**
	 * Clock text sizes, multiplied by density in getClockTextSize.
	 */
	private static final int CLOCK_SIZE = 72;
	private static final int CLOCK_SIZE_XL = 79;
	
    /**
     * DateFormat pattern for the abbreviated weekday placed before the time in the next-alarm
     * line.
     */
    public static final String DAY_OF_WEEK = "EEE";
    
    
    /**
     * Selects drawNextAlarm over drawAlarm for every bitmap, and also decides whether a toggle
     * drawer is created.
     */
    private final boolean   isNextAlarm;
    /**
     * Copy of the inherited scale factor. Every pixel offset below is a unit size times res1.
     */
    private final float     res1 = scale;
    /**
     * Default icon used when createBitmap is given no custom icon. Cleared in release.
     */
    private Bitmap          icon;
    private final TextPaint textPaint, textPaintShadow;
    /**
     * Created only for the single-alarm layout. It is null when isNextAlarm is true.
     */
    private final WidgetToggleDrawer toggleDrawer;



    /**
     * Returns an alarm's time text. An active timer shows the time left until its execution time
     * as HH:mm, or "00:00" once that time has passed. An inactive timer shows its stored hours and
     * minutes. Other alarms are formatted from a Calendar set to the stored time, or to the
     * execution time for an active range alarm.
     */
    public static String getWidgetAlarmTimeString(Alarm alarm, boolean is24) {
        int hours = alarm.getHours(), mins = alarm.getMinutes();

        if (alarm.isTimer()) {
            if (alarm.isActive()) {
				long timerExecTime = System.currentTimeMillis();
				long intervalMs = alarm.getExecutionTime();
				if (intervalMs < timerExecTime) {
					return "00:00";
				}

				// Example: 5430 s left gives 5430 / 3600 = 1 hour and 5430 / 60 % 60 = 30 minutes.
				long intervalSec   = (intervalMs - timerExecTime) / 1000;
				long timerHours   = intervalSec / 3600;
				long timerMinutes = intervalSec / 60 % 60;
				
				// rounds up to the next minute
				if (timerHours != hours || timerMinutes != mins) {
					// When the time left differs from the stored duration, adding 60 s counts a
					// partly elapsed minute as a whole one: 5430 s becomes 5490 s and shows
					// "01:31". A timer whose remaining time still equals its stored duration is
					// not bumped.
					intervalSec += 60;
					timerHours   = intervalSec / 3600;
					timerMinutes = intervalSec / 60 % 60;
				}
				
				// Only single digits are padded, and hours are not capped, so 100 hours shows
				// "100:00".
				return (timerHours < 10 ? "0" : "") + timerHours + ":" +
					   (timerMinutes < 10 ? "0" : "") + timerMinutes;
            } else {
                return (hours < 10 ? "0" : "") + hours + ":" +
                       (mins < 10 ? "0" : "") + mins;
            }
        }

        // The Calendar starts at the current moment; the non-range branch overwrites only hour and
        // minute, so the date and seconds stay from now.
        Calendar c = Calendar.getInstance();
        
        if (alarm.isRangeAlarm() && alarm.isActive()) {
        	c.setTimeInMillis(alarm.getExecutionTime());
        } else {
            c.set(Calendar.HOUR_OF_DAY, hours);
            c.set(Calendar.MINUTE, mins);
        }

        String result;
        if (is24) {
            result = DateFormat.format(AppSettings.getTimeFormat(is24), c.getTimeInMillis()).toString();
        } else {
            // The 12-hour text is "h:mm" plus an AM/PM suffix taken from the Calendar field, so
            // 14:05 gives "2:05 PM".
            result = DateFormat.format("h:mm", c.getTimeInMillis()).toString();
            if (c.get(Calendar.AM_PM) == Calendar.AM) {
                result += " AM";
            } else {
                result += " PM";
            }
        }
        
        // An inactive range alarm gets a trailing "+".
        if (alarm.isRangeAlarm() && !alarm.isActive()) {
        	result += "+";
        }
        
        return result;
    }
    
    
    
    /**
     * Hides the date view when hasDate is false; otherwise it takes its size and colour from
     * datePaint. The clock view always takes clockPaint's size and colour. Each view's 12-hour
     * format is set to null and only the 24-hour format gets a pattern; the clock's pattern
     * depends on is24.
     */
    public static void prepareDateAndClockViews(RemoteViews rv, int dateID, int clockID, boolean hasDate, boolean is24, Paint datePaint, Paint clockPaint) {
		if (hasDate) {
			rv.setViewVisibility(dateID, View.VISIBLE);
			// Size is passed in COMPLEX_UNIT_PX because the paint's text size is already in
			// pixels.
			rv.setTextViewTextSize(dateID, TypedValue.COMPLEX_UNIT_PX, datePaint.getTextSize());
			rv.setTextColor(dateID, datePaint.getColor());
            rv.setCharSequence(dateID, "setFormat12Hour", null);
            rv.setCharSequence(dateID, "setFormat24Hour", "MMM d EEEE");
		} else {
			rv.setViewVisibility(dateID, View.GONE);
		}
		rv.setTextViewTextSize(clockID, TypedValue.COMPLEX_UNIT_PX, clockPaint.getTextSize());
		rv.setTextColor(clockID, clockPaint.getColor());
		rv.setCharSequence(clockID, "setFormat12Hour", null);
		rv.setCharSequence(clockID, "setFormat24Hour", is24 ? "HH:mm" : "h:mm a");
    }
    
    
    
    
	/**
	 * Uses no date font and the single-alarm layout.
	 */
	public WidgetDigitalAlarmDrawer4x2(Typeface clockFont, Bitmap imgMain, boolean is24, Bitmap alarmIcon, Typeface textFont) {
		this(clockFont, imgMain, is24, alarmIcon, textFont, null, false);
	}
	
	public WidgetDigitalAlarmDrawer4x2(Typeface clockFont, Bitmap imgMain, boolean is24, Bitmap alarmIcon, Typeface textFont,
			Typeface dateFont, boolean nextAlarm) {
		super(clockFont, imgMain, is24, dateFont);
		
		icon				= alarmIcon;
		isNextAlarm			= nextAlarm;
		// Alarm text size is 20 units, or 22 on XL, without a date font, and 18 or 20 with one,
		// all times res1.
		final boolean isXL	= WidgetFakeService.isXLScreen();
		// Clamped to at least 1 because BlurMaskFilter rejects a radius that is not positive.
		final float w		= Math.max(1f, res1);
		final float tSize	= res1 * (dateFont == null	? (isXL ? 22 : 20)
														: (isXL ? 20 : 18));
        
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
    	textPaint.setDither(true);
    	textPaint.setTypeface(textFont);
    	textPaint.setTextSize(tSize);
    	textPaint.setTextAlign(Paint.Align.LEFT);
    	textPaint.setColor(Color.WHITE);
		
    	textPaintShadow = new TextPaint();
    	textPaintShadow.setAntiAlias(true);
    	textPaintShadow.setDither(true);
        textPaintShadow.setMaskFilter(new BlurMaskFilter(w, BlurMaskFilter.Blur.NORMAL));
        textPaintShadow.setTextAlign(Paint.Align.LEFT);
        textPaintShadow.setTextSize(tSize);
        textPaintShadow.setTypeface(textFont);
        // Translucent black, alpha 0x58, for the blurred shadow copy.
        textPaintShadow.setColor(0x58000000);
        
        if (isNextAlarm) {
        	toggleDrawer = null;
        } else {
        	toggleDrawer = new WidgetToggleDrawer(w);
        }
	}
    
	
    
	/**
	 * Each call allocates a new ARGB_8888 bitmap of widget size. The clock baseline is 1.45 clock
	 * ascents down with a date and 1.2 without. The date is drawn only when doClock and hasDate
	 * are both true, but the alarm line is drawn either way.
	 */
	@Override
    public Bitmap createBitmap(Alarm alarm, Bitmap customIcon, boolean drawBg, boolean doClock) {
    	Bitmap toReturn = Bitmap.createBitmap(widgetWidth, widgetHeight, Bitmap.Config.ARGB_8888);
    	Canvas canvas   = new Canvas(toReturn);
    	
    	boolean hasDate	= hasDate();
    	float clockSize	= Math.abs(clockTextPaint.ascent());
    	float xCenter	= widgetWidth / 2;
    	float clockY	= clockSize * (hasDate ? 1.45f : 1.2f);
    	float dateY		= 1.6f;
        
    	drawClock(canvas, xCenter, clockY, drawBg, !doClock);
        if (doClock && hasDate) {
			drawDate(canvas, xCenter, dateY);
		}
        
        if (isNextAlarm) {
        	drawNextAlarm(canvas, alarm, customIcon, hasDate);
        } else {
        	drawAlarm(canvas, alarm, customIcon, hasDate);
        }

        return toReturn;
    }
	    
    @Override
    public Bitmap createBitmap(Alarm alarm, boolean doClock) {
    	return createBitmap(alarm, null, true, doClock);
    }
	
    
    
    /**
     * Centres the time text, with the icon before it when there is one. Draws the name
     * left-aligned from lSpace, cut off before the time group, and the toggle at the right. Does
     * nothing in the next-alarm layout or for a null alarm.
     */
    protected void drawAlarm(Canvas canvas, Alarm alarm, Bitmap customIcon, boolean hasDate) {
    	if (isNextAlarm || alarm == null) {
			return;
		}
    	
    	if (customIcon == null) {
			customIcon = icon;
		}
    	
        final float SPACING	= 2 * res1;
        // border is the width budget shared by the icon and the time text.
        final float lSpace	= 8 * res1, // left aligned content
        			border	= 116 * res1;
        // The baseline yellL sits 18% of an ascent above tlineY, which is 16 units (with date) or
        // 20 units above the bottom edge.
        final float tYellOff= Math.abs(textPaint.ascent()) * 0.18f,
        			tlineY	= widgetHeight - res1 * (hasDate ? 16 : 20),
        			yellL	= tlineY - tYellOff;
        
        String alarmTime	= getWidgetAlarmTimeString(alarm, is24TimeFormat);
        // The time text is ellipsized to what remains after the icon and one spacing; with res1 =
        // 1 and a 40 px icon that is 116 - 42 = 74 px.
        float totalWidth	= border - (customIcon != null ? customIcon.getWidth() + SPACING : 0);
        alarmTime			= TextUtils.ellipsize(alarmTime, textPaint, totalWidth, TextUtils.TruncateAt.END).toString();
        float timeLength	= textPaint.measureText(alarmTime);
        float timeX			= (widgetWidth - timeLength) / 2;
        float contentX		= timeX;
        
        if (customIcon != null) {
        	Rect bounds	= new Rect();
        	textPaint.getTextBounds(alarmTime, 0, alarmTime.length(), bounds);
        	
        	final float iconY	= hasDate ? 1.4f : 1.25f;
        	// With an icon, the group (icon, 8 units of spacing, then time) is centred as a whole,
        	// and contentX keeps its left edge as the limit for the name.
        	totalWidth	= customIcon.getWidth() + SPACING * 4 + timeLength;
        	timeX		= widgetWidth / 2 - totalWidth / 2;
        	contentX	= timeX;
        	// The icon goes slightly left of the group start (98%) and is raised by the time
        	// text's bounds height times 1.4 or 1.25 above the baseline.
        	canvas.drawBitmap(customIcon, timeX * 0.98f, yellL - bounds.height() * iconY, null);
        	timeX		+= customIcon.getWidth() + SPACING * 4;
        }

        
        canvas.drawText(alarmTime, timeX - BaseAnimator.LIGHT_ORIGIN_SIN * res1, yellL + BaseAnimator.LIGHT_ORIGIN_COS * res1, textPaintShadow);
        canvas.drawText(alarmTime, timeX, yellL, textPaint);

        String alarmName	= alarm.getName();
		if (!TextUtils.isEmpty(alarmName)) {
        	// The name may only use the space between lSpace and the start of the time group.
        	alarmName = TextUtils.ellipsize(alarmName, textPaint, contentX - lSpace, TextUtils.TruncateAt.END).toString();
        	canvas.drawText(alarmName, lSpace - BaseAnimator.LIGHT_ORIGIN_SIN * res1, yellL + BaseAnimator.LIGHT_ORIGIN_COS * res1, textPaintShadow);
        	canvas.drawText(alarmName, lSpace, yellL, textPaint);
        }
		
		// The toggle box is 15% of the widget width, placed lSpace from the right edge; for a 400
		// px widget x = 400 - 60 - 8 = 332.
		float tooglePadding		= widgetWidth * 0.15f;
		float toggleStartY		= tlineY - tooglePadding * 0.53f;
		float toggleStartX		= widgetWidth - tooglePadding - lSpace;
		
        // toggleDrawer is non-null here because the guard above returned for the next-alarm
        // layout.
        toggleDrawer.drawSelf(canvas, toggleStartX, toggleStartY, tooglePadding, alarm.isActive(), res1);
    }
    
    
    /**
     * Draws one centred line: the name, then the icon, then the weekday and time. Does nothing in
     * the single-alarm layout or for a null alarm.
     */
    protected void drawNextAlarm(Canvas canvas, Alarm alarm, Bitmap customIcon, boolean hasDate) {
    	if (!isNextAlarm || alarm == null) {
			return;
		}
    	
    	if (customIcon == null) {
			customIcon = icon;
		}
    	
        final float SPACING		= 2 * res1,
        			botSpace	= res1 * (hasDate ? 18 : 20),
        			yellPad		= Math.abs(textPaint.ascent()) * 0.18f,
        			lineY		= widgetHeight - botSpace - yellPad;
        
        // When the execution time is not positive, the current time is used, so the weekday shown
        // is today's.
        long   actualExTime	= alarm.getExecutionTime() > 0 ? alarm.getExecutionTime(): System.currentTimeMillis();
        String dayAndTime	= DateFormat.format(DAY_OF_WEEK, actualExTime) + " "
        							+ getWidgetAlarmTimeString(alarm, is24TimeFormat);
        
        final float timeWidth	= textPaint.measureText(dayAndTime);
        final float iconWidth	= customIcon != null ? customIcon.getWidth() : 0;
        float alarmNameWidth	= 0;
        String alarmName		= alarm.getName();
        
        if (!TextUtils.isEmpty(alarmName)) {
        	// The name gets the width left after the weekday-time text, the icon and 8 units of
        	// spacing. An empty or null name becomes "" and adds no width.
        	float allowedWidth	= widgetWidth - timeWidth - iconWidth - SPACING * 4;
        	alarmName			= TextUtils.ellipsize(alarmName, textPaint, allowedWidth, TextUtils.TruncateAt.END).toString();
        	alarmNameWidth		= textPaint.measureText(alarmName);
        } else {
        	alarmName = "";
        }
        
        
    	// Centres the summed widths of time, icon and name; the gaps added while drawing are not
    	// part of this sum.
    	float iconX1	= widgetWidth / 2 - (timeWidth + iconWidth + alarmNameWidth) / 2;
    	
        
        if (!TextUtils.isEmpty(alarmName)) {
        	canvas.drawText(alarmName, iconX1 - BaseAnimator.LIGHT_ORIGIN_SIN * res1, lineY + BaseAnimator.LIGHT_ORIGIN_COS * res1, textPaintShadow);
        	canvas.drawText(alarmName, iconX1, lineY, textPaint);
        	iconX1 += alarmNameWidth + SPACING;
        }
        
        if (customIcon != null) {
        	Rect bounds = new Rect();
        	// The icon height offset comes from the day and time bounds, which are never empty.
        	textPaint.getTextBounds(dayAndTime, 0, dayAndTime.length(), bounds);
        	canvas.drawBitmap(customIcon, iconX1, lineY - bounds.height()
        						* (hasDate ? 1.4f : 1.25f), null);
        	// Advances past the icon and its 8 units of spacing so the weekday-time text follows
        	// it.
        	iconX1 += iconWidth + SPACING * 4;
        }

        canvas.drawText(dayAndTime, iconX1 - BaseAnimator.LIGHT_ORIGIN_SIN * res1,
        		lineY + BaseAnimator.LIGHT_ORIGIN_COS * res1, textPaintShadow);
        canvas.drawText(dayAndTime, iconX1, lineY, textPaint);
    }
    
    
    
    
    
    
	@Override
	protected float getClockTextSize(float density, boolean is24) {
		final boolean isXL = WidgetFakeService.isXLScreen();
		// is24 is not used here; only the XL check picks the size.
		return density * (isXL ? CLOCK_SIZE_XL : CLOCK_SIZE);
	}
	
	@Override
	protected int getDateSize() {
		final boolean isXL = WidgetFakeService.isXLScreen();
		return isXL ? DATE_SIZE_XL : DATE_SIZE;
	}
	
    
	/**
	 * Shows the main container and extender and hides the second container, then sets up the date
	 * and clock views from this drawer's paints. hasAlarm is not read.
	 */
	@Override
	public void prepareWidget(RemoteViews rv, boolean hasAlarm) {
		rv.setViewVisibility(R.id.w_container, View.VISIBLE);
		rv.setViewVisibility(R.id.w_container2, View.GONE);
		rv.setViewVisibility(R.id.w_extender, View.VISIBLE);
		WidgetDigitalAlarmDrawer4x2.prepareDateAndClockViews(rv, R.id.w_date, R.id.w_time, hasDate(), is24TimeFormat, dateTextPaint, clockTextPaint);
	}
    
	
	/**
	 * Drops the icon reference after the base release.
	 */
	@Override
	public void release() {
		super.release();
		
    	icon = null;
	}
}

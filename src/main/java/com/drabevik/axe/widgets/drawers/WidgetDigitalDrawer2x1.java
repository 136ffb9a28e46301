/*
 * Draws a 2x1 widget bitmap containing only a vertically centred clock, and sets the size, colour
 * and format of the RemoteViews time view from the clock paint. The overridden getters fix the
 * widget at 140 by 70. The clock size is 50 units in 24-hour mode and 33 in 12-hour mode, times
 * density.
 */
package com.drabevik.axe.widgets.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;

public class WidgetDigitalDrawer2x1 extends WidgetDigitalDrawer4x2 {
	
	public WidgetDigitalDrawer2x1(Typeface typeface, Bitmap imgMain, boolean is24) {
		super(typeface, imgMain, is24);
	}

	
	
	@Override
	protected float getClockTextSize(float density, boolean is24) {
		return density * (is24 ? CLOCK_SIZE_24 : CLOCK_SIZE_12);
	}
	

    
    /**
     * Public, unlike the matching constants in the date variant.
     */
    public static final int WIDGET_WIDTH_2x1 = 140, WIDGET_HEIGHT_2x1 = 70;
    private static final int CLOCK_SIZE_12 = 33;
    private static final int CLOCK_SIZE_24 = 50;

    @Override
    protected int getWidgetWidth() {
        return WIDGET_WIDTH_2x1;
    }

    @Override
    protected int getWidgetHeight() {
        return WIDGET_HEIGHT_2x1;
    }
    
    
    
    @Override
    public Bitmap createBitmap(Alarm alarm, Bitmap ic, boolean drawBg, boolean doClock) {
    	Bitmap toReturn = Bitmap.createBitmap(widgetWidth, widgetHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas   = new Canvas(toReturn);
    	
		float clockSize	= Math.abs(clockTextPaint.ascent());
    	int xCenter		= widgetWidth / 2;
    	// widgetHeight / 2 is integer division, and clockSize / 2.7 lowers the baseline so the
    	// digits sit around the middle; a 140 px height with a 54 px ascent gives 70 + 20 = 90.
    	float clockY	= widgetHeight / 2 + clockSize / 2.7f;

		// No date is drawn here; without doClock only the background is.
		drawClock(canvas, xCenter, clockY, drawBg, !doClock);
		return toReturn;
    }
    
	@Override
    public Bitmap createBitmap(Alarm alarm, boolean doClock) {
    	return createBitmap(alarm, null, true, doClock);
    }
	

	public void prepareWidget(RemoteViews rv) {
		
		Log.e("ZZ", "egasi");
		
		// The size is in pixels because the paint's text size is already scaled. Only the 24-hour
		// format gets a pattern, chosen by is24TimeFormat.
		rv.setTextViewTextSize(R.id.w_time, TypedValue.COMPLEX_UNIT_PX, clockTextPaint.getTextSize());
		rv.setTextColor(R.id.w_time, clockTextPaint.getColor());
		rv.setCharSequence(R.id.w_time, "setFormat12Hour", null);
		rv.setCharSequence(R.id.w_time, "setFormat24Hour", is24TimeFormat ? "HH:mm" : "h:mm a");
	}
}

/*
 * Draws a 2x1 widget bitmap with the date line above a clock, and sets up the date and time text
 * views of RemoteViews to match its paints. Sizes come from overrides of the inherited getters: a
 * fixed 140 by 70 widget, a date size of 12, and a clock size that depends on the 24-hour setting.
 * createBitmap does not use its alarm or icon arguments.
 */
package com.drabevik.axe.widgets.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;

public class WidgetDigitalDateDrawer2x1 extends WidgetDigitalDrawer4x2 {
	
	public WidgetDigitalDateDrawer2x1(Typeface clockFont, Bitmap imgMain, boolean is24, Typeface dateFont) {
		super(clockFont, imgMain, is24, dateFont);
	}

	
	
	@Override
	protected float getClockTextSize(float density, boolean is24) {
		// Example: density 2 in 24-hour mode gives 2 * 35 = 70.
		return density * (is24 ? CLOCK_SIZE_24 : CLOCK_SIZE_12);
	}
	
	
	private static final int DATE_SIZE = 12;
	
    @Override
    protected int getDateSize() {
    	return DATE_SIZE;
    }


    
    /**
     * Widget dimensions in units, handed to the base class through the getters below.
     */
    private static final int WIDGET_WIDTH_2x1 = 140, WIDGET_HEIGHT_2x1 = 70;
    private static final int CLOCK_SIZE_12 = 32;
    private static final int CLOCK_SIZE_24 = 35;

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
    	float dateSize 	= Math.abs(dateTextPaint.ascent());
    	float xCenter	= widgetWidth / 2;
    	// The clock baseline sits below the date: 1.1 clock ascents plus 1.6 date ascents from the
    	// top.
    	float clockY	= clockSize * 1.1f + dateSize * 1.6f;
    	float dateY		= 1.6f;

		drawClock(canvas, xCenter, clockY, drawBg, !doClock);
		
		if (doClock) {
			drawDate(canvas, xCenter, dateY);
		}
		return toReturn;
    }
    
	@Override
    public Bitmap createBitmap(Alarm alarm, boolean doClock) {
    	return createBitmap(alarm, null, true, doClock);
    }
	

	/**
	 * Unlike prepareDateAndClockViews, the date view is always configured and never hidden. The
	 * format patterns are the same.
	 */
	public void prepareWidget(RemoteViews rv) {
		rv.setTextViewTextSize(R.id.w_date, TypedValue.COMPLEX_UNIT_PX, dateTextPaint.getTextSize());
		rv.setTextColor(R.id.w_date, dateTextPaint.getColor());
		rv.setCharSequence(R.id.w_date, "setFormat12Hour", null);
		rv.setCharSequence(R.id.w_date, "setFormat24Hour", "MMM d EEEE");
	        
		rv.setTextViewTextSize(R.id.w_time, TypedValue.COMPLEX_UNIT_PX, clockTextPaint.getTextSize());
		rv.setTextColor(R.id.w_time, clockTextPaint.getColor());
		rv.setCharSequence(R.id.w_time, "setFormat12Hour", null);
		rv.setCharSequence(R.id.w_time, "setFormat24Hour", is24TimeFormat ? "HH:mm" : "h:mm a");
	}
}

/*
 * Renders a digital clock widget into a bitmap, with an optional date line. The constructor fixes
 * the pixel size from the base size via ScreenInfo.s, derives a scale factor from it, and builds
 * white text paints for the clock and date, each with a translucent black shadow twin.
 * createBitmap allocates a bitmap, places the clock baseline near the vertical centre, lets
 * drawClock paint the stored background and the digits, then lets drawDate add the date near the
 * top. Date paints exist only when a date typeface was given, and hasDate gates date drawing and
 * the container chosen in prepareWidget.
 */
package com.drabevik.axe.widgets.drawers;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.utils.Utils;
import com.drabevik.axe.views.clocks.BaseAnimator;
import com.drabevik.axe.widgets.WidgetFakeService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class WidgetDigitalDrawer4x2 implements IWidgetDrawer{
	/**
	 * Base sizes in unscaled units; text sizes are multiplied by scale, and the widget box goes
	 * through ScreenInfo.s, with the XL values used when WidgetFakeService.isXLScreen() is true.
	 */
	private static final int CLOCK_SIZE_12 = 72;
	private static final int CLOCK_SIZE_12_XL = 79;
	private static final int CLOCK_SIZE_24 = 116;
	private static final int DATE_SIZE = 18;
	private static final int DATE_SIZE_XL = 20;
	private static final int WIDGET_HEIGHT_DIGITAL_4x2 = 150;
	private static final int WIDGET_HEIGHT_DIGITAL_4x2_XL = 165;
	private static final int WIDGET_WIDTH_DIGITAL_4x2 = 300;
	private static final int WIDGET_WIDTH_DIGITAL_4x2_XL = 330;

    protected final int widgetWidth, widgetHeight;

	/**
	 * Ratio of pixel width to base width, for example 600 px over 300 gives 2.0; it scales text
	 * sizes, shadow offsets and blur radius.
	 */
	protected final float scale;
	protected final boolean is24TimeFormat;

	protected final TextPaint clockTextPaint;
	protected final TextPaint clockTextPaintShadow;
	protected final TextPaint dateTextPaint;
	private final TextPaint dateTextPaintShadow;
	/**
	 * Scaled copy of the constructor's background, or null if none was given or after release.
	 */
	private Bitmap bg;

    /**
     * Passing a null date typeface leaves both date paints null, so hasDate returns false and no
     * date is drawn.
     */
    public WidgetDigitalDrawer4x2(Typeface clockTypeface, Bitmap bg, boolean is24TimeFormat){
        this(clockTypeface, bg, is24TimeFormat, null);
    }

    public WidgetDigitalDrawer4x2(Typeface clockTypeface, Bitmap bg, boolean is24TimeFormat, Typeface dateTypeface){
		this.widgetWidth = ScreenInfo.s(getWidgetWidth());
		this.widgetHeight = ScreenInfo.s(getWidgetHeight());
        this.is24TimeFormat = is24TimeFormat;

        // Derived from width only, so the same factor is applied to vertical measures too.
        scale = ((float)widgetWidth) / getWidgetWidth();

        // Clamped to at least 1, so a scale below 1 still yields a blur radius of 1.
        float blurRadius = Math.max(1f, scale);

        if(bg != null){
            this.bg = Bitmap.createScaledBitmap(bg, widgetWidth, widgetHeight, true);
        }

        float clockTextSize = getClockTextSize(scale, is24TimeFormat);

        clockTextPaint = new TextPaint();
        clockTextPaint.setAntiAlias(true);
        clockTextPaint.setDither(true);
        clockTextPaint.setTypeface(clockTypeface);
        clockTextPaint.setTextAlign(Paint.Align.LEFT);
        clockTextPaint.setTextSize(clockTextSize);
        clockTextPaint.setColor(Color.WHITE);

        // Same typeface and size as clockTextPaint so each shadow glyph matches its digit; the
        // color is translucent black and the mask filter blurs it.
        clockTextPaintShadow = new TextPaint();
        clockTextPaintShadow.setAntiAlias(true);
        clockTextPaintShadow.setDither(true);
        clockTextPaintShadow.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        clockTextPaintShadow.setTextAlign(Paint.Align.LEFT);
        clockTextPaintShadow.setTextSize(clockTextSize);
        clockTextPaintShadow.setTypeface(clockTypeface);
        clockTextPaintShadow.setColor(0x58000000);

        // Centre alignment matters because drawDate passes the widget's horizontal centre as the x
        // coordinate.
        if(dateTypeface != null){
            float dateSize = scale * getDateSize();
            dateTextPaint = new TextPaint();
            dateTextPaint.setAntiAlias(true);
            dateTextPaint.setDither(true);
            dateTextPaint.setTypeface(dateTypeface);
            dateTextPaint.setTextAlign(Paint.Align.CENTER);
            dateTextPaint.setTextSize(dateSize);
            dateTextPaint.setColor(Color.WHITE);
            dateTextPaintShadow = new TextPaint();
            dateTextPaintShadow.setAntiAlias(true);
            dateTextPaintShadow.setDither(true);
            dateTextPaintShadow.setTypeface(dateTypeface);
            dateTextPaintShadow.setTextAlign(Paint.Align.CENTER);
            dateTextPaintShadow.setTextSize(dateSize);
            dateTextPaintShadow.setColor(0x58000000);
        }else{
            // Both null is the no-date state that hasDate and drawDate check.
            dateTextPaint = dateTextPaintShadow = null;
        }
    }

	@Override
	public Bitmap createBitmap(Alarm alarm, boolean doClock){
		// Always asks for the stored background to be drawn.
		return createBitmap(alarm, null, true, doClock);
	}

	@Override
	public Bitmap createBitmap(Alarm alarm, Bitmap bg, boolean drawBg, boolean doClock){
		Bitmap bitmap = Bitmap.createBitmap(widgetWidth, widgetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        boolean hasDate = hasDate();
		// The ascent magnitude sets the baseline offset from centre; for example ascent 100 in
		// 24-hour mode gives diff 100 / 2.7 = 37, so on a 300 px tall widget the baseline sits at
		// 187.
		float metric = Math.abs(clockTextPaint.ascent());
        float xCoord = widgetWidth / 2;
        float diff = metric / (is24TimeFormat ? 2.7f : 2.75f);
        float yCoord = (widgetHeight / 2) + diff;

        if(hasDate){
            // With a date, the clock moves down a further 14.5 percent of the ascent, 14.5 px in
            // the example above.
            yCoord += (metric * 0.145f);
        }

        // When doClock is false, drawClock draws only the background, with no digits.
        drawClock(canvas, xCoord, yCoord, drawBg, !doClock);

        if(doClock && hasDate){
            // Reused as a multiplier, not a coordinate: drawDate puts the date baseline at 1.5
            // (24-hour) or 2 date ascents below the top.
            yCoord = is24TimeFormat ? 1.5f : 2;
            drawDate(canvas, xCoord, yCoord);
        }

        return bitmap;
	}

	protected float getClockTextSize(float scale, boolean is24TimeFormat){
        boolean xl = WidgetFakeService.isXLScreen();
        // 24-hour mode uses one size on every screen; only the 12-hour size differs for XL.
        return scale * (is24TimeFormat ? CLOCK_SIZE_24 : (xl ? CLOCK_SIZE_12_XL : CLOCK_SIZE_12));
    }

	protected void drawClock(Canvas canvas, float xCoord, float yCoord, boolean drawBg, boolean noDigits){
		// bg is null after release, so the background is skipped then.
		if(bg != null && drawBg){
			canvas.drawBitmap(bg, 0, 0, null);
		}

		if(!noDigits){
	        Calendar cal = Calendar.getInstance();
	        cal.setTimeInMillis(System.currentTimeMillis());

	        // Shadow offset of length scale taken from the BaseAnimator light-origin sine and
	        // cosine, with x negated.
	        float shadow = scale;
	        float xShadow = BaseAnimator.LIGHT_ORIGIN_SIN * -1 * shadow;
	        float yShadow = BaseAnimator.LIGHT_ORIGIN_COS * shadow;
	        // height holds the hour, then its ones digit, and is later reused for the minute.
	        int height;
	        List<String> digits = new ArrayList<String>();

	        if(is24TimeFormat){
	            height = cal.get(Calendar.HOUR_OF_DAY);
	        }else{
	            height = cal.get(Calendar.HOUR);
	        }

	        // Calendar.HOUR reports 12 o'clock as 0, so it is shown as 12.
	        if(!is24TimeFormat && height == 0){
	            height = 12;
	        }
	        int unit = height / 10;
	        height = height % 10;

	        // 24-hour keeps a leading zero (07:05), 12-hour drops it (7:05 PM), while 12 keeps
	        // both digits.
	        if(is24TimeFormat || unit > 0){
	            digits.add(String.valueOf(unit));
	        }
	        digits.add(String.valueOf(height));
	        digits.add(":");
	        height = cal.get(Calendar.MINUTE);
	        unit = height / 10;
	        height = height % 10;
	        digits.add(String.valueOf(unit));
	        digits.add(String.valueOf(height));

	        if(!is24TimeFormat){
	            unit = cal.get(Calendar.AM_PM);
	            if(unit == Calendar.AM){
	                digits.add(" AM");
	            }else{
	                digits.add(" PM");
	            }
	        }

	        // Joined only to measure the total width for centring; drawing goes part by part.
	        String clockString = "";
	        for(String part : digits){
	            clockString += part;
	        }
	        clockString = clockString.toUpperCase();

	        // Starts half the full width left of xCoord; each part then advances x by its own
	        // measured width.
	        float x = xCoord - clockTextPaint.measureText(clockString) / 2f, mid;
	        for(String part : digits){
	            mid = clockTextPaint.measureText(part);

	            // A 6 or 9 is drawn slightly rotated about its own centre on the baseline; save
	            // and restore keep the rotation off later parts.
	            boolean need6 = "6".equals(part);
	            boolean need9 = "9".equals(part);

	            if(need6){
	                canvas.save();
	                canvas.rotate(1.8f, x + mid / 2, yCoord);
	            }else if(need9){
	                canvas.save();
	                canvas.rotate(1.1f, x + mid / 2, yCoord);
	            }

	            // Shadow first so the white glyph covers it.
	            canvas.drawText(part, x + xShadow, yCoord + yShadow, clockTextPaintShadow);
	            canvas.drawText(part, x, yCoord, clockTextPaint);

	            if(need6 || need9){
	                canvas.restore();
	            }

	            x += mid;
	        }
		}
    }

	protected int getDateSize(){
		return WidgetFakeService.isXLScreen() ? DATE_SIZE_XL : DATE_SIZE;
	}

	protected int getWidgetHeight(){
		return WidgetFakeService.isXLScreen() ? WIDGET_HEIGHT_DIGITAL_4x2_XL : WIDGET_HEIGHT_DIGITAL_4x2;
	}

	protected int getWidgetWidth(){
		return WidgetFakeService.isXLScreen() ? WIDGET_WIDTH_DIGITAL_4x2_XL : WIDGET_WIDTH_DIGITAL_4x2;
	}

	protected boolean hasDate(){
		return dateTextPaint != null && dateTextPaintShadow != null;
	}

    protected void drawDate(Canvas canvas, float xCoord, float yFactor){
        if(dateTextPaint != null && dateTextPaintShadow != null){
	        // The baseline lies yFactor date ascents below the top; ascent 20 with factor 2 gives
	        // 40.
	        float yCoord = Math.abs(dateTextPaint.ascent()) * yFactor;
            float shadow = scale;
            float xShadow = BaseAnimator.LIGHT_ORIGIN_SIN * -1 * shadow;
            float yShadow = BaseAnimator.LIGHT_ORIGIN_COS * shadow;

            String date = Utils.getWidgetDateString(is24TimeFormat);

            float width = dateTextPaint.measureText(date);
            // Leaves 2 scaled units at each side; longer dates are cut with a trailing ellipsis.
            float maxWidth = widgetWidth - (4 * scale);

            if(width > maxWidth){
                date = TextUtils.ellipsize(date, dateTextPaint, maxWidth, TextUtils.TruncateAt.END).toString();
            }

            canvas.drawText(date, xCoord + xShadow, yCoord + yShadow, dateTextPaintShadow);
	        canvas.drawText(date, xCoord, yCoord, dateTextPaint);
        }
    }

    @Override
	public void release(){
        // Recycling frees the pixels, and the null lets drawClock skip the background instead of
        // touching a recycled bitmap.
        if(bg != null){
            bg.recycle();
        }
        bg = null;
    }

    /**
     * Hides w_extender; when a date exists and cannot be hidden it shows the second container with
     * w_date2 and w_time2, otherwise the first with w_date and w_time.
     */
    public void prepareWidget(RemoteViews remoteViews, boolean canHideDate){
        remoteViews.setViewVisibility(R.id.w_extender, View.GONE);

        if(!canHideDate && hasDate()){
            remoteViews.setViewVisibility(R.id.w_container, View.GONE);
            remoteViews.setViewVisibility(R.id.w_container2, View.VISIBLE);
	        WidgetDigitalAlarmDrawer4x2.prepareDateAndClockViews(remoteViews, R.id.w_date2, R.id.w_time2, hasDate(), is24TimeFormat,
			        dateTextPaint, clockTextPaint);
        }else{
            remoteViews.setViewVisibility(R.id.w_container, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.w_container2, View.GONE);
	        WidgetDigitalAlarmDrawer4x2.prepareDateAndClockViews(remoteViews, R.id.w_date, R.id.w_time, hasDate(), is24TimeFormat,
			        dateTextPaint, clockTextPaint);
        }
    }
}

/*
 * Draws a 4x2 analog clock face and its hands into bitmaps and passes them to a RemoteViews
 * widget. The constructor sizes every component from clockSize and builds their paints.
 * initVectors then builds all component paths around one chosen centre, and that layout is state
 * shared by every draw method. updateLayout re-centres the components on small hand and centre-cap
 * bitmaps, so createBitmap calls initVectors on the dial centre again before drawClock paints the
 * layered face. Day and date text exist only when the constructor receives a non-null format flag.
 */
package com.drabevik.axe.widgets.drawers;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.views.clocks.BaseAnimator;
import com.drabevik.axe.widgets.WidgetFakeService;

import java.util.Calendar;

public class WidgetAnalogDrawer4x2 implements IWidgetDrawer
{
	/**
	 * Base dial size before screen scaling; the XL value is used when
	 * WidgetFakeService.isXLScreen() returns true.
	 */
	private static final int WIDGET_ANALOG_CLOCK_SIZE = 160;
	private static final int WIDGET_ANALOG_CLOCK_SIZE_XL = 172;
	/**
	 * Fraction of clockLength used as the radius of the centre cap's outer circle in initVectors,
	 * and as the base side length of the cap bitmap in getMinutesCircles.
	 */
	private static final float OUT_CIRCLE_DIAMETER_RATIO = 0.025f;

	private static final int COLOR_MINOR_BUD_LIGHT = 0xFF999999;
	private static final int COLOR_MINOR_BUD_DARK =	 0xFF787878;
	private static final int COLOR_TOP_MIDDLE_CIRCLE_OUT =	 0xFF4E4E4E;
	private static final int COLOR_TOP_MIDDLE_CIRCLE_IN =	 0xFFFBFBFB;
	private static final int COLOR_BOTTOM_MIDDLE_CIRCLE_OUT = 0xFF000000;
	private static final int COLOR_BOTTOM_MIDDLE_CIRCLE_IN =  0xFF8E8E8E;
	
	private boolean is24TimeFormat;
	/**
	 * The constructor fills every one of the eleven entries, so drawClock iterates them without
	 * null checks; BaseAnimator.initClockBuds positions them in initVectors.
	 */
	private final BaseAnimator.ClockComponent[] clockBuds = new BaseAnimator.ClockComponent[11];
	private final BaseAnimator.ClockHand handMinutes, handHours;
	private final BaseAnimator.ClockText textDay;
	private final BaseAnimator.ClockText textDate;
	private final BaseAnimator.ClockText textClock12;
	private final BaseAnimator.ClockComponent outerCircle, innerCircle, middleOutCircle, middleInCircle, holeCircle, outerCircleShadow;
	private final Paint paintShadow;
	/**
	 * Ratio of the scaled clockSize to the unscaled base size; the shadow offset and blur radius
	 * grow with it.
	 */
	protected final float res1;
	protected final float outerCircleWidth;
	protected final float clockLength;
	protected final int clockSize;
	private final int shadowSize;
	

	/**
	 * With no format flag, textDay and textDate stay null, so drawClock draws no date and
	 * updateLayout hides the date container.
	 */
	public WidgetAnalogDrawer4x2(Typeface typeface){
		this(typeface, null);
	}
	
	public WidgetAnalogDrawer4x2(Typeface typefaceLight, Boolean is_24Format){
		
		
		final int size = WidgetFakeService.isXLScreen() ? WIDGET_ANALOG_CLOCK_SIZE_XL : WIDGET_ANALOG_CLOCK_SIZE;
		
		clockSize = ScreenInfo.s(size);
		
		// Example: if ScreenInfo.s(160) returns 320, res1 is 2.0, shadowSize is 4 and the blur
		// radius is 2.
		res1 = clockSize / (float) size;
		
		shadowSize = (int) (res1 * 2);
		
		// The blur radius is held at 1 or more, so a res1 below 1 still gives a visible blur.
		float blurRadius = Math.max(1f, res1);
		paintShadow = new Paint();
		paintShadow.setAntiAlias(true);
		paintShadow.setDither(true);
		paintShadow.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
		paintShadow.setColor(0x22101010);
		
		
		float halfSize = clockSize / 2f;
		
		outerCircleWidth = halfSize * 0.02f;
		// With clockSize 320: halfSize is 160, outerCircleWidth is 3.2 and clockLength is 160 -
		// 6.4 = 153.6, which initVectors uses as the outer rim radius.
		clockLength = halfSize - outerCircleWidth * 2f;
		
		handMinutes = new BaseAnimator.ClockHand(-1315861, -5263441);
		
		handHours = new BaseAnimator.ClockHand(-1315861, -5263441);
	
		outerCircle = new BaseAnimator.ClockComponent(0xFFFFFFFF, 0xFFCDCDCD);
		innerCircle = new BaseAnimator.ClockComponent(0xFFCDCDCD, 0xFFFFFFFF);
		
		middleOutCircle = new BaseAnimator.ClockComponent(COLOR_TOP_MIDDLE_CIRCLE_OUT, COLOR_BOTTOM_MIDDLE_CIRCLE_OUT);
		middleInCircle = new BaseAnimator.ClockComponent(COLOR_TOP_MIDDLE_CIRCLE_IN, COLOR_BOTTOM_MIDDLE_CIRCLE_IN);
		
		Paint paintHoleComponent = new Paint();
		paintHoleComponent.setAntiAlias(true);
		paintHoleComponent.setDither(true);
		paintHoleComponent.setColor(0xCC000000);
		// SRC replaces the pixels under the hole with this translucent black instead of blending
		// over them. Only a ring of innerCircle, outerCircleWidth wide, stays visible.
		paintHoleComponent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		holeCircle = new BaseAnimator.ClockComponent(paintHoleComponent);
		
		{
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setColor(0xBB000000);
			// The blur is capped at the rim width, so the rim's shadow spreads no wider than the
			// rim itself.
			paint.setMaskFilter(new BlurMaskFilter(Math.min(blurRadius, outerCircleWidth), BlurMaskFilter.Blur.NORMAL));
			outerCircleShadow = new BaseAnimator.ClockComponent(paint);
		}
		

		{
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTypeface(typefaceLight);
			
			Paint paint2 = new Paint();
			paint2.setAntiAlias(true);
			paint2.setDither(true);
			paint2.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
			paint2.setTextAlign(Paint.Align.CENTER);
			paint2.setTypeface(typefaceLight);
			paint2.setColor(0x22101010);
			
			textClock12 = new BaseAnimator.ClockText("12", paint, paint2, 0xFFFFFFFF, 0xFFDEDEDE);
			
			// About 19.97 px for clockLength 153.6; the 12 label and both date lines use this
			// size.
			float textSize = clockLength * 0.13f;
			
			textClock12.setTextSize(textSize);
			
			for (int i=0; i<11; i++){
				// Indices 2, 5 and 8 get the brighter white pair of colours; all other buds get
				// the grey minor-bud pair.
				if (i != 2 && i != 5 && i != 8){
					clockBuds[i] = new BaseAnimator.ClockComponent(COLOR_MINOR_BUD_LIGHT, COLOR_MINOR_BUD_DARK);
				}
				else {
					clockBuds[i] = new BaseAnimator.ClockComponent(0xFFFFFFFF, 0xFFC2C2C2);
				}
			}
			
			if (is_24Format != null) {
				// is24TimeFormat is assigned only here, so it stays false without a flag;
				// drawClock turns it into style 1 or 0 for AppSettings.getClockDate.
				is24TimeFormat = is_24Format;
				Paint paint3 = new Paint();
				paint3.setAntiAlias(true);
				paint3.setDither(true);
				paint3.setTextAlign(Paint.Align.CENTER);
				paint3.setTypeface(typefaceLight);
				paint3.setColor(0xCDFFFFFF);
				textDay = new BaseAnimator.ClockText("", paint3);
				textDay.setTextSize(textSize);
				// The copied Paint lets textDate take its own size without changing textDay's
				// paint.
				textDate = new BaseAnimator.ClockText("", new Paint(paint3));
				textDate.setTextSize(textSize);
			}
			else {
				textDay = null; 
				textDate = null; 
			}
		}

	}

	private void drawHours(Canvas canvas, BaseAnimator.GradientHolder gradientHolder, float angle){
		// The angle is shifted by -330 degrees before conversion. For 105 degrees this gives -225
		// degrees, while drawSelfWithShadow also receives the raw 105.
		float correctedAngle = angle%360f -330f;
		double alfa = Math.toRadians(correctedAngle);
		
		BaseAnimator.getClockHandGradient(gradientHolder, alfa, -1315861, -5263441, 30);
		handHours.setShader(gradientHolder);
		handHours.drawSelfWithShadow(canvas, alfa, angle, shadowSize, paintShadow);
	}
	
	private void drawMinutes(Canvas canvas, BaseAnimator.GradientHolder gradientHolder, float angle){
		float correctedAngle = angle%360f -330f;
		double alfa = Math.toRadians(correctedAngle);
		
		BaseAnimator.getClockHandGradient(gradientHolder, alfa, -1315861, -5263441, 30);
		handMinutes.setShader(gradientHolder);
		handMinutes.drawSelfWithShadow(canvas, alfa, angle, shadowSize, paintShadow);
	}

	private void drawMinutesCircles(Canvas canvas) {
		middleOutCircle.drawSelf(canvas);
		middleInCircle.drawSelf(canvas);
	}
	
	private Icon getEmptyClockDial() {
		// Fully transparent bitmap of the dial size, passed as the AnalogClock dial so that no
		// dial image is drawn behind the hands.
		Bitmap bmpTmp = Bitmap.createBitmap(clockSize, clockSize, Bitmap.Config.ARGB_8888);
		return Icon.createWithBitmap(bmpTmp);
	}
	
	private Icon getHoursHand(BaseAnimator.GradientHolder holder){
		int height = (int) Math.ceil(clockSize);
		int width = (int) Math.ceil(clockLength * 0.15f) + shadowSize * 2;
		
		// An even width puts the centre used by initVectors on a whole pixel. With clockLength
		// 153.6 and shadowSize 4, the width is ceil(23.04) + 8 = 32.
		if (width % 2 != 0) width++;
		
		// initVectors re-centres every shared path on this small bitmap; createBitmap lays them
		// out around the dial centre again.
		initVectors(width/2f, height/2f);
		
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		// The hand is drawn at angle 0 and the full dial height, so the widget's AnalogClock can
		// rotate it about the bitmap centre.
		drawHours(canvas, holder, 0f);
		return Icon.createWithBitmap(bmp);
	}

	private Bitmap getMinutesCircles(){
		// With clockLength 153.6 and shadowSize 4, the size is ceil(3.84) + 8 = 12, which is
		// already even.
		int size = (int) Math.ceil(clockLength * OUT_CIRCLE_DIAMETER_RATIO) + shadowSize * 2;
		if (size % 2 != 0) size++;
		// This moves all components onto this bitmap's centre until createBitmap lays them out
		// again.
		initVectors(size/2f, size/2f);
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		drawMinutesCircles(new Canvas(bmp));
		return bmp;
	}

	private Icon getMinutesHand(BaseAnimator.GradientHolder holder){
		int height = (int) Math.ceil(clockSize);
		// A narrower strip than the hour hand: with clockLength 153.6 and shadowSize 4, the width
		// is ceil(9.216) + 8 = 18.
		int width = (int) Math.ceil(clockLength * 0.06f) + shadowSize * 2;

		if (width % 2 != 0) width++;

		initVectors(width/2f, height/2f);

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		drawMinutes(canvas, holder, 0f);
		return Icon.createWithBitmap(bmp);
	}

	@Override
	public Bitmap createBitmap(Alarm alarm, Bitmap dial, boolean forWidget, boolean active){
		// Each call lays the components out around the dial centre again, as updateLayout's hand
		// and circle bitmaps move them onto their own centres.
		float halfSize = clockSize / 2f;
		initVectors(halfSize, halfSize);

		Bitmap bmpTmp = Bitmap.createBitmap(clockSize, clockSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpTmp);
		drawClock(canvas, active);
		return bmpTmp;
	}

	@Override
	public Bitmap createBitmap(Alarm alarm, boolean active){
		// Passes no dial and sets forWidget to true; only active affects what is drawn.
		return createBitmap(alarm, null, true, active);
	}

	/**
	 * Layers are painted back to front: rim shadow, rims, hole, 12 label, date, buds, then the
	 * hands, with the centre cap last so that it covers the hands' pivot.
	 */
	protected void drawClock(Canvas canvas, boolean active) {
		outerCircleShadow.drawSelf(canvas);
		outerCircle.drawSelf(canvas);
		innerCircle.drawSelf(canvas);
		holeCircle.drawSelf(canvas);
		textClock12.drawSelfWithShadow(canvas, shadowSize);

		// One timestamp feeds both the date text and the hands, so the two always show the same
		// moment.
		long _now = System.currentTimeMillis();

		if (active && textDate != null && textDay != null) {
			textDay.setText(AppSettings.getClockDay(_now));
			String date = AppSettings.getClockDate(is24TimeFormat ? 1 : 0, _now);
			textDate.setText(date);
			textDay.drawSelf(canvas);
			textDate.drawSelf(canvas);
		}

		// Buds are drawn before the hands, so the hands pass over the tick marks.
		for (BaseAnimator.ClockComponent bud : clockBuds) {
			bud.drawSelfWithShadow(canvas, paintShadow);
		}

		if (active) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(_now);

			// Seconds are ignored. At 3:30, mill_minutes is 1,800,000 and mill_hours is
			// 12,600,000, giving angleHours 105 and angleMinutes 180. Calendar.HOUR runs from 0 to
			// 11, so noon yields 0.
			int mill_minutes = calendar.get(Calendar.MINUTE) * 60 * 1000;
			int mill_hours = calendar.get(Calendar.HOUR) * 60 * 60 * 1000 + mill_minutes;

			// 360 degrees per 12 hours in milliseconds
			float angleHours = mill_hours * 8.33333e-06f;
			// 360 degrees per hour in milliseconds
			float angleMinutes = mill_minutes * 0.0001f;

			BaseAnimator.GradientHolder handsGradientHolder = new BaseAnimator.GradientHolder();
			// The minute hand is drawn after the hour hand and lies on top of it; both reuse one
			// gradient holder, which each call refills.
			drawHours(canvas, handsGradientHolder, angleHours);
			drawMinutes(canvas, handsGradientHolder, angleMinutes);

			drawMinutesCircles(canvas);
		}
	}

	/**
	 * Draws with whatever centre initVectors last set, so the components must be laid out around
	 * clockSize / 2 before this is called.
	 */
	protected Bitmap getRealClockDial() {
		Bitmap bmpTmp = Bitmap.createBitmap(clockSize, clockSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpTmp);

		drawClock(canvas, false);

		return bmpTmp;
	}

	protected void initVectors(float centerX, float centerY){
		BaseAnimator.createHoursHand(handHours, centerX, centerY, clockLength);
		BaseAnimator.createMinutesHand(handMinutes, centerX, centerY, clockLength);

		// Each path is rebuilt from scratch, so repeated calls with a new centre leave no old
		// circles behind.
		outerCircle.path = new Path();
		outerCircle.path.addCircle(centerX, centerY, clockLength, Path.Direction.CW);
		// The outer rim's gradient runs over the lower half and the inner circle's over the upper
		// half, with swapped colour pairs.
		outerCircle.setShader(centerX, clockLength/2f+centerY, centerX, clockLength+centerY);

		innerCircle.path = new Path();
		innerCircle.path.addCircle(centerX, centerY, clockLength-outerCircleWidth, Path.Direction.CW);
		innerCircle.setShader(centerX, centerY - clockLength + outerCircleWidth, centerX, centerY - clockLength/2f);

		float diameter = clockLength * OUT_CIRCLE_DIAMETER_RATIO;

		middleOutCircle.path = new Path();
		middleOutCircle.path.addCircle(centerX, centerY, diameter, Path.Direction.CW);
		middleOutCircle.setShader(centerX, centerY - diameter, centerX, centerY + diameter);

		middleInCircle.path = new Path();
		middleInCircle.path.addCircle(centerX, centerY, diameter/2f, Path.Direction.CW);
		middleInCircle.setShader(centerX, centerY - diameter/2f, centerX, centerY + diameter / 2f);

		holeCircle.path = new Path();
		// Radius clockLength - 2 x outerCircleWidth leaves a ring of innerCircle one rim width
		// wide between the rim and the hole.
		holeCircle.path.addCircle(centerX, centerY, clockLength-outerCircleWidth*2f, Path.Direction.CW);

		outerCircleShadow.path = new Path();
		outerCircleShadow.path.addCircle(centerX, centerY, clockLength, Path.Direction.CW);


		// With clockLength 153.6, fraction is 16.896 and availableLength is 136.704; the 12 label
		// and the buds are placed at this shorter length.
		float fraction = clockLength * 0.11f;
		float availableLength = clockLength - fraction;
		textClock12.setPoints(centerX, centerY, availableLength, true, shadowSize);
		if (textDate != null && textDay != null) {
			textDay.setPoints(centerX, centerY, -clockLength / 3,  false, 0);
			// textDate is offset a further 1.1 text heights from textDay so the two lines do not
			// overlap.
			textDate.setPoints(centerX, centerY, -clockLength / 3 - textDay.getTextSize() * 1.1f, false, 0);
		}

		BaseAnimator.initClockBuds(clockBuds, centerX, centerY, clockLength, availableLength, shadowSize);

	}

	public void prepareWidget(RemoteViews widgetViews) {
		// Shows container 3 and hides container 2, then fills the views inside it.
		widgetViews.setViewVisibility(R.id.w_container2, View.GONE);
		widgetViews.setViewVisibility(R.id.w_container3, View.VISIBLE);

		updateLayout(widgetViews, R.id.w_clock2, R.id.w_minutes_circles2, R.id.w_date_container2, R.id.w_date3, R.id.w_date4);
	}

	@Override
	public void release() {}

	protected void updateLayout(RemoteViews widgetViews, int clock, int clockCircles, int dateContainer, int date3, int date4) {
		// Uses getMinutesCircles, which leaves the components centred on the small cap bitmap
		// until createBitmap calls initVectors again.
		widgetViews.setBitmap(clockCircles, "setImageBitmap", getMinutesCircles());

		// From Android 12 on, the AnalogClock takes its dial and hands as Icons (the layout's
		// drawables serve older versions).
		if (Build.VERSION.SDK_INT >= 31) {
			final BaseAnimator.GradientHolder holder = new BaseAnimator.GradientHolder();
			widgetViews.setIcon(clock, "setDial", getEmptyClockDial());
			widgetViews.setIcon(clock, "setHourHand", getHoursHand(holder));
			widgetViews.setIcon(clock, "setMinuteHand", getMinutesHand(holder));
		}

		if (textDate != null && textDay != null) {
			widgetViews.setViewVisibility(dateContainer, View.VISIBLE);
			widgetViews.setTextViewTextSize(date3, TypedValue.COMPLEX_UNIT_PX, textDate.getTextSize());
			widgetViews.setTextColor(date3, textDate.getTextColor());
			// With the 12-hour format null, the TextClock falls back to the 24-hour pattern, so
			// "EEEE" and "MMM d" apply in both time modes.
			widgetViews.setCharSequence(date3, "setFormat12Hour", null);
			widgetViews.setCharSequence(date3, "setFormat24Hour", "EEEE");

			widgetViews.setTextViewTextSize(date4, TypedValue.COMPLEX_UNIT_PX, textDay.getTextSize());
			widgetViews.setTextColor(date4, textDay.getTextColor());
			widgetViews.setCharSequence(date4, "setFormat12Hour", null);
			widgetViews.setCharSequence(date4, "setFormat24Hour", "MMM d");

		} else {
			widgetViews.setViewVisibility(dateContainer, View.GONE);
		}
	}
}

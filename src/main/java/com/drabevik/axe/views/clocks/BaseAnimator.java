/*
 * Draws an analog clock face on a Canvas and keeps its hands in step with wall-clock time.
 * ClockComponent, ClockHand and ClockText hold a path or text plus a Paint, and
 * createClockComponents fills them with geometry whenever the canvas size changes. onPaint either
 * reads the Calendar again (onRedraw) or advances the last-read angles by elapsed milliseconds
 * (onDraw); both paths end in drawClock. Subclasses must create the hands, circles, buds and texts
 * before the first paint, and init() must create holeCircle and the shared paints. Every shadow is
 * offset in the same screen direction, set by the 330° light origin.
 */
package com.drabevik.axe.views.clocks;

import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.utils.FontUtils;
import com.drabevik.drawer.DrawerAnimator;

import java.util.Calendar;

public abstract class BaseAnimator extends DrawerAnimator {

	/**
	 * A filled path with its own Paint and an optional shadow path. colorFrom and colorTo are the
	 * two ends of the linear gradient that setShader builds.
	 */
	public static class ClockComponent {
		public Paint paint;
		public Path path;
		public Path pathShadow;
		
		private int colorFrom;
		private int colorTo;

		public ClockComponent(int aColorFrom, int aColorTo) {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			colorFrom = aColorFrom;
			colorTo = aColorTo;
		}

		/**
		 * Uses the given Paint as is and leaves both gradient colors at 0. holeCircle is built
		 * this way, and this class never calls setShader on it.
		 */
		public ClockComponent(Paint aPaint) {
			paint = aPaint;
		}

		public void drawSelf(Canvas aCanvas) {
			aCanvas.drawPath(path, paint);
		}

		/**
		 * The shadow is drawn first so the component's own fill covers the part where the two
		 * overlap. Without a pathShadow, only the body is drawn.
		 */
		public void drawSelfWithShadow(Canvas aCanvas, Paint aPaint) {
			if (pathShadow != null)
				aCanvas.drawPath(pathShadow, aPaint);

			aCanvas.drawPath(path, paint);
		}

		/**
		 * CLAMP repeats the end colors beyond the two points, so only the span between the points
		 * shows a blend.
		 */
		public void setShader(float aX1, float aY1, float aX2, float aY2) {
			Shader aShader = new LinearGradient(
					aX1, aY1, 
					aX2, aY2, 
					colorFrom, colorTo, 
					Shader.TileMode.CLAMP);
			paint.setShader(aShader);
		}
	}

	/**
	 * The path is built pointing straight up from the center and is rotated only at draw time.
	 * This lets a single path serve every time of day.
	 */
	public static class ClockHand extends ClockComponent {
		private float startX;
		private float startY;
		private float gradientX1;
		private float gradientX2;
		private float gradientY;

		public ClockHand(int aColorFrom, int aColorTo) {
			super(aColorFrom, aColorTo);
		}

		/**
		 * The shadow offset is applied after the rotation, so it lives in the hand's own frame.
		 * Because the angle passed in is aDegrees − 330°, that rotation cancels out, and on screen
		 * the shadow always moves by (−sin330°, cos330°)·L. For example, with L=4 that is (2,
		 * 3.46), whatever the hand's angle.
		 */
		public void drawSelfWithShadow(Canvas aCanvas, double aLightOriginRad, float aDegrees, int aShadowLength, Paint aPaint) {
			float aSX = (float) sin(aLightOriginRad) * aShadowLength;
			float aSY = (float) cos(aLightOriginRad) * aShadowLength;
			aCanvas.save();
			aCanvas.rotate(aDegrees, startX, startY);
			aCanvas.translate(aSX, aSY);
			aCanvas.drawPath(path, aPaint);
			// Undoes the shadow offset so the hand itself is drawn at its true place. restore()
			// then drops the rotation.
			aCanvas.translate(-aSX, -aSY);
			aCanvas.drawPath(path, paint);
			aCanvas.restore();
		}

		/**
		 * aStartX and aStartY become the rotation pivot. The gradient runs horizontally at height
		 * aY1, from aX1 to aX2.
		 */
		public void init(Path aPath, float aStartX, float aStartY, float aX1, float aX2, float aY1) {
			path = aPath;
			startX = aStartX;
			startY = aStartY;
			gradientX1 = aX1;
			gradientX2 = aX2;
			gradientY = aY1;
		}

		public void setShader() {
			// The gradient runs across the hand's width, from the left edge to the right edge, and
			// not along its length.
			super.setShader(gradientX1, gradientY, gradientX2, gradientY);
		}

		/**
		 * Uses the two colors and two stop positions that getClockHandGradient wrote into the
		 * holder. The holder's arrays must each have two entries.
		 */
		public void setShader(GradientHolder aHolder) {
			Shader aShader = new LinearGradient(
					gradientX1, gradientY, 
					gradientX2, gradientY, 
					aHolder.colors, aHolder.coefs, 
					Shader.TileMode.CLAMP);
			paint.setShader(aShader);
		}
	}

	/**
	 * Builds a hand pointing up from the center. r is the full length, twistRadius is the part
	 * above the center, and rr is the tail below it. For the hours hand with aRadius=100: r=55.6,
	 * twistRadius=48.04, rr=7.56, and the half-width is 4.17.
	 */
	public static void createClockHand(ClockHand aHand, 
			float aCenterX, float aCenterY, float aRadius,
			float aRadiusCoef, float aTwistRadiusCoef,
			float aTwistHeightCoef, float aThicknessCoef,
			float aTwistThicknessCoef, float aDevideHandRadiusCoef) {

		float r = aRadius * aRadiusCoef;
		float twistRadius = r * aTwistRadiusCoef;
		float rr = r - twistRadius;
		float thickness = r * aThicknessCoef / 2;
		float twistThickness = r * aTwistThicknessCoef / 2;
		float devideHandRadius = rr * aDevideHandRadiusCoef;
		float rrr = rr - devideHandRadius;
		float x1 = aCenterX - thickness;
		float x2 = aCenterX + thickness;

		Path aPath = new Path();
		// Outline: left side from the tail up to the center, a taper to the narrow tip, a
		// half-ellipse across the tip, then back down the right side. The tip's height is
		// twistRadius·aTwistHeightCoef.
		aPath.moveTo(x1, aCenterY + devideHandRadius);
		aPath.lineTo(x1, aCenterY);
		aPath.lineTo(aCenterX - twistThickness, aCenterY - (twistRadius - twistRadius * aTwistHeightCoef));
		aPath.arcTo(
				new RectF(
						aCenterX - twistThickness, aCenterY - twistRadius,
						aCenterX + twistThickness, aCenterY - (twistRadius - twistRadius * aTwistHeightCoef)), 
				180, 180);
		aPath.lineTo(x2, aCenterY);
		aPath.lineTo(x2, aCenterY + devideHandRadius);
		// addArc starts a new contour, so the rounded tail is a separate half-ellipse below the
		// sides. It covers the lower half of the box from y+devideHandRadius−rrr to y+rr.
		aPath.addArc(
				new RectF(
						x1, aCenterY + devideHandRadius - rrr, 
						x2, aCenterY + rr), 
				0, 180);
		float gradientY = (aCenterY - twistRadius + r) / 2;
		aHand.init(aPath, aCenterX, aCenterY, x1, x2, gradientY);
	}

	public static void createHoursHand(ClockHand aHand, float aCenterX, float aCenterY, float aRadius) {
		createClockHand(aHand, aCenterX, aCenterY, aRadius, 0.556f, 0.864f, 0.035f, 0.15f, 0.040f, 0.57f);
	}

	public static void createMinutesHand(ClockHand aHand, float aCenterX, float aCenterY, float aRadius) {
		createClockHand(aHand, aCenterX, aCenterY, aRadius, 0.855f, 0.920f, 0.010f, 0.06f, 0.015f, 0.57f);
	}

	/**
	 * Output buffer for getClockHandGradient: two gradient colors and their two stop positions.
	 * Fields of this type are reused on every frame.
	 */
	public static class GradientHolder {
		public final int[] colors = new int[2];
		public final float[] coefs = new float[2];
	}

	/**
	 * A string drawn centered at (x, y), with an optional copy offset toward the shadow direction
	 * at (xs, ys).
	 */
	public static class ClockText {
		private float x;
		private float y;
		private float xs; //shadow
		private float ys; //shadow

		private String text;
		private Paint paint;
		private Paint shadowPaint;

		private int colorFrom;
		private int colorTo;

		/**
		 * Has no shadow paint and no gradient colors. It is only suitable for drawSelf and for
		 * setPoints with atTop false.
		 */
		public ClockText(String aText, Paint aPaint) {
			text = aText;
			paint = aPaint;
		}

		public ClockText(String aText, Paint aPaint, Paint aShadowPaint, int aColorFrom, int aColorTo) {
			text = aText;
			paint = aPaint;
			shadowPaint = aShadowPaint;
			colorFrom = aColorFrom;
			colorTo = aColorTo;
		}

		public void drawSelf(Canvas aCanvas) {
			aCanvas.drawText(text, x, y, paint);
		}

		public void drawSelfWithShadow(Canvas aCanvas, int aShadowLength) {
			aCanvas.drawText(text, xs, ys, shadowPaint);
			aCanvas.drawText(text, x, y, paint);
		}

		public int getTextColor() {
			return paint.getColor();
		}

		public float getTextSize() {
			return paint.getTextSize();
		}

		/**
		 * radius is the distance above the center; a negative value places the text below it. The
		 * baseline is pushed down by half the text height, so the glyphs sit roughly centered on
		 * that point.
		 */
		public void setPoints(float centerX, float centerY, float radius, boolean atTop, int aShadowLength) {
			float textHeight = (paint.descent() - paint.ascent()) / 2;
			// Only text at the top gets a vertical gradient over its upper half-height. Other
			// texts keep their plain paint color.
			if (atTop)
				paint.setShader(
						new LinearGradient(
								centerX, centerY - radius, 
								centerX, centerY - radius + textHeight,
								colorFrom, colorTo, 
								Shader.TileMode.CLAMP));

			x = centerX;
			y = centerY - radius + textHeight;

			// With a length of 0, xs and ys keep their earlier values. Such texts are drawn only
			// through drawSelf. The shadow is offset 1/1.8 as far as the hand shadows.
			if (aShadowLength > 0) {
				xs = centerX - (float) sin(LIGHT_ORIGIN_RAD) * aShadowLength / 1.8f;
				ys = y + (float) cos(LIGHT_ORIGIN_RAD) * aShadowLength / 1.8f;
			}
		}

		public void setText(String aText) {
			text = aText;
		}

		/**
		 * Keeps the shadow copy the same size so it lines up with the main text.
		 */
		public void setTextSize(float aTextSize) {
			paint.setTextSize(aTextSize);
			if (shadowPaint != null)
				shadowPaint.setTextSize(aTextSize);
		}
	}

	public static final String CLOCK_TEXT_12 = "12";
	public static final int SHADOW_COLOR = 571478032;

	/**
	 * These equal the aThicknessCoef values that createHoursHand and createMinutesHand pass.
	 */
	public static final float HOURS_HAND_WIDTH_RATIO = 0.15f;
	public static final float MINUTES_HAND_WIDTH_RATIO = 0.06f;

	private int canvasWidth = 0;
	private int canvasHeight = 0;
	/**
	 * When set, the next onPaint reads the Calendar again instead of extrapolating. It is set by a
	 * size change, onResume and onTimeChanged.
	 */
	private boolean doRedraw = false;
	private boolean showDateInClock = false;
	/**
	 * Wall-clock time of the last Calendar read. onDraw measures elapsed time from here.
	 */
	private long clockRedrawTime = 0;
	
	protected ClockHand hoursHand;
	protected ClockHand minutesHand;
	protected ClockHand secondsHand;
	protected ClockComponent middleCircle;
	protected ClockComponent outerCircle;
	protected ClockComponent innerCircle;
	protected ClockComponent holeCircle;
	protected ClockText textClock12;
	protected ClockText textDay;
	protected ClockText textDate;
	
	/**
	 * Hand angles from the last Calendar read, clockwise from 12 o'clock in degrees.
	 */
	private float hoursDegrees;
	private float minutesDegrees;
	private float secondsDegrees;
	
	private int maxShadowLength = 1;
	private Paint paintShadow;
	private Paint paintHollow;
	/**
	 * One slot for each hour mark except 12, which the "12" text takes instead. Subclasses must
	 * fill all 11 before initClockBuds runs.
	 */
	protected final ClockComponent[] clockBuds = new ClockComponent[11];
	private final Calendar calendar = Calendar.getInstance();
	private final GradientHolder gradientHolderH = new GradientHolder();
	private final GradientHolder gradientHolderM = new GradientHolder();
	
	/**
	 * Light comes from 330°, so LIGHT_ORIGIN_SIN is −0.5 and LIGHT_ORIGIN_COS is about 0.866.
	 */
	public static final int LIGHT_ORIGIN_DEG = 330;
	public static final double LIGHT_ORIGIN_RAD = toRadians(LIGHT_ORIGIN_DEG);
	public static final float LIGHT_ORIGIN_SIN = (float) sin(LIGHT_ORIGIN_RAD);
	public static final float LIGHT_ORIGIN_COS = (float) cos(LIGHT_ORIGIN_RAD);

	public BaseAnimator(Context aContext) {
		super(aContext);
	}

	/**
	 * Recomputes all geometry for a new canvas size. Every component field must already be
	 * non-null.
	 */
	private void createClockComponents(int aWidth, int aHeight, int aShadowLength) {
		float centerX = ((float) aWidth / 2);
		float centerY = ((float) aHeight / 2);
		// The face fits the shorter side. A 400×300 canvas gives radius 150, centered at (200,
		// 150).
		float radius = centerX < centerY ? centerX : centerY;

		createClockHand(secondsHand, centerX, centerY, radius, 0.900f, 0.883f, 0.010f, 0.017f, 0.004f, 0.92f);
		secondsHand.setShader();
		float outerRadius = 0.025f * radius;
		// Adds the hub disc to the seconds hand's path, so the hub rotates and casts a shadow with
		// the hand.
		secondsHand.path.addCircle(centerX, centerY, outerRadius, Path.Direction.CW);

		createMinutesHand(minutesHand, centerX, centerY, radius);
		createHoursHand(hoursHand, centerX, centerY, radius);

		float middleRadius = outerRadius / 2;
		middleCircle.path = new Path();
		middleCircle.path.addCircle(centerX, centerY, middleRadius, Path.Direction.CW);
		middleCircle.setShader(
				centerX, centerY - middleRadius, 
				centerX, centerY + middleRadius);

		float innerRadius = radius * 0.02f;
		outerCircle.path = new Path();
		outerCircle.path.addCircle(centerX, centerY, radius, Path.Direction.CW);
		outerCircle.setShader(
				centerX, centerY + radius / 2, 
				centerX, centerY + radius);

		innerCircle.path = new Path();
		innerCircle.path.addCircle(centerX, centerY, radius - innerRadius, Path.Direction.CW);
		innerCircle.setShader(
				centerX, centerY - radius + innerRadius, 
				centerX, centerY - radius / 2);

		holeCircle.path = new Path();
		// Slightly smaller than innerCircle. Its CLEAR paint punches out the middle and leaves a
		// two-band rim.
		holeCircle.path.addCircle(centerX, centerY, radius - 2 * innerRadius, Path.Direction.CW);

		// With radius 100: "12" is 13 high at 89 above the center. The day label is about 10.8
		// high at 40 below, and the date is about 7.2 high at about 51.9 below.
		float textDistanceFromCenter = radius - radius * 0.110f;
		float txt12Size = radius * 0.13f;

		textClock12.setTextSize(txt12Size);
		textClock12.setPoints(centerX, centerY, textDistanceFromCenter, true, aShadowLength);

		float dayDistanceFromCenter = 0f - radius / 2.5f;
		float dayTextSize = txt12Size / 1.20f;
		textDay.setTextSize(dayTextSize);
		textDay.setPoints(centerX, centerY, dayDistanceFromCenter, false, 0);
		textDate.setTextSize(txt12Size / 1.8f);
		textDate.setPoints(centerX, centerY, dayDistanceFromCenter - dayTextSize * 1.1f, false, 0);

		initClockBuds(clockBuds, centerX, centerY, radius, textDistanceFromCenter, aShadowLength);
	}

	/**
	 * Layering order: rim, "12" and date texts, hour buds, then the hours, minutes and seconds
	 * hands, with the center dot on top.
	 */
	private void drawClock(Canvas aCanvas, 
			float hoursDegrees, float minutesDegrees, float secondsDegrees, 
			int aWidth, int aHeight) {
		//===================FIRST===============================================
		aCanvas.saveLayer(0, 0, aWidth, aHeight, paintHollow, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		// These draw into an offscreen layer, so the CLEAR hole erases only the rim's own pixels.
		// It does not touch what the canvas already held beneath. restore() then composites the
		// ring.
		outerCircle.drawSelf(aCanvas);
		innerCircle.drawSelf(aCanvas);
		holeCircle.drawSelf(aCanvas);

		aCanvas.restore();

		//===================SECOND==============================================
		textClock12.drawSelfWithShadow(aCanvas, maxShadowLength);
		if (showDateInClock) {
			textDay.drawSelf(aCanvas);
			textDate.drawSelf(aCanvas);
		}
		for (ClockComponent comp : clockBuds) 
			comp.drawSelfWithShadow(aCanvas, paintShadow);

		//----hours
		double lightOriginRad = toRadians(hoursDegrees % 360 - LIGHT_ORIGIN_DEG);
		getClockHandGradient(gradientHolderH, lightOriginRad);
		hoursHand.setShader(gradientHolderH);
		hoursHand.drawSelfWithShadow(aCanvas, lightOriginRad, hoursDegrees, maxShadowLength, paintShadow);

		//----minutes
		lightOriginRad = toRadians(minutesDegrees % 360 - LIGHT_ORIGIN_DEG);
		getClockHandGradient(gradientHolderM, lightOriginRad);
		minutesHand.setShader(gradientHolderM);
		minutesHand.drawSelfWithShadow(aCanvas, lightOriginRad, minutesDegrees, maxShadowLength, paintShadow);

		//----seconds
		lightOriginRad = toRadians(secondsDegrees % 360 - LIGHT_ORIGIN_DEG);
		// The seconds hand keeps the fixed two-color shader set in createClockComponents.
		secondsHand.drawSelfWithShadow(aCanvas, lightOriginRad, secondsDegrees, maxShadowLength, paintShadow);

		// Drawn last so the center dot covers where the hands meet.
		middleCircle.drawSelf(aCanvas);
	}

	protected abstract int getClockHoursColorDark();

	protected abstract int getClockHoursColorLight();

	protected abstract int getClockHoursGradientHalfLevels();

	private void getClockHandGradient(GradientHolder aHolder, double aLightOriginRad) {
		getClockHandGradient(aHolder, aLightOriginRad, 
				getClockHoursColorLight(), 
				getClockHoursColorDark(), 
				getClockHoursGradientHalfLevels());
	}

	protected abstract int getMaxShadowLength();

	/**
	 * Creates the shared shadow and layer paints and holeCircle. These must exist before the first
	 * drawClock.
	 */
	protected void init() {
		setRunType(2);

		paintShadow = new Paint();
		paintShadow.setAntiAlias(true);
		paintShadow.setDither(true);
		paintShadow.setColor(SHADOW_COLOR);

		Paint paintClear = new Paint();
		paintClear.setAntiAlias(true);
		paintClear.setDither(true);
		paintClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		paintHollow = new Paint();

		holeCircle = new ClockComponent(paintClear);
	}

	/**
	 * Must run before onTimeChanged, because that method writes to textDay and textDate.
	 */
	protected void initTextComponents(int colorFrom, int colorTo, int dayColor) {
		Context context = getContext();
		Typeface aFont = FontUtils.getRobotoRegular(context);
		Paint aPaint = new Paint();
		aPaint.setAntiAlias(true);
		aPaint.setDither(true);
		aPaint.setTextAlign(Paint.Align.CENTER);
		aPaint.setTypeface(aFont);

		Paint aShadowPaint = new Paint();
		aShadowPaint.setAntiAlias(true);
		aShadowPaint.setDither(true);
		aShadowPaint.setTextAlign(Paint.Align.CENTER);
		aShadowPaint.setTypeface(aFont);
		aShadowPaint.setColor(SHADOW_COLOR);

		textClock12 = new ClockText(BaseAnimator.CLOCK_TEXT_12, aPaint, aShadowPaint, colorFrom, colorTo);

		// Copies are used so that changing the day color or size does not alter the "12" paint,
		// and the two date texts do not share one paint.
		Paint dayPaint = new Paint(aPaint);
		dayPaint.setColor(dayColor);
		textDay = new ClockText(AppSettings.getClockDay(System.currentTimeMillis()), dayPaint);
		textDate = new ClockText(AppSettings.getClockDate(context, System.currentTimeMillis()), new Paint(dayPaint));
	}

	/**
	 * Rates per millisecond: hours 6/720000 (360° per 12 h), minutes 6/60000 (360° per hour),
	 * seconds 6/1000 (360° per minute). Angles can grow past 360°; rotation and the % 360 in
	 * drawClock both accept that.
	 */
	private void onDraw(Canvas aCanvas, long aTimePassed, int aWidth, int aHeight) {
		float hours = hoursDegrees + aTimePassed * (6f / 720000f);
		float minutes = minutesDegrees + aTimePassed * (6f / 60000f);
		float seconds = secondsDegrees + aTimePassed * (6f / 1000f);
		drawClock(aCanvas, hours, minutes, seconds, aWidth, aHeight);
	}

	@Override
	protected void onPaint(Canvas aCanvas, long time, int aWidth, int aHeight) {
		// A zero-sized canvas gives no radius, so nothing is built or drawn.
		if (aWidth <= 0 || aHeight <= 0)
			return;

		long now = System.currentTimeMillis();
		super.onPaint(aCanvas, now, aWidth, aHeight);

		// Geometry depends on the size, so it is rebuilt only when the size changes. The shadow
		// length is read again at that point.
		if (canvasWidth != aWidth || canvasHeight != aHeight) {
			canvasWidth = aWidth;
			canvasHeight = aHeight;

			maxShadowLength = getMaxShadowLength();
			createClockComponents(canvasWidth, canvasHeight, maxShadowLength);
			doRedraw = true;
		}

		if (doRedraw) {
			clockRedrawTime = now;
			onRedraw(aCanvas, now, aWidth, aHeight);
		} else
			onDraw(aCanvas, now - clockRedrawTime, aWidth, aHeight);
	}

	@Override
	public void onResume() {
		super.onResume();
		doRedraw = true;
	}

	/**
	 * Example at 3:15:30.000: seconds=30000 ms, minutes=930000 ms, hours=11730000 ms. These give
	 * 180°, 93° and 97.75°.
	 */
	private void onRedraw(Canvas aCanvas, long aTime, int aWidth, int aHeight) {
		calendar.setTimeInMillis(aTime);
		int seconds = calendar.get(Calendar.SECOND) * 1000;
		seconds += calendar.get(Calendar.MILLISECOND);
		int minutes = seconds;
		minutes += calendar.get(Calendar.MINUTE) * 60 * 1000;
		int hours = minutes;
		// Calendar.HOUR counts 0–11, so noon and midnight both give 0°.
		hours += calendar.get(Calendar.HOUR) * 60 * 60 * 1000;

		hoursDegrees = hours * (6f / 720000f);
		minutesDegrees = minutes * (6f / 60000f);
		secondsDegrees = seconds * (6f / 1000f);

		drawClock(aCanvas, hoursDegrees, minutesDegrees, secondsDegrees, aWidth, aHeight);
	}

	/**
	 * Refreshes the date labels and forces a fresh Calendar read on the next paint.
	 */
	public void onTimeChanged(Context aContext, Intent aIntent) {
		doRedraw = true;
		textDay.setText(AppSettings.getClockDay(System.currentTimeMillis()));
		textDate.setText(AppSettings.getClockDate(aContext, System.currentTimeMillis()));
	}

	public void setShowDateInClock(boolean aShowDate) {
		showDateInClock = aShowDate;
	}

	/**
	 * Below |sin| 0.15 the light end is lowered and the dark end raised by a multiple of a fixed
	 * constant. The multiple is aSteps minus the truncated |sin|/step. With aSteps=30 the step is
	 * 0.005, so sin 0.05 gives 20 multiples and sin 0 gives 30. When sin is negative, the two ends
	 * swap places.
	 */
	public static void getClockHandGradient(GradientHolder aHolder, double aLightOriginRad, int aColor1, int aColor2, int aSteps) {
		int color1, color2;
		float sinHour = (float) sin(aLightOriginRad);
		float step = 0.15f / aSteps;
		if (sinHour >= 0) {
			if (sinHour <= 0.15) {
				float coef = sinHour / step;
				int offset = 65793 * (aSteps - (int) coef);
				color1 = aColor1 - offset; 
				color2 = aColor2 + offset; 
			} else {
				color1 = aColor1;
				color2 = aColor2;
			}
		} else {
			if (sinHour >= -0.15) {
				float coef = sinHour / step;
				int offset = 65793 * (aSteps + (int) coef);
				color1 = aColor2 + offset; 
				color2 = aColor1 - offset; 
			} else {
				color1 = aColor2;
				color2 = aColor1;
			}
		}
		aHolder.colors[0] = color1;
		aHolder.colors[1] = color2;
		// Stops shift by sin·0.22. For example, sin 0.5 gives stops [0.11, 1], and sin −0.5 gives
		// [0, 0.89].
		float x = sinHour * 0.22f;
		if (x > 0) {
			aHolder.coefs[0] = x;
			aHolder.coefs[1] = 1;
		} else {
			aHolder.coefs[0] = 0;
			aHolder.coefs[1] = 1 + x;
		}
	}

	/**
	 * Places the 11 hour dots on a circle just inside aDistanceFromCenter. Each dot is built at 12
	 * o'clock and then rotated.
	 */
	public static void initClockBuds(ClockComponent[] aComponents, float centerX, float centerY, float radius, float aDistanceFromCenter, int aShadowLength) {
		float budRadius = 0.019f * radius;
		float smallBudRadius = 0.012f * radius;
		float mOffsetRadius = aDistanceFromCenter - budRadius;

		Matrix aMatrix = new Matrix();
		Matrix aMatrixInvert = new Matrix();
		float x = LIGHT_ORIGIN_SIN * budRadius;
		float y = LIGHT_ORIGIN_COS * budRadius;
		float xs = LIGHT_ORIGIN_SIN * smallBudRadius;
		float ys = LIGHT_ORIGIN_COS * smallBudRadius;
		int i = 0;
		// Runs from 30° to 330° in 30° steps, which is 11 passes that fill indices 0–10. 90°, 180°
		// and 270° land on indices 2, 5 and 8.
		for (int aDeg = 30; aDeg < 360; aDeg += 30) {
			aMatrix.setRotate(aDeg, centerX, centerY);
			aMatrixInvert.setRotate(aDeg, centerX, centerY);
			// The shadow matrix rotates the dot and then shifts it in screen space. This is the
			// same fixed (−sin, cos)·length direction as the hand and text shadows.
			aMatrixInvert.postTranslate(-LIGHT_ORIGIN_SIN * aShadowLength, LIGHT_ORIGIN_COS * aShadowLength);

			final double aRad = Math.toRadians(aDeg);
			final float currentX = (float) Math.sin(aRad);
			final float currentY = (float) Math.cos(aRad);

			aComponents[i].path = new Path();
			aComponents[i].pathShadow = new Path();
			// The quarter-hour marks use the larger radius of 0.019·radius; all other marks use
			// 0.012·radius.
			if (aDeg % 90 == 0) {
				aComponents[i].path.addCircle(centerX, centerY - mOffsetRadius, budRadius, Path.Direction.CW);
				aComponents[i].path.transform(aMatrix);

				aComponents[i].pathShadow.addCircle(centerX, centerY - mOffsetRadius, budRadius, Path.Direction.CW);
				aComponents[i].pathShadow.transform(aMatrixInvert);

				final float aX = centerX + currentX * mOffsetRadius;
				final float aY = centerY - currentY * mOffsetRadius;
				// The gradient crosses the dot's diameter along the light direction. It starts at
				// the center plus (sin, −cos)·budRadius and ends at the opposite point.
				aComponents[i].setShader(aX + x, aY - y, aX + x * -1, aY - y * -1);
			} else {
				aComponents[i].path.addCircle(centerX, centerY - mOffsetRadius, smallBudRadius, Path.Direction.CW);
				aComponents[i].path.transform(aMatrix);

				aComponents[i].pathShadow.addCircle(centerX, centerY - mOffsetRadius, smallBudRadius, Path.Direction.CW);
				aComponents[i].pathShadow.transform(aMatrixInvert);

				final float aX = centerX + currentX * mOffsetRadius;
				final float aY = centerY - currentY * mOffsetRadius;
				aComponents[i].setShader(aX + xs, aY - ys, aX + xs * -1, aY - ys * -1);
			}

			i++;
		}
	}
}

/*
 * Dark color scheme for the analog clock: supplies the colors and gradient steps that
 * BaseAnimator's abstract getters ask for. It also creates every hand, circle, bud and text
 * component once the parent's initComponents has run.
 */
package com.drabevik.axe.views.clocks;

import android.content.Context;

public class DarkAnalogClockDrawer extends AnalogClockController {
	public static final int CLOCK_HOURS_COLOR_LIGHT = -1315861;
	public static final int CLOCK_HOURS_COLOR_DARK = -5263441;

	public static final int CLOCK_MAIN_BUD_DARK = -4013374;
	public static final int CLOCK_MAIN_BUD_LIGHT = -1;
	
	private static final int CLOCK_SECONDS_COLOR_LIGHT = -13390377;
	private static final int CLOCK_SECONDS_COLOR_DARK = -14768685;
	
	private static final int CLOCK_MINOR_BUD_LIGHT = -10329502;
	private static final int CLOCK_MINOR_BUD_DARK = -11316397;
	
	public static final int CLOCK_TEXT_12_LIGHT = -1;
	public static final int CLOCK_TEXT_12_DARK = -2171170;
	
	public static final int OUTER_CIRCLES_LIGHT = -1;
	public static final int OUTER_CIRCLES_DARK = -3289651;
	
	
	public DarkAnalogClockDrawer(Context aContext, IClockHolder aHolder) {
		super(aContext, aHolder);
	}

	@Override
	protected int getClockHoursColorDark() {
		return CLOCK_HOURS_COLOR_DARK;
	}


	@Override
	protected int getClockHoursColorLight() {
		return CLOCK_HOURS_COLOR_LIGHT;
	}


	@Override
	protected int getClockHoursGradientHalfLevels() {
		return 30;
	}

	@Override
	protected int getCustomTextColor() {
		return 0xffe9e9e9;
	}


	/**
	 * Components are created after super.initComponents, and they must all exist before the first
	 * paint builds their geometry.
	 */
	@Override
	public void initComponents(int aLeft, int aTop, boolean aUpdateTime) {
		super.initComponents(aLeft, aTop, aUpdateTime);

		secondsHand = new ClockHand(CLOCK_SECONDS_COLOR_LIGHT, CLOCK_SECONDS_COLOR_DARK);
		minutesHand = new ClockHand(CLOCK_HOURS_COLOR_LIGHT, CLOCK_HOURS_COLOR_DARK);
		hoursHand = new ClockHand(CLOCK_HOURS_COLOR_LIGHT, CLOCK_HOURS_COLOR_DARK);
		middleCircle = new ClockComponent(CLOCK_HOURS_COLOR_LIGHT, CLOCK_HOURS_COLOR_DARK);
		outerCircle = new ClockComponent(OUTER_CIRCLES_LIGHT, OUTER_CIRCLES_DARK);
		// Reverses the outer ring's colors, so the two bands shade in opposite directions.
		innerCircle = new ClockComponent(OUTER_CIRCLES_DARK, OUTER_CIRCLES_LIGHT);
		
		for (int i = 0; i < 11; i++) {
			// Indices 2, 5 and 8 are the buds at 3, 6 and 9 o'clock, which initClockBuds draws
			// larger.
			if (i == 2 || i == 5 || i == 8)
				clockBuds[i] = new ClockComponent(CLOCK_MAIN_BUD_LIGHT, CLOCK_MAIN_BUD_DARK);
			else
				clockBuds[i] = new ClockComponent(CLOCK_MINOR_BUD_LIGHT, CLOCK_MINOR_BUD_DARK);
		}

		// The day and date labels use the same color that getCustomTextColor returns.
		initTextComponents(CLOCK_TEXT_12_LIGHT, CLOCK_TEXT_12_DARK, 0xffe9e9e9);
	}
}

/*
 * Gives the analog clock its light-theme colours. The colour hooks of the base controller return
 * fixed ARGB values. initComponents first runs the base setup, then builds new hands, circles,
 * buds and text components. Each of these takes a light and a dark colour.
 */
package com.drabevik.axe.views.clocks;

import android.content.Context;

public class LightAnalogClockDrawer extends AnalogClockController {

	private final static int OUTER_CIRCLES_DARK	= 0xFF000000;
	private final static int OUTER_CIRCLES_LIGHT	= 0xFF222222;

	private final static int CLOCK_SECONDS_COLOR_DARK	= 0xFF1EA5D3;
	private final static int CLOCK_SECONDS_COLOR_LIGHT	= 0xFF33ADD7;
	private final static int CLOCK_BUD_DARK		= 0xFF050505;
	private final static int CLOCK_BUD_LIGHT		= 0xFF747474;
	private final static int CLOCK_HOURS_COLOR_DARK	= 0xFF141414;
	private final static int CLOCK_HOURS_COLOR_LIGHT	= 0xFF323232;

	private final static int CLOCK_TEXT_12_DARK		= 0xFF030303;
	private final static int CLOCK_TEXT_12_LIGHT	= 0xFF454545;

	
	public LightAnalogClockDrawer(Context ctx, IClockHolder holder) {
		super(ctx, holder);
	}

	@Override
	protected int getClockHoursColorLight() {
		return CLOCK_HOURS_COLOR_LIGHT;
	}

	@Override
	protected int getClockHoursColorDark() {
		return CLOCK_HOURS_COLOR_DARK;
	}

	@Override
	protected int getClockHoursGradientHalfLevels() {
		return 15;
	}

	@Override
	protected int getCustomTextColor() {
		return 0xFF292929;
	}
	
	@Override
	public void initComponents( final int width, final int height, final boolean animateHands ) {

		// Runs before the assignments below, so the components built here replace any that the
		// base setup put in the same fields.
		super.initComponents(width, height, animateHands);
		
		secondsHand		= new BaseAnimator.ClockHand(CLOCK_SECONDS_COLOR_LIGHT, CLOCK_SECONDS_COLOR_DARK);
		
		minutesHand		= new BaseAnimator.ClockHand(CLOCK_HOURS_COLOR_LIGHT, CLOCK_HOURS_COLOR_DARK);
		
		hoursHand			= new BaseAnimator.ClockHand(CLOCK_HOURS_COLOR_LIGHT, CLOCK_HOURS_COLOR_DARK);
		// The middle circle reuses the hour-hand colour pair.
		middleCircle	= new BaseAnimator.ClockComponent(CLOCK_HOURS_COLOR_LIGHT, CLOCK_HOURS_COLOR_DARK);		
		
		
		outerCircle		= new BaseAnimator.ClockComponent(OUTER_CIRCLES_LIGHT, OUTER_CIRCLES_DARK);		
		// Takes the outer pair in reverse order, so its light and dark slots hold the opposite
		// colours to the outer circle's.
		innerCircle		= new BaseAnimator.ClockComponent(OUTER_CIRCLES_DARK, OUTER_CIRCLES_LIGHT);

		// Fills indices 0 through 10 only, so clockBuds needs at least 11 slots or this throws
		// ArrayIndexOutOfBoundsException.
		for( int i = 0 ; i < 11 ; i++ )
			clockBuds[ i ] = new BaseAnimator.ClockComponent(CLOCK_BUD_LIGHT, CLOCK_BUD_DARK);
		
		// The third argument is the same value that getCustomTextColor returns.
		initTextComponents( CLOCK_TEXT_12_LIGHT, CLOCK_TEXT_12_DARK, 0xFF292929 );
		
	}
}

/*
 * Gives the digital clock its light theme. Each override hands the base controller a fixed
 * palette, the name prefixes for saved digit bitmaps, or the Roboto Light typeface. Every getter
 * builds a new array on each call, so a caller that changes the result does not affect later
 * calls.
 */
package com.drabevik.axe.views.clocks;

import android.content.Context;
import android.graphics.Typeface;

import com.drabevik.axe.utils.FontUtils;

public class LightDigitalClock extends DigitalClockController {

	private static final String BITMAPS_LARGE_PRE	= "buf_large_light_";
	private static final String BITMAPS_SMALL_PRE	= "buf_small_light_";
	
	public LightDigitalClock( final Context ctx, IClockHolder holder ) {
		super(ctx, holder);
	}

	@Override
	protected int[] getLargeDigitInnerColors() {
		return new int[]{ 0xFF555555, 0xFF2C2C2C, 0xFF222222 };
	}
	
	@Override
	protected int[] getSmallDigitInnerColors() {
		return new int[]{ 0xFF656565, 0xFF303030, 0xFF1E1E1E };
	}

	@Override
	protected int[] getDateViewColors() {
		return new int[]{ 0xFF131313, 0xFF777777 };
	}

	@Override
	protected int[] getAmPmInnerColors() {
		return new int[]{ 0xFFD0D0D0, 0xFFC5C5C5, 0xFFC3C3C3 };
	}
	
	@Override
	protected String[] getSavedBitmapsPrefix() {
		// Order is large prefix first, small prefix second.
		return new String[]{ BITMAPS_LARGE_PRE, BITMAPS_SMALL_PRE };
	}
	
	
	
	@Override
	protected int[] getDot1InnerColors() {
		return new int[]{ 0xFF565656, 0xFF282828 };
	}
	@Override
	protected int[] getDot1OuterColors() {
		// Both entries are 0, which is fully transparent in ARGB notation; the same holds for the
		// second dot.
		return new int[]{ 0, 0 };
	}
	@Override
	protected int[] getDot2InnerColors() {
		return new int[]{ 0xFF565656, 0xFF282828 };
	}
	@Override
	protected int[] getDot2OuterColors() {
		return new int[]{ 0, 0 };
	}
	
	@Override
	protected Typeface getClockTypeface( final Context ctx ) {
		return FontUtils.getRobotoLightTypeface( ctx );
	}
}

/*
 * Dark theme for the digital clock: returns the typeface, gradient color arrays and saved-bitmap
 * name prefixes that DigitalClockController asks for. Each getter builds a new array on every
 * call, so callers may keep or change what they receive.
 */
package com.drabevik.axe.views.clocks;

import android.content.Context;
import android.graphics.Typeface;

import com.drabevik.axe.utils.FontUtils;

public class DarkDigitalClock extends DigitalClockController {
	private static final String BITMAPS_LARGE_PRE = "buf_large_dark_";
	private static final String BITMAPS_SMALL_PRE = "buf_small_dark_";
	
	public DarkDigitalClock(Context aContext, IClockHolder aHolder) {
		super(aContext, aHolder);
	}

	@Override
	protected int[] getAmPmInnerColors() {
		return new int[] { 0xff7a7a7a, 0xff646464, 0xff686868 };
	}

	@Override
	protected Typeface getClockTypeface(Context aContext) {
		return FontUtils.getRobotoThinTypeface(aContext);
	}

	@Override
	protected int[] getDateViewColors() {
		return new int[] { 0xff868686, 0xff4b4b4b };
	}

	@Override
	protected int[] getDot1InnerColors() {
		return new int[] { 0xffc9c9c9, 0xffc9c9c9 };
	}

	/**
	 * An alpha of 0 in Android ARGB makes both outer dot colors fully transparent.
	 */
	@Override
	protected int[] getDot1OuterColors() {
		return new int[] { 0x00000000, 0x00000000 };
	}

	@Override
	protected int[] getDot2InnerColors() {
		return new int[] { 0xffc9c9c9, 0xffc9c9c9 };
	}

	@Override
	protected int[] getDot2OuterColors() {
		return new int[] { 0x00000000, 0x00000000 };
	}

	@Override
	protected int[] getLargeDigitInnerColors() {
		return new int[] { 0xffd1d1d1, 0xffa1a1a1, 0xffb1b1b1 };
	}
	
	/**
	 * The large-digit prefix comes first and the small-digit prefix second. Both end in "dark_" so
	 * their names differ from another theme's.
	 */
	@Override
	protected String[] getSavedBitmapsPrefix() {
		return new String[] { BITMAPS_LARGE_PRE, BITMAPS_SMALL_PRE };
	}

	@Override
	protected int[] getSmallDigitInnerColors() {
		return new int[] { 0xffcbcbcb, 0xff9d9d9d, 0xffb0b0b0 };
	}
}

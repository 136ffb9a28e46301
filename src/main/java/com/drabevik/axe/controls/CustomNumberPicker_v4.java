/*
 * Caps the velocity read from a VelocityTracker at a seventh of the platform's scaled maximum
 * fling velocity, and hands the vertical component to the base picker through
 * computeCurrentVelocity.
 */
package com.drabevik.axe.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class CustomNumberPicker_v4 extends CustomNumberPicker {
	
	private static final int SELECTOR_MAX_FLING_VELOCITY_ADJUSTMENT = 7;
	private int maxFlingVelocity;
	
	public CustomNumberPicker_v4(final Context context, final Drawable selBG, final Drawable selDivider, 
								 final int textSize, final Typeface typeface) {
		super(context, selBG, selDivider, textSize, typeface);
		// Computed once per instance from the context's ViewConfiguration; e.g. a scaled maximum
		// of 8000 gives a cap of 1142 after integer division.
		maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity() / SELECTOR_MAX_FLING_VELOCITY_ADJUSTMENT;
	}
	
	@Override
	protected int computeCurrentVelocity(final VelocityTracker tracker) {
		// A units value of 1000 makes the Y velocity pixels per second, clamped to the cap.
		tracker.computeCurrentVelocity(1000, maxFlingVelocity);
		return (int) tracker.getYVelocity();
	}
	
}

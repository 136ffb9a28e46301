/*
 * Overrides how the base picker reads a touch action, returning getActionMasked(), which strips
 * the pointer-index bits that a multi-touch event carries in its raw action value.
 */
package com.drabevik.axe.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

public class CustomNumberPicker_v8 extends CustomNumberPicker_v4 {
	
	public CustomNumberPicker_v8(final Context context, final Drawable selBG, final Drawable selDivider,
										 final int textSize, final Typeface typeface) {
		super(context, selBG, selDivider, textSize, typeface);
	}
	
	@Override
	protected int extractAction(final MotionEvent event) {
		return event.getActionMasked();
	}
	
}

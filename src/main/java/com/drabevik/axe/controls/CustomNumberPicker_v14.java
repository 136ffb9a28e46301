/*
 * Extends the v8 picker so its accessibility events report the base CustomNumberPicker class name,
 * are marked scrollable, and carry a scroll position and range built from the picker's values.
 */
package com.drabevik.axe.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.accessibility.AccessibilityEvent;

public class CustomNumberPicker_v14 extends CustomNumberPicker_v8 {

	public CustomNumberPicker_v14(final Context context, final Drawable selBG, final Drawable selDivider,
								  final int textSize, final Typeface typeface) {
		super(context, selBG, selDivider, textSize, typeface);
	}
	
	@Override
	public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(CustomNumberPicker.class.getName());
		event.setScrollable(true);
		// The offset is the distance from the minimum times the row height; e.g. min 0, value 3
		// and height 40 give 120, and max 10 gives a max scroll of 400.
		event.setScrollY((getValue() - getMinValue()) * mSelectorElementHeight);
		event.setMaxScrollY((getMaxValue() - getMinValue()) * mSelectorElementHeight);
	}
	
}

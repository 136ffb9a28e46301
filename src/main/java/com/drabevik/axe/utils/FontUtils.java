/*
 * Lazily creates and keeps three typefaces from the platform's sans-serif families, and adds
 * helpers that set the regular face on a TextView or attach size and color spans to a range of
 * text.
 */
package com.drabevik.axe.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

/**
 * Roboto faces, taken from the platform's sans-serif families (Roboto on API 21+), cached because
 * clocks and widgets ask for them from many threads.
 */
public final class FontUtils {
	private static Typeface regular, thin, light;
	
	public static Typeface getRobotoRegular(Context ctx) {
		// Created on the first call and returned again afterwards.
		if(regular == null) regular = Typeface.create("sans-serif", Typeface.NORMAL);
		return regular;
	}
	
	public static Typeface getRobotoThinTypeface(Context ctx) {
		if(thin == null) thin = Typeface.create("sans-serif-thin", Typeface.NORMAL);
		return thin;
	}
	
	public static Typeface getRobotoLightTypeface(Context ctx) {
		if(light == null) light = Typeface.create("sans-serif-light", Typeface.NORMAL);
		return light;
	}
	
	public static void setTypeface(Context ctx, TextView view, int style) {
		// Passing style keeps bold or italic requests on top of the regular family.
		view.setTypeface(getRobotoRegular(ctx), style);
	}
	
	public static void resizeText(Spannable text, float relativeSize, int start, int end) {
		// Exclusive-exclusive spans don't grow over text inserted at start or end; end is
		// exclusive, so start 0 and end 2 cover two characters.
		text.setSpan(new RelativeSizeSpan(relativeSize), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	public static void colorText(Spannable text, int color, int start, int end) {
		text.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}

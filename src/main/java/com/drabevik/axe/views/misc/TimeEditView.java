/*
 * Shows a time as a horizontal row of separate hour and minute digit views around a fixed colon,
 * followed by an AM/PM label. setTime updates each digit on its own: -1 shows a grey dash as a
 * placeholder. For the hour-tens digit only, -2 hides it but keeps its space. The AM/PM view is
 * handed out through getAmPm, and callers set its text themselves.
 */
package com.drabevik.axe.views.misc;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrano.helper.Res;
import com.drabevik.axe.utils.FontUtils;

public class TimeEditView extends LinearLayout {

	private TextView hoursTens;
	private TextView hoursOnes;
	private TextView minutesTens;
	private TextView minutesOnes;
	private TextView ampm;

	
	public TimeEditView(Context context, Res r) {
		super(context);
		
		setOrientation( LinearLayout.HORIZONTAL );
		
		buildInterface(r);
	}
	
	private void buildInterface(Res r) {
		
		Context ctx = getContext();
		
		Typeface font = FontUtils.getRobotoRegular(ctx);
		
		hoursTens 	= createView(ctx, font, r);
		
		addView(hoursTens);

		hoursOnes 	= createView(ctx, font, r);
		addView(hoursOnes);


		// The colon view is not kept in a field, so setTime never changes it.
		final TextView tmp = createView(ctx, font, r);
		tmp.setText( ":" );
		addView(tmp);
		
		minutesTens 	= createView(ctx, font, r);
		addView(minutesTens);

		minutesOnes 	= createView(ctx, font, r);
		addView(minutesOnes);

		
		// Passing null skips the 36 size call inside createView; the next line applies 14 instead.
		ampm = createView(ctx, font, null);
		
		r.ts(ampm, 14);
		
		ampm.setText( "--" );
		addView(ampm);
	}
	
	public static final int COLOR_GREY		= 0x55FFFFFF;
	public static final int COLOR_WHITE		= 0xFFFFFFFF;	
	
	
	/**
	 * Each argument is one digit or a sentinel. For example, 9:05 with the hour-tens hidden is
	 * setTime(-2, 9, 0, 5). Values go through %d, so any number above 9 shows several characters
	 * in one cell.
	 */
	public void setTime( int ht, int ho, int mt, int mo ) {
		
		if( hoursTens != null )
			if( ht == -2 ) {
				
				hoursTens.setVisibility(View.INVISIBLE);
				
			} else if( ht == -1 ) {
				
				// Sets VISIBLE explicitly so that a cell hidden by an earlier -2 shows again; the
				// other three digits never change visibility.
				hoursTens.setText("-");
				hoursTens.setTextColor(COLOR_GREY);
				hoursTens.setVisibility(View.VISIBLE);
				
			} else {
				
				hoursTens.setText(String.format("%d", ht));
				hoursTens.setTextColor(COLOR_WHITE);
				hoursTens.setVisibility(View.VISIBLE);
					
			}
		
		if( hoursOnes != null )
			if( ho == -1 ) {
				
				hoursOnes.setText("-");
				hoursOnes.setTextColor(COLOR_GREY);
				
			} else {
				
				hoursOnes.setText(String.format("%d", ho));
				hoursOnes.setTextColor(COLOR_WHITE);
				
			}
		
		if( minutesTens != null )
			if( mt == -1 ) {
				
				minutesTens.setText("-");
				minutesTens.setTextColor(COLOR_GREY);
				
			} else {
				
				minutesTens.setTextColor(COLOR_WHITE);
				minutesTens.setText(String.format("%d", mt));
				 
			}
		
		if( minutesOnes != null )
			if( mo == -1 ) {
				
				minutesOnes.setText("-");
				minutesOnes.setTextColor(COLOR_GREY);
				
			} else {
				
				minutesOnes.setText(String.format("%d", mo));
				minutesOnes.setTextColor(COLOR_WHITE);
				
			}
		
	}
	
	/**
	 * Shared factory: wrap-content size, single line, white text, the given font, and the size
	 * call only when r is non-null.
	 */
	private static TextView createView( Context ctx, Typeface font, Res r ) {
		
		TextView tv = new TextView(ctx);
		tv.setLayoutParams( new LinearLayout.LayoutParams(-2, -2) );
		
		tv.setTypeface( font );
		tv.setSingleLine(true);
		tv.setTextColor( COLOR_WHITE );
		
		if( r != null )
			r.ts(tv, 36);
		
		return tv;
	}
	
	public TextView getAmPm() {
		return ampm;
	}
}

/*
 * Builds a display row with a backspace key over a four-row keypad. Each key carries an int tag
 * and sends its click to onClick, which edits a four-digit buffer or the AM/PM choice. Every edit,
 * and setSetButton, ends in update, which redraws the display from the buffer and enables the keys
 * and the outside set button. getHours and getMinutes decode the same buffer each time they are
 * called.
 */
package com.drabevik.axe.views.misc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrano.helper.Res;
import com.drabevik.axe.R;
import com.drabevik.axe.utils.FontUtils;
import com.drabevik.controls.settings.items.BaseSettingsItem;

/**
 * Number pad for a time. Digits fill the HH:MM display from the right, so 7, 3, 0 gives 7:30. In
 * 12-hour mode AM or PM must be picked too. The set button is enabled only while the entry is a
 * valid time. In timer mode the entry is a duration (up to 99:59) with no AM/PM.
 */
public class TimePickerView extends LinearLayout implements View.OnClickListener {
	
	/**
	 * Non-digit tags sit above 9, so digit tags 0 to 9 can go straight into the buffer.
	 */
	private static final int KEY_AM			= 10;
	private static final int KEY_PM			= 11;
	private static final int KEY_BACKSPACE	= 12;
	
	private static final String[] AMPM = { "AM", "PM" };
	
	private final boolean is24mode;
	private final boolean timerMode;
	
	/**
	 * Holds the typed digits in order; only the first count are meaningful, and backspace just
	 * lowers count.
	 */
	private final int[] digits = new int[4];
	private int count;
	/**
	 * Stays -1 until AM or PM is tapped; backspace never resets it.
	 */
	private int ampm = -1;
	
	private final TimeEditView display;
	private final ImageView backspace;
	private final Drawable backspaceOn;
	private final Drawable backspaceOff;
	private final TextView[] digitKeys = new TextView[10];
	private View setButton;
	
	/**
	 * timerMode: the entry is a duration, read as is.
	 */
	public TimePickerView( Context ctx, Res r, boolean is24mode, boolean timerMode ) {
		super(ctx);
		
		this.is24mode	= is24mode;
		this.timerMode	= timerMode;
		
		setOrientation( LinearLayout.VERTICAL );
		
		LinearLayout top = new LinearLayout(ctx);
		top.setLayoutParams( new LinearLayout.LayoutParams(-1, -2) );
		top.setGravity( Gravity.CENTER_VERTICAL );
		top.setPadding( r.s(16), r.s(12), 0, r.s(12) );
		
		display = new TimeEditView(ctx, r);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
		lp.gravity = Gravity.CENTER_VERTICAL;
		display.setLayoutParams( lp );
		display.setGravity( Gravity.CENTER );
		if( is24mode || timerMode )
			display.getAmPm().setVisibility( View.GONE );
		top.addView(display);
		
		backspaceOn		= r.getDrawable( R.drawable.ic_backspace );
		backspaceOff	= r.getDrawable( R.drawable.ic_backspace_na );
		backspace = new ImageView(ctx);
		backspace.setLayoutParams( new LinearLayout.LayoutParams(-2, -1) );
		backspace.setPadding( r.s(16), 0, r.s(16), 0 );
		backspace.setScaleType( ImageView.ScaleType.CENTER );
		initKey( backspace, KEY_BACKSPACE );
		top.addView(backspace);
		
		addView(top);
		addView( createSeparator(ctx, -1, r.s(1)) );
		
		// 1-9 in three rows, then AM (12-hour only), 0, PM (12-hour only).
		for( int row = 0; row < 4; row++ ) {
			
			LinearLayout ll = new LinearLayout(ctx);
			ll.setLayoutParams( new LinearLayout.LayoutParams(-1, 0, 1) );
			
			for( int col = 0; col < 3; col++ ) {
				
				// Rows 0 to 2 give 1 to 9, e.g. row 1, col 2 gives 6; row 3 gives AM, 0, PM.
				int key = row < 3 ? row * 3 + col + 1 : (col == 0 ? KEY_AM : col == 1 ? 0 : KEY_PM);
				
				TextView tv = new TextView(ctx);
				tv.setLayoutParams( new LinearLayout.LayoutParams(0, -1, 1) );
				tv.setGravity( Gravity.CENTER );
				tv.setTextColor( getPadBtnColors() );
				tv.setTypeface( FontUtils.getRobotoRegular(ctx) );
				tv.setPadding( 0, r.s(8), 0, r.s(8) );
				r.ts( tv, key < 10 ? 26 : 18 );
				
				if( key < 10 ) {
					tv.setText( String.valueOf(key) );
					digitKeys[key] = tv;
					initKey( tv, key );
				} else if( !(is24mode || timerMode) ) {
					tv.setText( AMPM[key - KEY_AM] );
					initKey( tv, key );
				}
				
				ll.addView(tv);
			}
			
			addView(ll);
		}
		
		// Shows the empty entry: all dashes and a disabled backspace.
		update();
	}
	
	private void initKey( View key, int tag ) {
		key.setTag( tag );
		key.setFocusable( true );
		key.setOnClickListener( this );
		Res.setBG( key, getSelectorDrawable() );
	}
	
	public static View createSeparator( Context ctx, int width, int height ) {
		View v = new View(ctx);
		v.setLayoutParams( new LinearLayout.LayoutParams(width, height) );
		Res.setBG( v, new ColorDrawable(0xFF444444) );
		return v;
	}
	
	/**
	 * White when enabled, grey when disabled.
	 */
	public static ColorStateList getPadBtnColors() {
		// The first matching spec wins, so the disabled spec must come before the empty spec,
		// which matches every state.
		return new ColorStateList(
				new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] },
				new int[] { TimeEditView.COLOR_GREY, TimeEditView.COLOR_WHITE } );
	}
	
	public static Drawable getSelectorDrawable() {
		return BaseSettingsItem.getSelectorDrawable( 0xFF3C3C3C );
	}
	
	public void setSetButton( View okButton ) {
		setButton = okButton;
		// Brings the new button's enabled state in line with the current entry at once.
		update();
	}
	
	@Override
	public void onClick( View v ) {
		
		int key = (Integer) v.getTag();
		
		if( key == KEY_BACKSPACE ) {
			if( count > 0 )
				count--;
		} else if( key == KEY_AM || key == KEY_PM ) {
			ampm = key - KEY_AM;
		} else if( count < digits.length ) {
			digits[count++] = key;
		}
		
		update();
	}
	
	/**
	 * The entered digits as one number, e.g. 7, 3, 0 gives 730.
	 */
	private int getNumber() {
		int n = 0;
		for( int i = 0; i < count; i++ )
			n = n * 10 + digits[i];
		return n;
	}
	
	private boolean isValid() {
		
		final int n = getNumber();
		final int h = n / 100;
		final int m = n % 100;
		
		// Minutes are the last two digits in every mode, e.g. 7, 9, 5 gives 95 minutes and is
		// rejected.
		if( m > 59 )
			return false;
		if( timerMode )
			return count > 0;
		if( is24mode )
			return count >= 3 && h <= 23;
		// Twelve-hour entries need an hour from 1 to 12 and a picked AM or PM.
		return count >= 3 && h >= 1 && h <= 12 && ampm >= 0;
	}
	
	private void update() {
		
		// Display slot i from the right shows the i-th digit from the end, -1 a dash. A
		// three-digit entry has a one-digit hour, so the hours tens slot is hidden.
		int[] slots = new int[4];
		for( int i = 0; i < 4; i++ )
			slots[3 - i] = i < count ? digits[count - 1 - i] : -1;
		// E.g. 7, 3, 0: the slots become -1, 7, 3, 0, then slot 0 turns to -2.
		if( count == 3 )
			slots[0] = -2;
		display.setTime( slots[0], slots[1], slots[2], slots[3] );
		
		if( ampm >= 0 )
			display.getAmPm().setText( AMPM[ampm] );
		
		// All ten keys lock once four digits are in, and backspace unlocks them.
		for( TextView tv : digitKeys )
			tv.setEnabled( count < digits.length );
		
		backspace.setEnabled( count > 0 );
		backspace.setImageDrawable( count > 0 ? backspaceOn : backspaceOff );
		
		if( setButton != null )
			setButton.setEnabled( isValid() );
	}
	
	public int getHours() {
		
		final int h = getNumber() / 100;
		if( timerMode || is24mode )
			return h;
		// Twelve maps to 0 before PM adds 12, so 12 AM gives 0, 12 PM gives 12 and 7 PM gives 19.
		return h % 12 + (ampm == 1 ? 12 : 0);
	}
	
	public int getMinutes() {
		return getNumber() % 100;
	}
}

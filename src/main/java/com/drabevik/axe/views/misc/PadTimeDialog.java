/*
 * Builds a dialog with no title: a TimePickerView above a row of OK and Cancel text buttons. The
 * constructor builds the whole view tree, and show then displays it. dismiss closes the dialog and
 * drops the picker and callback references. OK passes the stored time type and the picker's hours
 * and minutes to the callback without closing the dialog. Any other click dismisses it.
 */
package com.drabevik.axe.views.misc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Res;
import com.drabevik.axe.utils.FontUtils;

public class PadTimeDialog implements View.OnClickListener {

	/**
	 * Fixed view ids that onClick compares against to tell OK apart from Cancel.
	 */
	private final static int ID_OK		= 3141590;
	private final static int ID_CANCEL	= 3141591;
	
	
	public interface ITimePadDialogCallback {
		public void onTimeSet( int current, int hours, int min );
	}
	
	/**
	 * Value supplied by the caller and passed back unchanged as the first argument of onTimeSet.
	 */
	private final int timeType;
	
	private Dialog dlg;
	private ITimePadDialogCallback callback;
	private TimePickerView picker;
	
	public PadTimeDialog( Context ctx, Res r, boolean is24mode, ITimePadDialogCallback cb, int current, boolean showSeconds ) {
	
		dlg = new Dialog(ctx);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		timeType	= current;
		callback	= cb;
		

		
		LinearLayout ll = new LinearLayout(ctx);
		// In Android layout params, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
		ll.setLayoutParams( new ViewGroup.LayoutParams(-1, -1) );
		Res.setBG( ll, new ColorDrawable(0xFF282828) );
		ll.setOrientation(LinearLayout.VERTICAL);
		
		picker = new TimePickerView(ctx, r, is24mode, showSeconds);
		picker.setLayoutParams( new LinearLayout.LayoutParams(-1, -1) );
		
		ll.addView(picker);
		
		ll.addView( TimePickerView.createSeparator(ctx, -1, r.s(1)) );

		LinearLayout ll2 = new LinearLayout(ctx);
		ll2.setLayoutParams( new LinearLayout.LayoutParams(-1, -2) );
		ll2.setOrientation( LinearLayout.HORIZONTAL );
		
		final int btnHeight = r.s( 12 );
		
		TextView tv = new TextView(ctx);
		// Both buttons have zero width and weight 1, so they split the row evenly.
		tv.setLayoutParams( new LinearLayout.LayoutParams(0, -2, 1) );
		tv.setId( ID_OK );
		tv.setText( android.R.string.ok );
		r.ts(tv, 16);
		tv.setTextColor( TimePickerView.getPadBtnColors() );
		Res.setBG(tv, TimePickerView.getSelectorDrawable());
		tv.setPadding(0, btnHeight, 0, btnHeight);
		FontUtils.setTypeface(ctx, tv, 1);
		tv.setGravity( Gravity.CENTER );
		tv.setOnClickListener(this);

		tv.setFocusable(true);
		
		TextView tv2 = new TextView(ctx);
		tv2.setLayoutParams( new LinearLayout.LayoutParams(0, -2, 1) );
		tv2.setId( ID_CANCEL );
		tv2.setText( android.R.string.cancel );
		r.ts(tv2, 16);
		tv2.setTextColor( -1 );
		Res.setBG(tv2, TimePickerView.getSelectorDrawable());
		tv2.setPadding(0, btnHeight, 0, btnHeight);
		FontUtils.setTypeface(ctx, tv2, 1);
		tv2.setGravity( Gravity.CENTER );
		tv2.setOnClickListener(this);
		
		tv2.setFocusable(true);
		
		// When getOSVersion reports 14 or higher, Cancel goes on the left and OK on the right;
		// otherwise the order is reversed.
		if( EnvInfo.getOSVersion() >= 14 ) {
		
			ll2.addView(tv2);
			
			ll2.addView(TimePickerView.createSeparator(ctx, r.s(1), -1));
			
			ll2.addView(tv);
		} else {
			
		
			ll2.addView(tv);
			
			ll2.addView(TimePickerView.createSeparator(ctx, r.s(1), -1));

			ll2.addView(tv2);
		}
		
		ll.addView(ll2);
		
		picker.setSetButton(tv);
		
		dlg.setContentView(ll);
	}
		
	public void dismiss() {
		
		// The null check lets dismiss be called again without error; after it, show does nothing.
		if( dlg != null ) {
			dlg.dismiss();
			dlg = null;
		}
		
		picker = null;
		callback = null;
	}

	@Override
	public void onClick( View v ) {

		if( v.getId() == ID_OK ) {
			
			// Both fields are null after dismiss, so a late OK click reports nothing. Seconds are
			// never passed on, even when showSeconds was set.
			if( callback != null && picker != null )
				callback.onTimeSet( timeType, picker.getHours(), picker.getMinutes() );
			
			// Returns without dismissing, so the callback side must call dismiss if the dialog
			// should close.
			return;
		}
		
		dismiss();
	}
	
	public void show() {
		
		if( dlg != null )
			dlg.show();
	}
}

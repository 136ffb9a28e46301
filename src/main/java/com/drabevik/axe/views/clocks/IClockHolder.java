/*
 * Declares what a container offers the clock it hosts: resources, an optional next-alarm view with
 * its layout, an ads view, readiness and animation-finished callbacks, delayed messages keyed by
 * id, and adding or removing child views.
 */
package com.drabevik.axe.views.clocks;

import android.view.View;
import android.widget.RelativeLayout;

import com.lanrano.helper.Res;

public interface IClockHolder {

	public Res getRes();
	
	public boolean supportNextAlarmView();
	public View getNextAlarmView();
	public boolean calculateNextAlarm();
	public void setNextAlarmLayoutParams( RelativeLayout.LayoutParams params );
	public View getAdsView();
	
	public void onClockReadyToDraw();
	public void onAfterClockAnimation( boolean animate );
	
	public void sendMessageToHandler( int id, Object msg, long delay );
	public void removeMessagesFromHandler( int id );
	
	public void addView( View v );
	public void removeView( View v );
}

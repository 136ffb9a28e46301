/*
 * Declares what a clock implementation must expose: setting up and resizing its components,
 * animating, starting, reacting to time-change broadcasts and handler messages, focus control and
 * the resume, pause and destroy lifecycle callbacks.
 */
package com.drabevik.axe.views.clocks;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;

public interface IClockController {

	void initComponents	 ( final int width, final int height, final boolean animateHands );
	/**
	 * Takes the new size first and the previous size second.
	 */
	void onChangeSize	 ( final int newWidth, final int newHeight, final int width, final int height );

	void animateClockComponents( boolean animate );
	
	View getInternalView();

	void startClock();
	void removeAttachedViews();
	void updateNextAlarmParamsFromAdsManagerBuild();
	
	void onTimeChanged( final Context ctx, final Intent i );
	void onHNMessage( final Message msg );

	
	void		setIsClockFocusable( boolean val );

	void		onResume();
	void		onPause();
	void		onDestroy();
}

package com.drabevik.controls.switches;

import android.graphics.Canvas;

/**
 * Draws a SwitchButton's track and thumb inside the bounds given by initDimensions.
 */
public interface ISwitchShape {
	
	void initDimensions(int left, int top, int right, int bottom);
	
	/**
	 * Returns true when the new drawable state needs a redraw.
	 */
	boolean setState(int[] drawableState);
	
	void drawTrack(Canvas canvas);
	void drawThumb(Canvas canvas, float left);
	
	int getThumbPadding();
	int getThumbWidth();
	int getSwitchWidth();
	int getSwitchHeight();
}

/*
 * Turns raw touch events into IBrightnessController calls: after the finger travels more than
 * minLockDist vertically from the down position the gesture locks and the lock is announced, then
 * every later move is forwarded until up or cancel ends it.
 */
package com.drabevik.axe.screen;

import android.view.MotionEvent;

public class BrightnessTouchController {
	private final float minLockDist;
	private float baseY;
	private boolean lockY;
	
	public BrightnessTouchController(float minLockDist) {
		this.minLockDist = minLockDist;
	}
	
	public boolean handleTouchEvent(MotionEvent event, IBrightnessController brd, int clockSize, int buttonSize) {
		if (brd == null) {
			return false;
		}
		
		boolean handled = false;
		float y = event.getY();
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				baseY = y;
				lockY = false;
				break;

			case MotionEvent.ACTION_MOVE:
				if (lockY) {
					brd.onBRChange(y, clockSize, buttonSize);
					// Locked moves are the only events this method reports as consumed.
					return true;
				} else {
					if (Math.abs(y - baseY) > minLockDist) {
						lockY = true;
						brd.onBRDirectionLocked(y);
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				brd.onBRChangeEnd();
				break;
		}
		
		return handled;
	}
}

/*
 * Callbacks for a vertical brightness drag: lock at a y, report each later y with layout sizes,
 * then end.
 */
package com.drabevik.axe.screen;

public interface IBrightnessController {
	void onBRChange(float y, int clockSize, int buttonSize);
	void onBRChangeEnd();
	void onBRDirectionLocked(float y);
}

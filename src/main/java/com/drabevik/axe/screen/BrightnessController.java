/*
 * Shows a left-edge tab with the current brightness and sets the hosting activity's window
 * brightness from vertical drags. A gesture source calls onBRDirectionLocked to anchor the drag,
 * then onBRChange for each position, then onBRChangeEnd to hide the tab. Brightness is a window
 * fraction from MIN_BRIGHTNESS to 1, or -1 for auto when the device offers it. The tab must finish
 * sliding in before any drag changes brightness, and each change both relabels the tab and updates
 * the window.
 */
package com.drabevik.axe.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.R;
import com.drabevik.axe.utils.FontUtils;

@SuppressWarnings("deprecation")
public class BrightnessController extends TextView implements IBrightnessController {
	/**
	 * Drag values above 1.15 select auto; this is the ceiling the drag start is held at, and the
	 * start used when a drag begins in auto.
	 */
	private static final float AUTO_BRIGHTNESS_RESTRICTION = 1.3f;
	private static final float MIN_BRIGHTNESS = 0.01f;
	private static final int BR_ANIM_DURATION = 200;
	
	private final boolean hasAutoBrightness;
	private boolean brViewVisible;
	/**
	 * Set only when the slide-in animation ends and cleared on hide; until then drags only move
	 * the pivot.
	 */
	private boolean brViewBecameVisible;
	/**
	 * -1 means auto, otherwise 0.01 to 1. startBrightness and brightnessPivot are the brightness
	 * and finger y that drag offsets are measured from.
	 */
	private float currentBrightness;
	private float startBrightness;
	private float brightnessPivot;
	
	public BrightnessController(Context context, Res res, boolean hasAutoBrightness) {
		super(context);
		
		this.hasAutoBrightness = hasAutoBrightness;
		// The activity window gets this value at once, so the context must be an Activity, since
		// setWindowBrightness casts it.
		currentBrightness = hasAutoBrightness ? -1 : 0.4f;
		
		setWindowBrightness(currentBrightness);
		
		res.ts(this, 27);
		FontUtils.setTypeface(context, this, Typeface.BOLD);
		setTextColor(0xFFFEFEFE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setVisibility(View.INVISIBLE);
		
		float radius = res.s(5);
		// Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the right
		// corners are rounded.
		ShapeDrawable shrawable = new ShapeDrawable(new RoundRectShape(new float[]{
			0, 0, radius, radius, radius, radius, 0, 0
		}, null, null));
		shrawable.getPaint().setColor(0xBB000000);
		Res.setBG(BrightnessController.this, shrawable);
		
		// -2 is WRAP_CONTENT for the height.
		RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(res.s(100), -2);
		prms.addRule(RelativeLayout.CENTER_VERTICAL);
		setLayoutParams(prms);
		
		int verticalPadding = res.s(15);
		setPadding(0, verticalPadding, 0, verticalPadding);
	
		setText("100%");
	}
	
	private void changeBrightness(float brightness) {		
		// Skipping equal values avoids relabeling and resetting window attributes on every move
		// that lands on a clamped value.
		if (currentBrightness != brightness) {
			currentBrightness = brightness;
			updateBrightnessView(brightness);
			setWindowBrightness(brightness);
		}
	}
	
	/**
	 * Returns the drag distance for a full 0-to-1 change: a share of the smaller of the two sizes,
	 * 0.5 by default, 0.6 for screen size code 1 and 0.3 for code 4.
	 */
	private static int getMaxBrightnessDiff(int clockSize, int buttonSize) {
		float percentage = 0.5f;
		int size = clockSize > buttonSize ? buttonSize : clockSize;

		int screenSize = ScreenInfo.getSize();
		switch (screenSize) {
			case 1:
				percentage = 0.6f;
				break;

			case 4:
				percentage = 0.3f;
				break;
		}

		return ScreenInfo.s(size, percentage);
	}
	
	private void setWindowBrightness(float brightness) {
		Window window = ((Activity) getContext()).getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// -1 is the platform value for no override, so the window follows the system brightness.
		lp.screenBrightness = brightness;
		
		window.setAttributes(lp);
	}
	
	private void updateBrightnessView(float brightness) {
		if (brightness == -1) {
			setText(getContext().getString(R.string.auto));
		} else {
			// The cast truncates, e.g. 0.655 shows 65%.
			setText(((int) (brightness * 100)) + "%");
		}
	}
	
	public void hideBrView() {
		if (!brViewVisible) {
			return;
		}
		
		brViewVisible = false;
		brViewBecameVisible = false;
		
		TranslateAnimation anim = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1,
			TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0
		);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(BR_ANIM_DURATION);
		anim.setFillAfter(true);
		
		// Clearing both flags means the next drag must wait for a fresh slide-in before it changes
		// brightness.
		setVisibility(View.INVISIBLE);
		startAnimation(anim);
	}
	
	@Override
	public void onBRChange(float y, int clockSize, int buttonSize) {
		showBrView();
		
		if (brViewBecameVisible) {
			int maxDiff = getMaxBrightnessDiff(clockSize, buttonSize);
			// Moving down (larger y) lowers brightness. E.g. start 0.4, maxDiff 200, finger 50 px
			// above the pivot: diff -50, brPercent 0.25, brightness 0.65.
			float diff = y - brightnessPivot;
			
			float brPercent = Math.abs(diff) / maxDiff;
			float brightness = diff > 0 ? startBrightness - brPercent : startBrightness + brPercent;
			// With auto, values past 1.15 mean auto; past 1.3 the anchor moves to 1.3 at this y,
			// so dragging back down leaves auto after a short travel instead of undoing the whole
			// overshoot.
			if (brightness > 1.15 && hasAutoBrightness) {
				if (brightness > AUTO_BRIGHTNESS_RESTRICTION) {
					startBrightness = AUTO_BRIGHTNESS_RESTRICTION;
					brightnessPivot = y;
				}
				brightness = -1;
			} else if (brightness > 1) {
				if (!hasAutoBrightness) {
					startBrightness = 1;
					brightnessPivot = y;
				}
				brightness = 1;
			} else if (brightness < MIN_BRIGHTNESS) {
				startBrightness = MIN_BRIGHTNESS;
				brightnessPivot = y;
				brightness = MIN_BRIGHTNESS;
			}
			changeBrightness(brightness);
		} else {
			// Keeps the pivot following the finger while the tab slides in, so that travel is not
			// counted.
			brightnessPivot = y;
		}
	}
	
	@Override
	public void onBRChangeEnd() {
		hideBrView();
	}
	
	@Override
	public void onBRDirectionLocked(float y) {
		brightnessPivot = y;
		// Starting auto at 1.3 means a downward drag passes through the auto band and the clamp at
		// 1 before brightness drops below full.
		startBrightness = currentBrightness == -1 ? AUTO_BRIGHTNESS_RESTRICTION : currentBrightness;
	}
	
	public void showBrView() {
		if (brViewVisible) {
			return;
		}
		brViewVisible = true;
		
		// Refreshes the label, which reads the constructor's 100% until the first show.
		updateBrightnessView(currentBrightness);
		
		TranslateAnimation anim = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0,
			TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0
		);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(BR_ANIM_DURATION);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
				brViewBecameVisible = true;
			}
		});
		
		startAnimation(anim);
		setVisibility(View.VISIBLE);
	}
	
}

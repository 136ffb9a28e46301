/*
 * Serves as the common base for full-screen views hosted by MainActivity, sizing itself on
 * construction and tracking orientation and resumed state. Subclasses override the no-op hooks for
 * build, back, animation and handler messages. onBuildInterface is a one-shot guard that overrides
 * call first, returning early when it reports true. Screen switches go through onStartAnimation,
 * whose animation posts onAnimationFinished back to the activity when it ends. A lazily created
 * SwitchButtonResources is shared with subclasses and released in onDestroy.
 */
package com.drabevik.axe.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.MainActivity;
import com.drabevik.axe.controls.CustomSwitchFactory;
import com.drabevik.controls.switches.SwitchButtonResources;

public abstract class BaseView extends RelativeLayout {
	
	public static final int COLOR_RIPPLE_DARK_TOUCH = 0x3DFFFFFF;
	public static final int COLOR_MAIN_SEPARATOR = 0xFF4A4A4A;
	
	public static final int BASE_TITLE_COLOR = 0xFFDEDEDE;
	public static final int BASE_INACTIVE_TITLE_COLOR = 0xFF404040;
	public static final int TITLE_SIZE = 21;
	public static final int SETTINGS_MAIN_MARGIN = 18;
	
	private static final int BASE_BACK_COLOR_UP = 0xFF0F0F0F;
	private static final int BASE_BACK_COLOR_DOWN = 0xFF000000;
	
	public static final int WRAP_CONTENT = LayoutParams.WRAP_CONTENT;
	public static final int MATCH_PARENT = LayoutParams.MATCH_PARENT;
	
	public static final int COLOR_SEPARATOR = 0xFF2A2A2A;
	
	
	/**
	 * Set by the first onBuildInterface call and never cleared, so the interface is built at most
	 * once per view instance.
	 */
	private boolean hasInterface = false;
	private SwitchButtonResources sbr;
	/**
	 * True only between onResume and onPause.
	 */
	private boolean isLive = false;
	
	private boolean isLandscape = false;
	
	public BaseView(Context context) {
		super(context);
		
		// Must be read before initLayoutParams, which picks its vertical margin from this flag.
		isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		initLayoutParams();
	}
	
	/**
	 * The cast requires the view to be created with a MainActivity context; any other context
	 * throws ClassCastException here and in every helper that goes through it.
	 */
	public MainActivity getActivity() {
		return (MainActivity) getContext();
	}
	
	@SuppressLint("NewApi")
	public static void setContainerPadding(View _view, Insets _bars, DisplayCutout _cutout) {
		if (Build.VERSION.SDK_INT >= 31) {
			if (_cutout != null) {
				_view.setPadding(
						Math.max(_bars.left, _cutout.getSafeInsetLeft()),
						Math.max(_bars.top, _cutout.getSafeInsetTop()),
						Math.max(_bars.right, _cutout.getSafeInsetRight()),
						Math.max(_bars.bottom, _cutout.getSafeInsetBottom()));
			} else {
				_view.setPadding(_bars.left, _bars.top, _bars.right, _bars.bottom);
			}
		}
	}
	
	@SuppressLint("NewApi")
	protected void updateViewInsets() {
		if (Build.VERSION.SDK_INT >= 31) {
			Window w = getActivity().getWindow();
			if (w != null) {
				View dv = w.getDecorView();
				WindowInsets wi = dv.getRootWindowInsets();
				if (wi != null) {
					Insets bars = wi.getInsetsIgnoringVisibility(WindowInsets.Type.tappableElement());
					DisplayCutout cutout = wi.getDisplayCutout();
					setContainerPadding(this, bars, cutout);
				}
			}
			
			setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View _v, WindowInsets _insets) {
					DisplayCutout cutout = _insets.getDisplayCutout();
					Insets bars = _insets.getInsetsIgnoringVisibility(WindowInsets.Type.tappableElement());
					setContainerPadding(BaseView.this, bars, cutout);
					// Returning the insets unconsumed lets child views still receive them.
					return _insets;
				}
			});
		} 
	}
	
	protected void setDefaultBackground() {
		Res.setBG(this, new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				BASE_BACK_COLOR_UP,
				BASE_BACK_COLOR_DOWN
		}));
	}
	
	protected SwitchButtonResources getSwitchButtonResources() {
		return getSwitchButtonResources(false);
	}
	
	/**
	 * The first call creates and caches the resources, so forceOn only matters on that call; later
	 * calls return the cached object whatever flag they pass, until onDestroy clears it.
	 */
	protected SwitchButtonResources getSwitchButtonResources(boolean forceOn) {
		if (sbr == null) {
			sbr = CustomSwitchFactory.createCustomSwitchResources(getRes(), forceOn);
		}
		return sbr;
	}
	
	public Res getRes() {
		return getActivity().getRes();
	}
	
	protected void initLayoutParams() {
		// screen size 4: centered fixed-width column
		if (ScreenInfo.getSize() == 4) {
			Res r = getRes();
			RelativeLayout.LayoutParams ip = new RelativeLayout.LayoutParams(r.s(500), MATCH_PARENT);
			ip.addRule(CENTER_IN_PARENT);
			// Landscape uses the smaller margin so the fixed-width column keeps more height on a
			// short screen.
			int marginY = r.s(isLandscape ? 10 : 75);
			ip.topMargin = ip.bottomMargin = marginY;
			setLayoutParams(ip);
		} else {
			setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		}
	}
	
	
	/**
	 * Returns true when the interface already exists, telling overrides to skip building; the
	 * first call flips the flag and returns false, meaning build now.
	 */
	public boolean onBuildInterface() {
		if (hasInterface) {
			return true;
		}
		hasInterface = true;
		return false;
	}
	
	public boolean hasInterface() {
		return hasInterface;
	}
	
	public void onSetBundle(Bundle _bnd) {}
	
	public void onResume() {
		isLive = true;
	}
	
	public void onPause() {
		isLive = false;
	}
	
	public abstract int getViewTypeId();
	
	/**
	 * Nulling the field lets a later getter call create fresh resources instead of returning
	 * released ones.
	 */
	public void onDestroy() {
		if (sbr != null) {
			sbr.release();
			sbr = null;
		}
	}
	
	public boolean isLive() {
		return isLive;
	}
	
	public boolean hasAnimation() {
		return true;
	}
	
	/**
	 * Acts only on a real orientation change. The layout is rebuilt only for screen size 4,
	 * because the other branch uses MATCH_PARENT on both axes, which does not depend on
	 * orientation; the boolean hook then receives the new value.
	 */
	public void onChangeOrientation(Configuration _newConfig) {
		boolean isLandsc = _newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLandsc != isLandscape) {
			isLandscape = isLandsc;
			
			if (ScreenInfo.getSize() == 4) {
				initLayoutParams();
			}
			
			onChangeOrientation(isLandscape());
		}
	}
	
	public boolean isLandscape() {
		return isLandscape;
	}
	
	protected void onChangeOrientation(boolean _hasLandscapeOrientation) {}
	
	
	// consume all touches
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	
	public boolean onBackPressed() { return false; }
	public boolean isInInnerAnimation() { return false; }
	
	public void onBeforeAnimation() {}
	public void onAfterAnimation(boolean _isFadeAnim) {}
	
	
	public void onStartAnimation(final int _current, final int _target) {
		final Animation animation = getCustomAnimation(_current, _target);
		setAnimation(animation);
		
		// Posting defers the start to a later message-loop pass, after the animation has been
		// attached with setAnimation.
		post(new Runnable() { @Override public void run() {
			startAnimation(animation);
		}});
	}
	
	protected Animation getCustomAnimation(final int _current, final int _target) {
		// Equal ids count as ascending. With 0 on either side the view slides vertically over 450
		// ms: current 3 to target 0 moves from 0 down to one parent height with acceleration, and
		// current 0 to target 3 comes up from one parent height with deceleration. Between two
		// nonzero ids it fades over 150 ms, out when ascending and in otherwise.
		final boolean asc = _current >= _target;
		Animation anim;
		
		if (_current == 0 || _target == 0) {
			anim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, (asc ? 0.0f : 1.0f), TranslateAnimation.RELATIVE_TO_PARENT, (asc ? 1.0f : 0.0f));
			if (asc) {
				anim.setInterpolator(new AccelerateInterpolator());
			} else {
				anim.setInterpolator(new DecelerateInterpolator());
			}
			anim.setDuration(450);
		} else {
			anim = new AlphaAnimation((asc ? 1.0f : 0.0f), (asc ? 0.0f : 1.0f));
			anim.setDuration(150);	
		}
		
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			
			@Override public void onAnimationEnd(Animation animation) {
				
				// Posting runs the activity callback after onAnimationEnd has returned rather than
				// inside it.
				post(new Runnable() { @Override public void run() {
					getActivity().onAnimationFinished(_current, _target);
				}});
			}
		});
		
		return anim;
	}
	
	public void onHNMessage(Message _msg, int _what) {}
	
	/**
	 * The three message helpers forward unchanged to the activity's handler methods.
	 */
	public void removeMessagesFromHandler(int _what) {
		getActivity().removeMessagesFromHandler(_what);
	}
	
	public void sendSingleMessage(int _whatNoDelay, Object _objNoDelay) {
		getActivity().sendSingleMessage(_whatNoDelay, _objNoDelay);
	}
	
	public void sendMessageToHandler(int _what, Object _obj, long _delay) {
		getActivity().sendMessagesToHandler(_what, _obj, _delay);
	}
}

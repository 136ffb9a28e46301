/*
 * A CompoundButton that draws a sliding switch through an ISwitchShape, placed at the right of its
 * text, or at the left when isLayoutRtl is true. A press on the thumb that moves past the touch
 * slop starts a drag, which moves mThumbPosition. On release, the fling direction or the thumb's
 * half decides the state, and a plain tap flips it. Every change is animated: startEasing records
 * the end position and duration, onDraw moves the thumb each frame and invalidates until time runs
 * out, then posts setChecked. onLayout gives the shape its bounds, drawableStateChanged passes it
 * the state, and createSwitchButton picks a subclass by OS version.
 */
package com.drabevik.controls.switches;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;

import com.lanrano.helper.EnvInfo;

public class SwitchButton extends CompoundButton {
	
	protected final ISwitchShape switchShape;
	
	public SwitchButton(final Context context, final ISwitchShape switchShape, final boolean initialState) {
		super(context);
		this.switchShape = switchShape;
		
		// Thumb width and padding are read once here, so later changes in the shape are not seen.
		mThumbWidth		= switchShape.getThumbWidth();
		mThumbPadding	= switchShape.getThumbPadding();
		
		final ViewConfiguration config	= ViewConfiguration.get(context);
		mTouchSlop						= config.getScaledTouchSlop();
		mMinFlingVelocity				= config.getScaledMinimumFlingVelocity();
		
		// This triggers drawableStateChanged, which passes the state to the shape so that its
		// bitmap indices are set before the first draw.
		refreshDrawableState();
		
		// The switch width is still 0 here, so the thumb position is only provisional; onLayout
		// sets it again once the size is known.
		setChecked(initialState);
	}
	

	
	//////////////////////////////////////////////////////
	//													//
	//						DRAW						//
	//													//
	//////////////////////////////////////////////////////

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		
		final int[] drawableState = getDrawableState();
		// The null check matters because the superclass constructor can change drawable state
		// before switchShape is assigned.
		if ( switchShape != null && switchShape.setState(drawableState) ) {
			invalidate();
		}
	}
	
	

	//////////////////////////////////////////////////////
	//													//
	//						ON DRAW						//
	//													//
	//////////////////////////////////////////////////////

	@SuppressWarnings("deprecation")
	@Override
	public boolean isLayoutRtl() {
		// With false here, every RTL branch in this class is skipped.
		return false;
	}
	/*
	 * UTIL
	 */
	private static final int EASING_DEFAULT_TIMEOUT	= 100;
	
	/**
	 * Duration in milliseconds of the current thumb animation.
	 */
	private float mEasingTimeout;
	
	/**
	 * -1 means no animation is running; the code tests for greater than 0 to detect one.
	 */
	private long mEasingStartTime		= -1;
	private float mEasingDistance		= 0;
	private float mEasingEndPosition;
	
	private final LinearInterpolator mInterpolator = new LinearInterpolator();

	private int mSwitchWidth;
	private int mSwitchHeight;
	private int mSwitchLeft;
	private int mSwitchTop;
	private int mSwitchRight;
	private int mSwitchBottom;
	
	private void startEasing(final boolean targetCheckedState) {

		mEasingStartTime = System.currentTimeMillis();

		final int thumbScrollRange = getThumbScrollRange();

		if ( isLayoutRtl() ) {
			
			mEasingDistance		= Math.abs(mThumbPosition - (targetCheckedState ? (float)mThumbPadding : thumbScrollRange));
			mEasingEndPosition	= targetCheckedState ? mThumbPadding : thumbScrollRange;
			
		} else {
			
			// Distance from the current thumb position to the end for the target state; for
			// example, padding 2, range 62 and the thumb at 32 give 30 for checked.
			mEasingDistance		= Math.abs(mThumbPosition - (targetCheckedState ? thumbScrollRange : (float)mThumbPadding));
			mEasingEndPosition	= targetCheckedState ? thumbScrollRange : mThumbPadding;
		}

		// A full travel from padding to range takes 100 ms, and shorter ones take their share; a
		// distance of 30 out of 60 gives 50 ms.
		mEasingTimeout = (mEasingDistance / (thumbScrollRange - mThumbPadding)) * EASING_DEFAULT_TIMEOUT;
		
		// A duration of zero means the thumb is already at the target, so the state is committed
		// at once without animating.
		if ( mEasingTimeout <= 0 ) {
			
			cancelEasing();
			setChecked(targetCheckedState);
			
		} else {

			// onDraw drives the animation from here.
			invalidate();
		}
	}
	
	private void cancelEasing() {
		
		mEasingStartTime = -1;
		// Ending or stopping an animation also clears the pressed state.
		setPressed(false);
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
	    super.onDraw(canvas);
		
        long elapsedTime = 0;
        if ( mEasingStartTime > 0 ) {
        	
        	elapsedTime = System.currentTimeMillis() - mEasingStartTime;
        	if ( elapsedTime > 0 && elapsedTime <= mEasingTimeout ) {

        		final float relativeElapsedTime = (float)elapsedTime / mEasingTimeout;
        		// t falls from 1 to 0, so the distance left to the end shrinks linearly.
        		final float t = 1 - mInterpolator.getInterpolation(relativeElapsedTime);
        		
        		float action = mEasingDistance * t;
        		
        		float newPosition;
        		// The side of the end point sets the direction; for example, end 62, thumb at 32
        		// and t 0.5 give 62 - 15 = 47.
        		if ( mEasingEndPosition < mThumbPosition ) {
        			newPosition = mEasingEndPosition + action;
        		} else {
        			newPosition = mEasingEndPosition - action;
        		}
        		
        		newPosition = Math.min(newPosition, getThumbScrollRange());
        		newPosition = Math.max(newPosition, mThumbPadding);
        		
        		mThumbPosition = newPosition;
        	}
        }
		
		// mThumbPosition is relative to the switch's left edge.
		final float thumbLeft = mSwitchLeft + mThumbPosition;
		switchShape.drawTrack(canvas);
		switchShape.drawThumb(canvas, thumbLeft);
		
		if ( mEasingStartTime > 0 ) {
			// If no time has passed yet (elapsed 0), the position stays the same, but another
			// frame is still requested.
			if ( elapsedTime < mEasingTimeout ) {
				
				// next iteration
				invalidate();
			} else {
				
				// last iteration
				mThumbPosition = mEasingEndPosition;
				cancelEasing();
				// The posted runnable chooses the state from the thumb's side, which now matches
				// the end position.
				invalidate();
				
				// listener would be called after end of draw method
				post(setCheckedStateRunnable);
			}
		}
	}

	
	
	//////////////////////////////////////////////////////
	//													//
	//						MEAS.						//
	//													//
	//////////////////////////////////////////////////////
	
	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		
		// The sizes are stored before super.onMeasure, because getCompoundPaddingLeft and
		// getCompoundPaddingRight add mSwitchWidth, which keeps the text clear of the switch.
		final int switchWidth	= switchShape.getSwitchWidth();
		final int switchHeight	= switchShape.getSwitchHeight();
		
		mSwitchWidth	= switchWidth;
		mSwitchHeight	= switchHeight;
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		final int measuredHeight= getMeasuredHeight();
		final int measuredWidth	= getMeasuredWidth();
		
		// If either measured dimension is too small, it is raised to the switch size.
		if ( measuredHeight < switchHeight
			|| measuredWidth < switchWidth ) {
			
			setMeasuredDimension(Math.max(measuredWidth, switchWidth), Math.max(measuredHeight, switchHeight));
		}
	}
	
	
	
	//////////////////////////////////////////////////////
	//													//
	//						LAYOUT						//
	//													//
	//////////////////////////////////////////////////////

	@Override
	public int getCompoundPaddingLeft() {
		// Room for the switch is only added on the side where it is drawn.
		if (!isLayoutRtl()) {
			return super.getCompoundPaddingLeft();
		}
		
		return super.getCompoundPaddingLeft() + mSwitchWidth;
	}
	
	@Override
	public int getCompoundPaddingRight() {
		if (isLayoutRtl()) {
			return super.getCompoundPaddingRight();
		}
		
		return super.getCompoundPaddingRight() + mSwitchWidth;
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);

		// This runs after measure so the scroll range uses the real switch width; it also snaps
		// the thumb to the end for the current state.
		setThumbPosition(isChecked());
		
		final int switchLeft;
		final int switchRight;
		
		if ( isLayoutRtl() ) {

			switchLeft	= getPaddingLeft();
			switchRight	= switchLeft + mSwitchWidth;

		} else {
			
			// Without RTL, the switch is right-aligned inside the right padding.
			switchRight	= getWidth() - getPaddingRight();
			switchLeft	= switchRight - mSwitchWidth;
		}
		
		final int switchTop;
		final int switchBottom;
		
		final int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
		switch ( gravity ) {
			case Gravity.CENTER_VERTICAL:
				final int paddedHeight	= (getPaddingTop() + getHeight() - getPaddingBottom());
				// This centres on the middle of the padded area; for example, height 60, padding 4
				// and 4, and switch 40 give top 10 and bottom 50.
				switchTop		= paddedHeight / 2 - mSwitchHeight / 2;
				switchBottom	= switchTop + mSwitchHeight;
			break;
				
			case Gravity.BOTTOM:
				switchBottom	= getHeight() - getPaddingBottom();
				switchTop		= switchBottom - mSwitchHeight;
			break;
				
			default:
				// TOP and any other vertical gravity align the switch to the top padding.
				switchTop		= getPaddingTop();
				switchBottom	= switchTop + mSwitchHeight;
			break;
		}
		
		mSwitchLeft		= switchLeft;
		mSwitchTop		= switchTop;
		mSwitchRight	= switchRight;
		mSwitchBottom	= switchBottom;
		
		// The shape gets absolute view coordinates and builds its bitmaps on the first layout.
		switchShape.initDimensions(switchLeft, switchTop, switchRight, switchBottom);
	}
	
	
	
	//////////////////////////////////////////////////////
	//													//
	//						ON TOUCH					//
	//													//
	//////////////////////////////////////////////////////
	
	/*
	 * UTIL
	 */
	private static final int TOUCH_MODE_IDLE		= 0;
	/**
	 * The mode goes from IDLE to DOWN when a press lands on the thumb, from DOWN to DRAGGING past
	 * the slop, and back to IDLE on up or cancel.
	 */
	private static final int TOUCH_MODE_DOWN		= 1;
	private static final int TOUCH_MODE_DRAGGING	= 2;

	private int mTouchMode;
	private float mTouchX;
	private float mTouchY;

	private int mTouchSlop;
	
	
	/*
     * VALUES
     */
	private final int mThumbWidth;
	/**
	 * The padding is also the lowest thumb position; getThumbScrollRange gives the highest.
	 */
	private final int mThumbPadding;

	/**
	 * Left edge of the thumb measured from the switch's left, kept between mThumbPadding and
	 * getThumbScrollRange.
	 */
	private float mThumbPosition;

	

	//////////////////////////////////////////////////////
	//													//
	//						ON TOUCH					//
	//													//
	//////////////////////////////////////////////////////

	/*
	 * METHODS
	 */
	private void cancelSuperTouch(final MotionEvent ev) {
		
		// Allow super class to handle pressed state, etc.
		final MotionEvent cancel = MotionEvent.obtain(ev);
		// A cancel copy lets the superclass clear its pressed state without running a click; the
		// copy is recycled after use.
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}
	
	private void stopDrag(final MotionEvent ev) {
	    mTouchMode = TOUCH_MODE_IDLE;
	    
	    // Up and not canceled, also checks the switch has not been disabled during the drag
	    final boolean commitChange = ev.getAction() == MotionEvent.ACTION_UP && isEnabled();

		cancelSuperTouch(ev);
	    
		// Commit the change if the event is up and not canceled and the switch
		// has not been disabled during the drag.
		if (commitChange) {
			boolean newState;
			// Velocity in pixels per second; a fling faster than the system minimum decides the
			// state by its direction, and a slower release decides it by which half the thumb is
			// in.
			mVelocityTracker.computeCurrentVelocity(1000);
			final float xVel = mVelocityTracker.getXVelocity();
			
			if (Math.abs(xVel) > mMinFlingVelocity) {
				if (isLayoutRtl() ? (xVel < 0) : (xVel > 0)) {
					newState = true;
				} else {
					newState = false;
				}
			} else {
				newState = getTargetCheckedState();
			}

			startEasing(newState);
		} else {
			
		    // A cancel, or a switch disabled during the drag, animates back to the current checked
		    // state.
		    startEasing(isChecked());
		}
	}
	
	/**
	 * Every event is fed in by onTouchEvent, and stopDrag reads the release velocity from it.
	 */
	private VelocityTracker mVelocityTracker = VelocityTracker.obtain();
	private int mMinFlingVelocity;

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		mVelocityTracker.addMovement(ev);

		final int action	= ev.getAction();
		final float x		= ev.getX();
		final float y		= ev.getY();
		
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				
				if ( isEnabled() ) {

					// A press off the thumb is still accepted as a press; the up branch then
					// treats it as a tap.
					if ( hitThumb(x, y) ) {
						mTouchMode	= TOUCH_MODE_DOWN;
						mTouchX		= x;
						mTouchY		= y;
					}
					
					// Touching stops a running animation and leaves the thumb where it is.
					cancelEasing();
					
					setPressed(true);
					return true;
				}
				
			break;
			}
				
			case MotionEvent.ACTION_MOVE: {
					
				if ( getParent() != null ) {
					// This keeps parents such as scrolling containers from taking over the
					// gesture.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				
				switch (mTouchMode) {
					case TOUCH_MODE_IDLE:

						// Check wether touch is on the switch
						if ( !hitSwitch(x, y) ) {
							setPressed(false);
						}

						// falls through to the default handling
					default:
						return super.onTouchEvent(ev);
						
					case TOUCH_MODE_DOWN:
						
						// The slop may be passed on either axis, but only x is kept for drag
						// deltas.
						if ( Math.abs(x - mTouchX) > mTouchSlop
							|| Math.abs(y - mTouchY) > mTouchSlop ) {
							mTouchMode	= TOUCH_MODE_DRAGGING;
							mTouchX		= x;
							return true;
						}
						
					break;
						
					case TOUCH_MODE_DRAGGING: {
						
						final float dx = x - mTouchX;
						// The position is clamped to the track; for example, position 60, dx 10
						// and range 62 give 62.
						float newPos = Math.max(mThumbPadding, Math.min(mThumbPosition + dx, getThumbScrollRange()));
						
						if ( newPos != mThumbPosition ) {
							mThumbPosition	= newPos;
							// mTouchX only advances when the thumb moves, so a finger that goes
							// past an end has to come back before the thumb follows.
							mTouchX			= x;
							invalidate();
						}
						
						return true;
					}
				}
				
			    return super.onTouchEvent(ev);
			}
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				
				if ( mTouchMode == TOUCH_MODE_DRAGGING ) {
					stopDrag(ev);
					return true;
				}
				
				if ( isEnabled() && isPressed() ) {
					
					// A tap flips from the side the thumb is on, not from isChecked.
					final boolean targetCheckedState = !getTargetCheckedState();
					startEasing(targetCheckedState);
					
				} else {
					
				    setPressed(false);
				}
				
				mTouchMode = TOUCH_MODE_IDLE;
				mVelocityTracker.clear();
				
				return true;
			}
		}
		
		return super.onTouchEvent(ev);
	}
	
	private boolean getTargetCheckedState() {
	    if (isLayoutRtl()) {
	        // Mirrored for RTL: the left half means checked.
	        return mThumbPosition <= getThumbScrollRange() / 2;
	    }
	    // This is integer half of the range; range 62 gives 31, so a thumb at 31 or more counts as
	    // checked.
	    return mThumbPosition >= getThumbScrollRange() / 2;
	}

	private boolean hitSwitch(final float x, final float y) {
		// The switch rectangle is widened by the slop on every side, and the edges themselves do
		// not count as hits.
		final int top	=  mSwitchTop    - mTouchSlop;
		final int left	=  mSwitchLeft   - mTouchSlop;
		final int right	=  mSwitchRight  + mTouchSlop;
		final int bottom=  mSwitchBottom + mTouchSlop;
		
		return x > left &&
				x < right &&
				y > top &&
				y < bottom;
	}
	
	private boolean hitThumb(final float x, final float y) {
		final int top	=  mSwitchTop    - mTouchSlop;
		// The thumb's x is rounded to the nearest pixel; right works out to the thumb's own right
		// edge, so the slop only widens the hit area upward, downward and to the left.
		final int left	=  mSwitchLeft   + (int)(mThumbPosition + 0.5f) - mTouchSlop;
		final int right =  left + mThumbWidth + mTouchSlop;
		final int bottom=  mSwitchBottom + mTouchSlop;
		
		return x > left &&
				x < right &&
				y > top &&
				y < bottom;
	}

	@Override
	public void setChecked(final boolean checked) {
		super.setChecked(checked);
		// The thumb jumps straight to the end for the new state, with no animation.
		setThumbPosition(isChecked());
		invalidate();
	}
	
	private int getThumbScrollRange() {
		if ( switchShape == null ) {
			return 0;
		} else {
			// Largest thumb offset, which keeps mThumbPadding free at the right end; for example,
			// width 100, thumb 36 and padding 2 give 62.
			return mSwitchWidth - mThumbWidth - mThumbPadding;
		}
	}
	
	private void setThumbPosition(final boolean checked) {
		if ( isLayoutRtl() ) {
			mThumbPosition = checked ? mThumbPadding : getThumbScrollRange();
		} else {
			mThumbPosition = checked ? getThumbScrollRange() : mThumbPadding;
		}
	}

	@Override
	public void toggle() {
		// Toggles are ignored while an animation runs.
		if ( mEasingStartTime > 0 ) {
			return;
		}
		
	    startEasing(!isChecked());
	}
	
	/**
	 * The state comes from the thumb's side when the runnable runs, after the frame that ended the
	 * animation.
	 */
	private Runnable setCheckedStateRunnable = new Runnable() {
		
		@Override
		public void run() {
			setChecked(getTargetCheckedState());
		}
	};
	
	

	//////////////////////////////////////////////////////
	//													//
	//		CHOOSE ANDROID VERSION SWITCH_BUTTON		//
	//													//
	//////////////////////////////////////////////////////
	
	public static SwitchButton createSwitchButton(final Context ctx, final ISwitchShape shape, final boolean initialState) {

		SwitchButton result;
		
		// API level 17 or higher, 14 or higher and 11 or higher choose SwitchButton_v17, _v14 and
		// _v11; lower levels use this class.
		final int osApi = EnvInfo.getOSVersion();
		if ( osApi >= 17 ) {
			
			result = new SwitchButton_v17(ctx, shape, initialState);
			
		} else if ( osApi >= 14 ) {
			
			result = new SwitchButton_v14(ctx, shape, initialState);
			
		} else if ( osApi >= 11 ) {
			
			result = new SwitchButton_v11(ctx, shape, initialState);
			
		} else {
			
			result = new SwitchButton(ctx, shape, initialState);
		}
		
		return result;
	}
}

/*
 * A full-size alarm-stop view: a clock circle sits at 70% along the long axis, and a quadratic arc
 * runs along the top edge, or the left edge in landscape. When idle it animates fading rings
 * around the clock, or shows a static red X once focused. A touch starting near the clock drags a
 * white circle, which drawTouchCircles projects onto the arc. Reaching the X marks the view
 * activated, and lifting the finger then stops the alarms. onSizeChanged must run before drawing,
 * as it builds the arc and its measure.
 */
package com.drabevik.axe.alarms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.R;

public class StopAlarmComponent extends View implements View.OnClickListener{
	public interface Callback {
		public void onActivation();
	}

    /**
     * clockCircleRadius is the clock icon's larger side. arcTop is the X icon's larger side, used
     * as the radius of the circle behind the X and for the arc's offset.
     */
    private final int clockCircleRadius, dXw, dXh, arcTop, touchRadius;
	/**
	 * viewWidth and viewHeight are -1 until the first layout.
	 */
	private int viewWidth = -1, viewHeight = -1, touchMode = TOUCH_MODE_IDLE,
			clockCircleX, clockCircleY;
	/**
	 * A negative value means the idle animation restarts its clock on the next idle draw.
	 */
	private long idleStartTime = -1;
	private float touchX, touchY;
	/**
	 * Receives the x and y from PathMeasure.getPosTan.
	 */
	private final float arcPosition[] = new float[2];
	private PathMeasure arcMeasure;
	private float arcLength;
	private Path pathArc;
	private final Paint paintArc, paintWhite, paintIdleCircle, paintBlackCircle;
	private final Drawable dX, dClock;
	/**
	 * isdXBlack records which color filter is on dX, so the filter is only swapped when the state
	 * changes.
	 */
	private boolean activated = false, isdXBlack = false,isFocused = false,isLandscape;
	
	/**
	 * IDLE_CIRCLE_TIME is the length of one ring cycle in milliseconds.
	 */
	private final static int TOUCH_MODE_IDLE = 0, TOUCH_MODE_DOWN = 1, IDLE_CIRCLE_TIME = 2222;

	public StopAlarmComponent(Context context, Res res, boolean isLand){
		super(context);
		isLandscape = isLand;
		paintArc = new Paint();
		paintArc.setDither(true);
		paintArc.setAntiAlias(true);
		paintArc.setStyle(Paint.Style.STROKE);
		paintArc.setStrokeWidth(ScreenInfo.s(1));
		paintArc.setColor(0xFFFFFFFF);
		paintWhite = new Paint();
		paintWhite.setDither(true);
		paintWhite.setAntiAlias(true);
		paintWhite.setStyle(Paint.Style.FILL);
		paintWhite.setColor(0xFFFFFFFF);
		paintIdleCircle = new Paint();
		paintIdleCircle.setDither(true);
		paintIdleCircle.setAntiAlias(true);
		paintIdleCircle.setStyle(Paint.Style.FILL);
		paintIdleCircle.setColor(0xFFFFFFFF);
		touchRadius = ScreenInfo.s(40);
		paintBlackCircle = new Paint();
		paintBlackCircle.setAntiAlias(true);
	    paintBlackCircle.setDither(true);
	    paintBlackCircle.setStyle(Paint.Style.FILL);
	    paintBlackCircle.setColor(0xFFAB2F26);
	    dClock = res.getDrawable(R.drawable.active_clock);
	    dX = res.getDrawable(R.drawable.x);
	    // Starts white, matching isdXBlack being false.
	    dX.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
		dXw = dX.getIntrinsicWidth();
        dXh = dX.getIntrinsicHeight();
        clockCircleRadius = Math.max(dClock.getIntrinsicWidth(), dClock.getIntrinsicHeight());
        arcTop = Math.max(dXw, dXh);

		this.setOnClickListener(this);
	}
	
	/**
	 * Draws one expanding ring whose radius grows from 0 toward the distance between the clock and
	 * the arc while its alpha fades. Example in portrait with clockCircleY 700 and arcTop 50, 555
	 * ms into a cycle: timeLerp ≈ 0.25, r = 162 and alpha = 105. offset delays the start, and the
	 * ring stays hidden until it outgrows the clock circle.
	 */
	private void drawIdleCircle(Canvas canvas, long startTime, int offset){
		long offsetTime = System.currentTimeMillis() - startTime - offset;
		if (offsetTime > 0) {
			final float time = IDLE_CIRCLE_TIME;

			// The modulo restarts the ring every cycle, and the clamp keeps timeLerp within 0..1.
			final float alphaStep,radiusStep,timeLerp = Math.max(0, Math.min(1, offsetTime % IDLE_CIRCLE_TIME * 1f / time));
            final int r;

			if(isLandscape){
                r = (int) (timeLerp * (clockCircleX - arcTop));
            }else{
                r = (int) (timeLerp * (clockCircleY - arcTop));

            }
			radiusStep = r;
			alphaStep = 1 - timeLerp;

			if (r >= clockCircleRadius) {
				paintIdleCircle.setAlpha((int)(140 * alphaStep));
				canvas.drawCircle(clockCircleX, clockCircleY, radiusStep, paintIdleCircle);
			}
		}
	}
	
	/**
	 * In portrait, the finger's x fraction of the width picks the same fraction of the arc's
	 * length. The dot is drawn at the finger's x and the arc's y there. It returns true when the
	 * finger rises to within the X circle plus a third of touchRadius. Example: arc y 60, dXh 48,
	 * touchRadius 120 gives a threshold of 148. Landscape swaps the axes.
	 */
	private boolean drawTouchCircles(Canvas canvas){
		int x,y;
		boolean pointInsideX,pointFound;

        if(isLandscape){
            pointFound = arcMeasure.getPosTan(touchY / viewHeight * arcLength, arcPosition, null);
            x = (int) (pointFound ? arcPosition[0] : arcTop);
            y = (int) (pointFound ? touchY : viewHeight / 2);
            pointInsideX = touchX < (x + dXw + touchRadius / 3);

        }else{
            pointFound = arcMeasure.getPosTan(touchX / viewWidth * arcLength, arcPosition, null);
            x = (int) (pointFound ? touchX : viewWidth / 2);
            y = (int) (pointFound ? arcPosition[1] : arcTop);
            pointInsideX = touchY < (y + dXh + touchRadius / 3);

        }


		
		// At the arc's ends a coordinate can be 0; touchX of 0 in portrait gives x = 0, and then
		// only the finger circle is drawn.
		if(x <= 0 || y <= 0){
			canvas.drawCircle(touchX, touchY, touchRadius, paintWhite);
		}else{
			if(pointInsideX){
				if (!isdXBlack) {
					dX.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_IN);
					isdXBlack = true;
				}
				canvas.drawCircle(x, y, arcTop, paintWhite);
			} else {
				if (isdXBlack) {
					dX.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
					isdXBlack = false;
				}
				canvas.drawCircle(touchX, touchY, touchRadius, paintWhite);
				if (paintArc.getColor() != 0xFFFFFFFF) {
					paintArc.setColor(0xFFFFFFFF);
				}
				canvas.drawCircle(x, y, arcTop - ScreenInfo.s(1), paintArc);
				canvas.drawCircle(x, y, arcTop - ScreenInfo.s(1), paintBlackCircle);
			}
			dX.setBounds(x - dXw / 2, y - dXh / 2, x + dXw / 2, y + dXh / 2);
			dX.draw(canvas);
		}
		return pointInsideX;
	}
	
	/**
	 * A square whose half-side is 1.25 times clockCircleRadius, so a radius of 80 accepts a down
	 * within 100 px of the clock's centre.
	 */
	private boolean hitArea(float x, float y){
		final float padding = clockCircleRadius * 1.25F;
		return x > clockCircleX - padding && x < clockCircleX + padding &&
			y > clockCircleY - padding && y < clockCircleY + padding;
	}

    @Override
	public void onClick(View v) {
		// A click stops the alarms only while the view has focus.
		if(isFocused)
			onStopActivation();
	}

    @Override
	protected void onDraw(Canvas canvas) {

		// Nothing is drawn before onSizeChanged has built the arc.
		if(pathArc == null){
			return;
        }

		if(touchMode == TOUCH_MODE_IDLE){
			if (idleStartTime < 0)
				idleStartTime = System.currentTimeMillis();

			// The focused idle view is static: it returns before the invalidate, so the rings stop
			// animating.
			if (isFocused) {
				paintArc.setColor(0xFFAB2F26);
				canvas.drawPath(pathArc, paintArc);
				canvas.drawCircle(clockCircleX, clockCircleY, clockCircleRadius, paintBlackCircle);

				if (!isdXBlack) {
					dX.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_IN);
					isdXBlack = true;
				}
				dX.setBounds(
                        clockCircleX - dXw / 2, clockCircleY - dXh / 2,
                        clockCircleX + dXw / 2, clockCircleY + dXh / 2
                );
				dX.draw(canvas);
				return;
			}

			drawIdleCircle(canvas, idleStartTime, 0);
			// The second ring runs half a cycle behind the first.
			drawIdleCircle(canvas, idleStartTime, IDLE_CIRCLE_TIME / 2);
			if (paintArc.getColor() != 0xFFFFFFFF) {
				paintArc.setColor(0xFFFFFFFF);
			}
			canvas.drawPath(pathArc, paintArc);
			canvas.drawCircle(clockCircleX, clockCircleY, clockCircleRadius, paintWhite);
			dClock.draw(canvas);
			// Requesting a redraw every frame keeps the idle rings animating.
			invalidate();
			return;
		}

		if (paintArc.getColor() != 0xFFFFFFFF) {
			paintArc.setColor(0xFFFFFFFF);
		}
		canvas.drawPath(pathArc, paintArc);
		// Recomputed on every drag frame and read when the finger lifts.
		activated = drawTouchCircles(canvas);
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (isFocused != focused) {
			isFocused = focused;
			// The idle animation restarts after any focus change.
			idleStartTime = -1;
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Skips rebuilding when the size has not changed.
		if(viewWidth == w && viewHeight == h){
			return;
        }
		
		viewWidth = w;
		viewHeight = h;
		
		pathArc = new Path();

		int dw = dClock.getIntrinsicWidth(),
			dh = dClock.getIntrinsicHeight();

        if(isLandscape){
            int centerY = viewHeight / 2,
                    centerX = (int) (0.7f * viewWidth);

            // The quadratic's midpoint lies at x = arcTop, the mean of 2·arcTop, 0 and 2·arcTop
            // weighted 1:2:1, which matches the fallback x in drawTouchCircles.
            pathArc.moveTo(arcTop * 2, 0);
            pathArc.quadTo(0, centerY, arcTop * 2, viewHeight);
            // dw and dh are reused as the top-left corner that centres the clock icon on its
            // circle.
            dw = centerX - dw / 2;
            dh = centerY - dh / 2;
            dClock.setBounds(dw, dh, dw + dClock.getIntrinsicWidth(), dh + dClock.getIntrinsicHeight());
            clockCircleX = centerX;
            clockCircleY = centerY;
        }else{
            int centerX = viewWidth / 2,
                    centerY = (int) (0.7f * viewHeight);

            pathArc.moveTo(0, arcTop * 2);
            pathArc.quadTo(centerX, 0, viewWidth, arcTop * 2);
            dw = centerX - dw / 2;
            dh = centerY - dh / 2;
            dClock.setBounds(dw, dh, dw + dClock.getIntrinsicWidth(), dh + dClock.getIntrinsicHeight());
            clockCircleX = centerX;
            clockCircleY = centerY;
        }

		// drawTouchCircles needs this measure, so drawing a touch before the first size change
		// would fail.
		arcMeasure = new PathMeasure(pathArc, false);
		arcLength = arcMeasure.getLength();		
	}
	
	/**
	 * Assumes the view's context is an ActiveAlarmActivity; any other context makes the cast
	 * throw.
	 */
	public void onStopActivation(){
		((ActiveAlarmActivity)(getContext())).stopAlarms();
	}

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		
		switch (action) {
			// Cancel is treated like lifting the finger: an activated drag stops the alarms, and
			// otherwise the view returns to idle.
			case MotionEvent.ACTION_CANCEL:			
			case MotionEvent.ACTION_UP:
				if(activated)
					onStopActivation();
				else{
					touchMode = TOUCH_MODE_IDLE;
					invalidate();	
				}
				return true;
			
			case MotionEvent.ACTION_MOVE:
				if(getParent() == null)
					return true;
				
				// Keeps parents from intercepting the drag once it has started.
				getParent().requestDisallowInterceptTouchEvent(true);
				
				if(touchMode == TOUCH_MODE_DOWN){
					// The clamp keeps the arc fraction in drawTouchCircles within 0..1.
					touchX = Math.max(0, Math.min(x, viewWidth));
					touchY = Math.max(0, Math.min(y, viewHeight));
					invalidate();	
					return true;
				}else{
					return super.onTouchEvent(event);
                }
				
			case MotionEvent.ACTION_DOWN:
				// A down outside the hit area leaves the view idle, so later moves go to the
				// default handling.
				if(hitArea(x, y)){
					touchMode = TOUCH_MODE_DOWN;
					idleStartTime = -1;
					touchX = x;
					touchY = y;
				}
				invalidate();	
				return true;
	
			default:
				return super.onTouchEvent(event);
		}
	}
}

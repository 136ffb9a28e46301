/*
 * Runs a View's redraw loop and gives subclasses an animation clock that freezes while drawing is
 * paused. Drawing runs only when the view is both live (onResume/onPause) and started
 * (startDrawing/stopDrawing), and a run type is set. In continuous mode onDraw invalidates again
 * after each frame. The clock passed to onPaint is wall time minus timeDiff, the total time spent
 * paused.
 */
package com.drabevik.drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class DrawerAnimator extends View{
	/**
	 * stopTime is the moment the clock froze, or 0 while it runs. timeDiff is the paused
	 * milliseconds summed so far.
	 */
	private long stopTime, timeDiff;
	private volatile boolean isPainting, timeForceUpdated;
	private boolean isLive, isStarted;
	protected static final int
		RUN_TYPE_ONCE = 1,
		RUN_TYPE_CONTINUOUS = 2;
	
	private int runType;
	
	
	
	
	
	public DrawerAnimator(Context context) {
		super(context);
	}
	
	
	private void onPaint( Canvas c){		
		timeUpdate( true);
		// Example: paused at 1000 and resumed at 1500 gives a timeDiff of 500, so at wall time
		// 2000 the subclass sees 1500.
		onPaint( c, (stopTime > 0? stopTime : System.currentTimeMillis()) - timeDiff, getWidth(), getHeight());
	}
	protected void onPaint( Canvas c, long time, int width, int height){
		// override me
	}
	private void stopDraw(){
		if (!isPainting) return;
		isPainting = false;
		timeUpdate( false);		
	}
	
	/**
	 * While painting continuously, this folds any pending frozen span into timeDiff. Otherwise it
	 * freezes the clock if it is not frozen yet. A forced call stamps it again only when the
	 * previous stamp came from an unforced call.
	 */
	private void timeUpdate( boolean forced){
		if (isPainting && runType == RUN_TYPE_CONTINUOUS){
			if (stopTime > 0){
				timeDiff += System.currentTimeMillis() - stopTime;
				stopTime = 0; 
			}
		}else{
			if (stopTime == 0 || (forced && forced != timeForceUpdated)){
				timeForceUpdated = forced;
				stopTime = System.currentTimeMillis();
			}
		}
	}
	
	private void tryStartDraw( boolean force){
		// force invalidates even while already painting, so a run type change redraws at once.
		if (isLive && isStarted && (!isPainting || force)){
			isPainting = true;
			invalidate();
		}
	}
	
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if (runType == RUN_TYPE_ONCE || runType == RUN_TYPE_CONTINUOUS){
			onPaint( canvas);
			if (isPainting && runType == RUN_TYPE_CONTINUOUS)
				invalidate();
		}
	}
	
	
	protected void setRunType( int type){
		runType = type;
		tryStartDraw( true);
	}
	
	
	public void onPause(){
		if (!isLive) return;
		isLive = false;
		stopDraw();
	}
	
	public void onResume(){
		if (isLive) return;
		isLive = true;
		tryStartDraw( false);
	}
	
	
	public void startDrawing(){
		if (isStarted) return;
		isStarted = true;
		tryStartDraw( false);
	}
	
	public void stopDrawing(){
		if (!isStarted) return;
		isStarted = false;
		stopDraw();
	}

	
}

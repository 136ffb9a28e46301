/*
 * Binds a button to a MoreAppsView overlay and runs its open and close transitions. A click builds
 * the view, adds it to the builder's layout and starts the opening animation. A back press, or
 * onStartAnimation with closeMA, starts the closing one. The animator reports the end through
 * onAnimationEndListener, which posts onMoreAppsViewAnimationFinished to destroy or resume the
 * view. isInAnimation blocks new transitions until the current one ends, and isLive keeps a view
 * opened while paused from being resumed.
 */
package com.drabevik.maui;

import android.view.View;
import android.widget.ScrollView;

public class MoreAppsItem implements View.OnClickListener{
	private final	MoreAppsUI.Options		uiOptions;
	private final	MoreAppsUI.IMoreAppsAnimator	animator;
	/**
	 * hasNewApps is cleared, and reported as seen, the first time the view closes.
	 */
	private boolean				hasNewApps,
										isInAnimation = false,
										isLive = false;
	
	private MoreAppsView			view;
	private MoreAppsUI	builder;
	
	
	public MoreAppsItem( View child, MoreAppsUI	uiBuilder, boolean setNewApps, MoreAppsUI.Options options, MoreAppsUI.IMoreAppsAnimator moreAppsAnimator){
		builder = uiBuilder;
		hasNewApps = setNewApps;
		uiOptions = options;
		animator = moreAppsAnimator;
		child.setOnClickListener( this);
	}
	
	/**
	 * The view is taken out of the layout, paused if live, destroyed and then dropped.
	 */
	private void closeMoreAppsView(){
		if (null != view){
			if (null != builder)
				builder.removeView( view);
			if (view.isLive())
				view.onPause();
			view.onDestroy();
			view = null;
		}
	}
	
	public void closeWaitScreen(){
		if (null != view)
			view.removeWaitScreen();
	}
	
	public ScrollView getContentScrollView(){
		return null != view? view.getContentScrollView() : null;
	}
	
	public MoreAppsUI.Options getUiOptions(){
		return uiOptions;
	}
	
	public boolean isInAnimation(){
		return isInAnimation;
	}
	
	/**
	 * With no view left, as after release, only the flag is cleared.
	 */
	public void onAnimationEndListener( final boolean closeView){
		if (null != view){
			view.post( new Runnable(){
					@Override
					public void run(){
						onMoreAppsViewAnimationFinished( closeView);
					}
				});
		}else
			isInAnimation = false;
	}
		
	public boolean onBackPressed(){
		if (isInAnimation)
			return true;
		else if (null != view){
			// Back first dismisses a showing wait screen. Only when none is shown does it start
			// closing.
			if (!view.removeWaitScreen())
				onStartAnimation( null, true);
			return true;
		}
		return false;
	}
	
	@Override
	public void onClick( View v){
		if (null == view && null != builder && builder.canPerformAnimation()){
			view = new MoreAppsView( builder.getContext(), builder, uiOptions);
			view.setLayoutParams( animator.getMALayoutParams());
			view.buildInterface();
			
			// -1 means there is no layout, so the view is dropped. 1 means ads were initialized,
			// so a wait screen is shown. 0 means neither.
			int viewAddRes = builder.addView( view);
			if (viewAddRes == -1){
				view = null;
				return;
			}else if (viewAddRes == 1)
				view.addWaitScreen();
			builder.onMainButtonClick();
			
			onStartAnimation( v, false);
		}
	}
	
	void onMoreAppsViewAnimationFinished( boolean closeMA){
		// Ignored when no transition is running, for example after release cleared the flag.
		if (isInAnimation){
			if (closeMA)
				closeMoreAppsView();
			else{
				view.onAfterAnimation();
				if (isLive)
					view.onResume();
			}
			isInAnimation = false;
		}
	}
	
	public void onPause(){
		if (null != view && view.isLive())
			view.onPause();
		isLive = false;
	}
	
	public void onResume(){
		isLive = true;
		if (null != view && !view.isLive())
			view.onResume();
	}
	
	public void onStartAnimation( View anchorView, boolean closeMA){
		if (!isInAnimation && null != view && null != builder){
			if (closeMA && hasNewApps){
				hasNewApps = false;
				builder.onHasNewAppsChange( false);
				MPMoreApps.IMoreAppsInfoProvider info = builder.getMoreAppsInfoProvider();
				if (null != info)
					info.onMANewEntrySeenByUser();
			}
			
			view.onBeforeAnimation();
			isInAnimation = animator.animateMA( anchorView, view, this, builder, closeMA);
			// If the animator schedules no transition, the view is torn down at once, whether
			// opening or closing.
			if (!isInAnimation)
				closeMoreAppsView();
		}
	}
	
	
	public void release(){
		closeMoreAppsView();
		isInAnimation = false;
		builder = null;
	}
	
	public void setHasNewApps( boolean newApps){
		hasNewApps = newApps;
	}
}

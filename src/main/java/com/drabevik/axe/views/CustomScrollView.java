/*
 * After every scroll step the view checks whether the visible window's bottom has reached its
 * first child's bottom plus the bottom padding. While that holds, it calls the listener again on
 * each further scroll step.
 */
package com.drabevik.axe.views;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener whenever it is scrolled to the bottom of its child.
 */
public class CustomScrollView extends ScrollView {
	
	public interface OnBottomReachedListener {
		void onBottomReached(CustomScrollView which);
	}
	
	private OnBottomReachedListener onBottomReachedListener;
	
	public CustomScrollView(Context context) {
		super(context);
	}
	
	public void setOnBottomReachedListener(OnBottomReachedListener l) {
		onBottomReachedListener = l;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		View child = getChildAt(0);
		// t is the new scroll offset, so t + getHeight() is the visible bottom; with child bottom
		// 1000, padding 0 and height 400, it fires from t = 600.
		if(child != null && onBottomReachedListener != null
				&& t + getHeight() >= child.getBottom() + getPaddingBottom())
			onBottomReachedListener.onBottomReached(this);
	}
}

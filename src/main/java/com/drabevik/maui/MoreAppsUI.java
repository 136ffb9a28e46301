/*
 * Ties a host layout, an MPMoreApps and a host callback to a single MoreAppsItem that opens the
 * More Apps panel. attachMoreAppsView creates that item once, and later calls are ignored. Pause,
 * resume, back presses and release are forwarded to the item. The item calls back through the
 * package methods to add or remove views, post to the layout and report clicks and new-app state.
 * Every delegate is null-checked, so after release the getters return null or false and forwarded
 * events are dropped.
 */
package com.drabevik.maui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.lanrano.helper.Res;
import com.lanrano.moreapps.MoreApps;

public class MoreAppsUI {
	
	/**
	 * Short aliases for the RelativeLayout size constants used by the animators.
	 */
	public static final int
			MATCH_PARENT = RelativeLayout.LayoutParams.MATCH_PARENT,
			WRAP_CONTENT =RelativeLayout.LayoutParams.WRAP_CONTENT;
	
	public	static interface IMoreAppsCallback{
		boolean allowMoreAppsAnimationStart();
		Res getRes();
		void onHasNewAppsChange( boolean hasNewApps);
		void onMainButtonClick();
		void onRightActionClick();
		void onTitleClick();
	}
	
	/**
	 * Fades the panel in or out. It returns false when there is no linked layout, which makes the
	 * item close the view.
	 */
	public static class DefaultAnimator implements IMoreAppsAnimator{// basic transition
		@Override
		public boolean animateMA( View anchorView, final MoreAppsView view, final MoreAppsItem item,
											MoreAppsUI builder,	final boolean onClose){
			final Animation anim = getCustomAnimation( item, onClose);
			// startAnimation is queued on the layout instead of run inline. The posting result
			// tells the item whether a transition was scheduled.
			view.setAnimation( anim);
			return builder.postToLayout( new Runnable(){
					@Override
					public void run(){
						view.startAnimation( anim);
					}
				});
		}
		protected Animation getCustomAnimation( final MoreAppsItem item, final boolean closeMA){
			// Opening fades alpha from 0 to 1 and closing from 1 to 0, each over 150 ms.
			AlphaAnimation anim = new AlphaAnimation( closeMA? 1f : 0f, closeMA? 0f : 1f);
			anim.setDuration( 150);
			anim.setAnimationListener( new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd( Animation animation){
						// Hands the end back to the item, which clears its animation flag and then
						// closes or resumes the view.
						item.onAnimationEndListener( closeMA);
					}
					@Override
					public void onAnimationRepeat( Animation animation){}
					@Override
					public void onAnimationStart( Animation animation){}
				});
			return anim;
		}
		@Override
		public RelativeLayout.LayoutParams getMALayoutParams(){
			// The panel fills the whole linked layout.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( MATCH_PARENT, MATCH_PARENT);
			return lp;
		}
	}
	
	
	/**
	 * After returning true, an implementation must lead to item.onAnimationEndListener(onClose).
	 * Otherwise the item stays in animation and ignores later clicks and back presses.
	 */
	public static interface IMoreAppsAnimator{
		/*			Should return if the transition has been performed	*/
		boolean animateMA( View anchorView, MoreAppsView view, MoreAppsItem item, MoreAppsUI builder, boolean onClose);
		RelativeLayout.LayoutParams getMALayoutParams();
	}
	
	
	/**
	 * Plain mutable styling values passed through MoreAppsItem to MoreAppsView. Colours are
	 * 0xAARRGGBB ints.
	 */
	public static class Options{
		// general
		public int			defaultMargin = 15,
							bgrColor = 0xFF202020,
							contentBgrColor = 0,
							
							titleBgrColor = 0xFF242831,
							titleBgrPressedColor = 0,
							titleBgrFocusedColor = 0,
							titleTextCompoundPadding = 7,
							titleTextColor = Color.WHITE,
							titleTextSize = 16,
							
							itemTitleSize = 	15,
							itemTitleColor = 	0xFFFEFEFE,
							itemTextColor = 	0xFFFEFEFE,
							itemTextSize =		13,
							itemVerticalMargin =	30,
							itemHorizontalMargin =	16,
							
							itemSeparatorColor = 0xFF424242,
							
							itemSelectorDrawableColor = 0xFF2A2A2A,
							itemTextMarginLeft =		15,
							itemBtnTextSize = 13,
							itemBtnTextColor = 0xFFF5F5F5,
							itemBtnCornerRadius = 20,
							itemBtnInset = 0,
							
							itemRowHorizontalMargin = 0,
							
							itemBtnInstalledTextColor = 0,
							itemBtnTextPadding = -1,
							
							// material extra
							materialTitleHeight = 48,
							materialTitleTextLeftMargin = 72,
							materialTitleIconSize = 62,
							materialTitleIconLeftMargin = 16,
							
							titleIconLeftPadding = -1,
							titleIconRightPadding = -1;
		
		public boolean		contentFillViewport = false,
							isAlignButtons = false,
							useMaterial = false;
		
		public int[]		itemIconBackground = {0xFF121212, 0xFF121212},
							itemBtnStoreGradient = {0xFF212121, 0xFF000000},
							itemBtnInstalledGradient = {0xFF212121, 0xFF000000};
		
		public Drawable	titleRightActionDrawable;
		public String		titleText = null,
							moreAppsTextError,
							moreAppsTextFree,
							moreAppsTextBuy,
							moreAppsTextOpen;
		
		public Typeface	itemTitleTypeface = null,
							itemTextTypeface = null,
							itemBtnTypeface = null,
							titleTypeface = null;
		
		
		public int			titleIcon = 0,
							titlePaddingTop = -1,
							titlePaddingBottom = -1;
		
	}
	
	private	RelativeLayout			linkedLayout;
	private MPMoreApps			mpMoreApps;
	private IMoreAppsCallback	callback;
	
	private MoreAppsItem	maItem;
	
	/**
	 * Remembered so that an item attached while resumed gets onResume right away.
	 */
	private boolean				isLive = false;
	
	
	
	public MoreAppsUI( MPMoreApps moreApps, IMoreAppsCallback uiCallback, RelativeLayout layout){
		mpMoreApps = moreApps;
		callback = uiCallback;
		linkedLayout = layout;
	}
	
	
	/**
	 * The view is added before the ad check runs. The result is -1 with no layout, 1 when ads
	 * initialization returned true, and 0 otherwise.
	 */
	int addView( View v){
		if (null != linkedLayout){
			linkedLayout.addView( v);
			return onMoreAppsViewAdded()? 1 : 0;
		}
		return -1;
	}
	
	
	public void attachMoreAppsView( View moreAppsBtn, boolean hasNewEntry, Options options){
		attachMoreAppsView( moreAppsBtn, hasNewEntry, options, new DefaultAnimator());
	}
	
	public void attachMoreAppsView( View moreAppsBtn, boolean hasNewEntry, Options options, IMoreAppsAnimator animator){
		// A second attach is ignored, even with a different button or options.
		if (null == maItem){
			maItem = new MoreAppsItem( moreAppsBtn, this, hasNewEntry, options, animator);
			if (isLive)
				maItem.onResume();
		}
	}
	
	
	public boolean canPerformAnimation(){
		// With no callback, animations are always allowed.
		return null != callback? callback.allowMoreAppsAnimationStart() : true;
	}
	
	public void closeWaitScreen(){
		if (null != maItem)
			maItem.closeWaitScreen();
	}
	
	public ScrollView getContentScrollView(){
		return null != maItem? maItem.getContentScrollView() : null;
	}
	
	public Context getContext(){
		return null != mpMoreApps? mpMoreApps.getContext() : null;
	}
	
	public RelativeLayout getLinkedLayout(){
		return linkedLayout;
	}
	
	public MoreApps getMoreApps(){
		return null != mpMoreApps? mpMoreApps.getMoreApps() : null;
	}
	
	public MPMoreApps.IMoreAppsInfoProvider getMoreAppsInfoProvider(){
		return null != mpMoreApps? mpMoreApps.getMoreAppsCallback() : null;
	}
	
	Res getRes(){
		return null != callback? callback.getRes() : null;
	}
	
	public Options getUiOptions(){
		return null != maItem? maItem.getUiOptions() : null;
	}
	
	public boolean isInAnimation(){
		return null != maItem? maItem.isInAnimation() : false;
	}
	
	public boolean onBackPressed(){
		return null != maItem? maItem.onBackPressed() : false;
	}
	
	void onHasNewAppsChange( boolean newApps){
		if (null != callback)
			callback.onHasNewAppsChange( newApps);
	}
	
	void onMainButtonClick(){
		if (null != callback)
			callback.onMainButtonClick();
	}
	
	public boolean onMoreAppsViewAdded(){
		return null != mpMoreApps? mpMoreApps.onMoreAppsViewAdded() : false;
	}
	
	public void onPause(){
		if (null != maItem)
			maItem.onPause();
		isLive = false;
	}
	
	public void onResume(){
		isLive = true;
		if (null != maItem)
			maItem.onResume();
	}
	
	void onRightActionClick(){
		if (null != callback)
			callback.onRightActionClick();
	}
	
	void onTitleClick(){
		if (null != callback)
			callback.onTitleClick();
	}
	
	/**
	 * Returns whether the runnable was queued, which is false once the layout reference is
	 * cleared.
	 */
	public boolean postToLayout( Runnable r){
		if (null != linkedLayout){
			linkedLayout.post( r);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Drops the callback, layout and MPMoreApps, then releases the item, which closes its view.
	 * The MPMoreApps itself is not released here.
	 */
	public void release(){
		callback = null;
		linkedLayout = null;
		mpMoreApps = null;
		
		if (null != maItem){
			maItem.release();
			maItem = null;
		}
	}
	
	public void removeView( View v){
		if (null != linkedLayout)
			linkedLayout.removeView( v);
	}
	
	/**
	 * Has no effect before attachMoreAppsView creates the item.
	 */
	public void setHasNewApps( boolean hasNewApps){
		if (null != maItem)
			maItem.setHasNewApps( hasNewApps);	
	}
}

/*
 * buildInterface adds a title, an optional right-side action and a scrolling list. It then asks
 * the builder's MoreApps to load, with this view as the callback. The data and image callbacks
 * store entries or set imagesLoaded, then rebuild the list through fillList, which makes one row
 * per entry with an open or store button. onResume and onPause toggle isLive, onResume also
 * refilling the list, and onDestroy cancels loading. The wait screen and the hardware layer used
 * during animations are switched by package-level methods.
 */
package com.drabevik.maui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrano.helper.Res;
import com.lanrano.moreapps.MAEntry;
import com.lanrano.moreapps.MoreApps;

import java.util.ArrayList;

/**
 * The more-apps screen: a title bar over a scrolling list of apps loaded through MoreApps. A wait
 * screen can cover it while ads initialize.
 */
public class MoreAppsView extends RelativeLayout implements MoreApps.MADataCB{
	/**
	 * Id that anchors the right action and the scroll view to the title in RelativeLayout rules.
	 */
	private static final	int		TITLE_ID = 1;
	
	private final	MoreAppsUI			builder;
	private final	MoreAppsUI.Options	options;
	private final	Res					res;
	private MoreApps					moreApps;
	private ScrollView					contentScroll;
	private LinearLayout				list;
	private View						waitScreen;
	private ArrayList<MAEntry>			entries;
	/**
	 * imagesLoaded decides whether rows get icons; isLive is only reported through isLive().
	 */
	private boolean						imagesLoaded = false,
										isLive = false;
	
	
	public MoreAppsView( Context context, MoreAppsUI uiBuilder, MoreAppsUI.Options uiOptions){
		super( context);
		builder = uiBuilder;
		options = uiOptions;
		res = uiBuilder.getRes();
	}
	
	void addWaitScreen(){
		FrameLayout wait = new FrameLayout( getContext());
		wait.setBackgroundColor( options.bgrColor);
		// Swallows touches so the list below can't be used while waiting.
		wait.setClickable( true);
		wait.addView( new ProgressBar( getContext()), new FrameLayout.LayoutParams( MoreAppsUI.WRAP_CONTENT, MoreAppsUI.WRAP_CONTENT, Gravity.CENTER));
		waitScreen = wait;
		// Goes on top of the children added before it, covering them with a centred spinner.
		addView( wait, new LayoutParams( MoreAppsUI.MATCH_PARENT, MoreAppsUI.MATCH_PARENT));
	}
	
	void buildInterface(){
		Context ctx = getContext();
		setBackgroundColor( options.bgrColor);
		
		TextView title = new TextView( ctx);
		title.setId( TITLE_ID);
		title.setText( options.titleText);
		title.setTextColor( options.titleTextColor);
		title.setTypeface( options.titleTypeface);
		res.ts( title, options.titleTextSize);
		title.setGravity( Gravity.CENTER_VERTICAL);
		title.setBackgroundColor( options.titleBgrColor);
		int margin = res.s( options.defaultMargin);
		title.setPadding( margin, margin, margin, margin);
		// A titleIcon of 0 means no icon.
		if (0 != options.titleIcon){
			title.setCompoundDrawablesWithIntrinsicBounds( options.titleIcon, 0, 0, 0);
			title.setCompoundDrawablePadding( res.s( options.titleTextCompoundPadding));
		}
		title.setOnClickListener( new OnClickListener(){
				@Override
				public void onClick( View v){
					builder.onTitleClick();
				}
			});
		addView( title, new LayoutParams( MoreAppsUI.MATCH_PARENT, MoreAppsUI.WRAP_CONTENT));
		
		if (null != options.titleRightActionDrawable){
			ImageView action = new ImageView( ctx);
			action.setImageDrawable( options.titleRightActionDrawable);
			action.setPadding( margin, 0, margin, 0);
			action.setOnClickListener( new OnClickListener(){
					@Override
					public void onClick( View v){
						builder.onRightActionClick();
					}
				});
			// Aligned to the title's top and bottom at the right edge, so it spans the title bar's
			// height over the title.
			LayoutParams lp = new LayoutParams( MoreAppsUI.WRAP_CONTENT, MoreAppsUI.WRAP_CONTENT);
			lp.addRule( ALIGN_PARENT_RIGHT);
			lp.addRule( ALIGN_TOP, TITLE_ID);
			lp.addRule( ALIGN_BOTTOM, TITLE_ID);
			addView( action, lp);
		}
		
		contentScroll = new ScrollView( ctx);
		contentScroll.setFillViewport( options.contentFillViewport);
		contentScroll.setBackgroundColor( options.contentBgrColor);
		list = new LinearLayout( ctx);
		list.setOrientation( LinearLayout.VERTICAL);
		contentScroll.addView( list);
		LayoutParams lp = new LayoutParams( MoreAppsUI.MATCH_PARENT, MoreAppsUI.MATCH_PARENT);
		// Sits below the title and fills the rest of the view.
		lp.addRule( BELOW, TITLE_ID);
		addView( contentScroll, lp);
		
		moreApps = builder.getMoreApps();
		// With no MoreApps from the builder, nothing loads and the list stays empty.
		if (null != moreApps)
			moreApps.load( this);
	}
	
	private View buildRow( final MAEntry entry){
		Context ctx = getContext();
		LinearLayout row = new LinearLayout( ctx);
		row.setGravity( Gravity.CENTER_VERTICAL);
		// Each row takes half the vertical margin on each side, so two neighbouring rows end up a
		// full margin apart.
		int vMargin = res.s( options.itemVerticalMargin) / 2,
			hMargin = res.s( options.itemHorizontalMargin);
		row.setPadding( hMargin, vMargin, hMargin, vMargin);
		
		// Icons can be read only once the images step is done.
		if (imagesLoaded){
			ImageView icon = new ImageView( ctx);
			icon.setImageBitmap( moreApps.getImage( entry.pack));
			// The icon background is a top-to-bottom gradient of the configured colours.
			Res.setBG( icon, new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, options.itemIconBackground));
			row.addView( icon);
		}
		
		LinearLayout texts = new LinearLayout( ctx);
		texts.setOrientation( LinearLayout.VERTICAL);
		texts.setPadding( res.s( options.itemTextMarginLeft), 0, hMargin, 0);
		texts.addView( createText( entry.title, options.itemTitleColor, options.itemTitleSize, options.itemTitleTypeface));
		texts.addView( createText( entry.desc, options.itemTextColor, options.itemTextSize, options.itemTextTypeface));
		// Zero width with weight 1 lets the texts take the width left between the icon and the
		// button.
		row.addView( texts, new LinearLayout.LayoutParams( 0, MoreAppsUI.WRAP_CONTENT, 1f));
		
		final boolean installed = moreApps.packageExists( entry.pack);
		// The label is open when installed, else buy for paid apps and free otherwise; the
		// installed text colour is used only when it is non-zero.
		TextView btn = createText( installed? options.moreAppsTextOpen : entry.isPaid? options.moreAppsTextBuy : options.moreAppsTextFree,
				installed && 0 != options.itemBtnInstalledTextColor? options.itemBtnInstalledTextColor : options.itemBtnTextColor,
				options.itemBtnTextSize, options.itemBtnTypeface);
		GradientDrawable btnBgr = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM,
				installed? options.itemBtnInstalledGradient : options.itemBtnStoreGradient);
		btnBgr.setCornerRadius( res.s( options.itemBtnCornerRadius));
		Res.setBG( btn, btnBgr);
		// A negative padding setting falls back to 10 before scaling, and the horizontal padding
		// is twice the vertical.
		int btnPadding = res.s( options.itemBtnTextPadding < 0? 10 : options.itemBtnTextPadding);
		btn.setPadding( 2 * btnPadding, btnPadding, 2 * btnPadding, btnPadding);
		btn.setOnClickListener( new OnClickListener(){
				@Override
				public void onClick( View v){
					// installed is captured when the row is built, so only a refill updates it.
					openEntry( entry, installed);
				}
			});
		row.addView( btn);
		return row;
	}
	
	private TextView createText( String text, int color, int size, Typeface typeface){
		TextView tv = new TextView( getContext());
		tv.setText( text);
		tv.setTextColor( color);
		tv.setTypeface( typeface);
		res.ts( tv, size);
		return tv;
	}
	
	private void fillList(){
		// Every refill rebuilds from nothing, so repeated callbacks don't stack rows.
		list.removeAllViews();
		// Null entries show the error text in place of rows.
		if (null == entries){
			TextView error = createText( options.moreAppsTextError, options.itemTextColor, options.itemTextSize, options.itemTextTypeface);
			int margin = res.s( options.defaultMargin);
			error.setPadding( margin, margin, margin, margin);
			list.addView( error);
			return;
		}
		for (MAEntry entry : entries){
			// A separator goes only between rows, because the list is still empty before the first
			// row.
			if (0 != list.getChildCount()){
				View separator = new View( getContext());
				separator.setBackgroundColor( options.itemSeparatorColor);
				list.addView( separator, new LinearLayout.LayoutParams( MoreAppsUI.MATCH_PARENT, 1));
			}
			list.addView( buildRow( entry));
		}
	}
	
	ScrollView getContentScrollView(){
		return contentScroll;
	}
	
	boolean isLive(){
		return isLive;
	}
	
	@Override
	public void onMABeginLoadingData( MoreApps ma){}
	
	@Override
	public void onMABeginLoadingImages( MoreApps ma){}
	
	@Override
	public void onMADataError( MoreApps ma, int errorCode, Exception e){
		// Clearing entries also keeps onResume from refilling.
		entries = null;
		fillList();
	}
	
	@Override
	public void onMADataLoaded( MoreApps ma, ArrayList<MAEntry> data){
		entries = data;
		fillList();
	}
	
	@Override
	public void onMAImagesError( MoreApps ma, int errorCode, Exception e){}
	
	@Override
	public void onMAImagesLoaded( MoreApps ma){
		// Rebuilding gives every existing row its icon.
		imagesLoaded = true;
		fillList();
	}
	
	void onAfterAnimation(){
		// Drops the hardware layer that onBeforeAnimation set.
		setLayerType( LAYER_TYPE_NONE, null);
	}
	
	void onBeforeAnimation(){
		setLayerType( LAYER_TYPE_HARDWARE, null);
	}
	
	/**
	 * Stops load callbacks reaching this view.
	 */
	void onDestroy(){
		if (null != moreApps)
			moreApps.cancel();
	}
	
	void onPause(){
		isLive = false;
	}
	
	void onResume(){
		isLive = true;
		// An app may have been installed or removed while away, which changes its button.
		if (null != entries)
			fillList();
	}
	
	/**
	 * An installed app is launched; otherwise, or when it has no launcher entry, its store page
	 * opens.
	 */
	private void openEntry( MAEntry entry, boolean installed){
		Intent launch = installed? getContext().getPackageManager().getLaunchIntentForPackage( entry.pack) : null;
		if (null != launch)
			getContext().startActivity( launch);
		else{
			MPMoreApps.IMoreAppsInfoProvider info = builder.getMoreAppsInfoProvider();
			// Without an info provider, nothing opens.
			if (null != info)
				info.openMarketPage( entry.pack, entry.marketId, entry.marketWebId);
		}
	}
	
	boolean removeWaitScreen(){
		if (null == waitScreen)
			return false;
		removeView( waitScreen);
		waitScreen = null;
		return true;
	}
}

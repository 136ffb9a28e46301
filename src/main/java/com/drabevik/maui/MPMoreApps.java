/*
 * Wraps a lazily built MoreApps instance and decides when ads may be initialized, using a
 * timestamp kept in shared preferences. initMoreApps stores the info provider and builds MoreApps,
 * which needs both a provider and a context. MoreAppsUI calls onMoreAppsViewAdded each time the
 * panel is added, and that compares the stored time with now. After release the context is gone,
 * so getMoreApps returns null from then on.
 */
package com.drabevik.maui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RelativeLayout;

import com.lanrano.helper.Prefs;
import com.lanrano.moreapps.MAEntry;
import com.lanrano.moreapps.MoreApps;

import java.util.ArrayList;

public class MPMoreApps implements MoreApps.MANewEntryCB{

	private static final	String		SP_NAME = "com.drabevik.maui",
										SP_LAST_TIME = SP_NAME + ".lt";
	
	/**
	 * Minimum milliseconds between ad initializations. At 0, any add after the stored time
	 * qualifies.
	 */
	public static final		int			ADS_TIMEOUT = 0;
	
	
	public static interface IMoreAppsInfoProvider{
		int getMarketId();
		String getContactUrl();
		int getDpi();
		boolean initializeAds();
		void onMAHasNewEntry();
		void onMANewEntrySeenByUser();
		void openMarketPage(String pageUrl, String pageCode, String appName);
	}
	
	
	private MoreApps						moreApps;
	private int								maType = 0;
	private IMoreAppsInfoProvider	moreAppsCallback;
	private Context							context;
	private boolean							showAdsOnFirstOpen;
	
	
	public MPMoreApps(Context c){
		context = c;
	}
	
	public MoreAppsUI buildUI( MoreAppsUI.IMoreAppsCallback callback, RelativeLayout parentLayout){
		return new MoreAppsUI( this, callback, parentLayout);
	}
	
	Context getContext(){
		return context;
	}
	
	public MoreApps getMoreApps(){
		return getMoreApps( maType);
	}
	
	/**
	 * The type only counts on the first build. Later calls return the existing instance and ignore
	 * it.
	 */
	public MoreApps getMoreApps( int type){
		if (null == moreApps && null != moreAppsCallback && null != context){
			maType = type;
			moreApps = new MoreApps( context, maType, moreAppsCallback.getDpi(), moreAppsCallback.getMarketId(), false, moreAppsCallback.getContactUrl());
			moreApps.setNewEntryCB( this);
			moreApps.init();
		}
		return moreApps;
	}
	
	IMoreAppsInfoProvider getMoreAppsCallback(){
		return moreAppsCallback;
	}
	
	public long getSPTime(){
		SharedPreferences prefs = Prefs.get( context, SP_NAME);
		// -1 means nothing was ever saved, which marks a first open.
		return prefs.getLong( SP_LAST_TIME, -1);
	}
	
	public void initMoreApps( IMoreAppsInfoProvider moreAppsCB){
		initMoreApps( moreAppsCB, 0);
	}
	
	public void initMoreApps( IMoreAppsInfoProvider moreAppsCB, int type){
		moreAppsCallback = moreAppsCB;
		getMoreApps( type);
	}
	
	public boolean initializeAds(){
		return moreAppsCallback.initializeAds();
	}
	
	public void onAdsShown(){
		// Stamps the current time, so the timeout counts from the last ads shown.
		saveSPTime( System.currentTimeMillis());
	}
	
	@Override
	public void onMAHasNewEntry( MoreApps moreApps, ArrayList <MAEntry> newApps){
		if (null != moreAppsCallback)
			moreAppsCallback.onMAHasNewEntry();
	}
	
	boolean onMoreAppsViewAdded(){
		// After a first open saves 0, the next add sees time 0, and now minus 0 exceeds
		// ADS_TIMEOUT, so ads are initialized.
		long time = getSPTime();
		long currentTime = System.currentTimeMillis();
		if (time < 0){ // first open -- see if app should show ads on first open view
			saveSPTime( ADS_TIMEOUT); // even if not showing first open -- this is a reference point for ads in the session
			if (showAdsOnFirstOpen)
				return initializeAds();
		}else if (currentTime - time > ADS_TIMEOUT)
			return initializeAds();
		// Reached on a first open without showAdsOnFirstOpen, or when ADS_TIMEOUT has not yet
		// elapsed.
		return false;
	}
	
	public void release(){
		context = null;
		
		moreAppsCallback = null;
		if (null != moreApps){
			moreApps.release();
			moreApps = null;
		}
	}
	
	public void saveSPTime( long time){
		SharedPreferences.Editor editor = Prefs.get( context, SP_NAME).edit();
		editor.putLong( SP_LAST_TIME, time);
		Prefs.commit( editor, true);
	}
	
	public void setShowAdsOnFirstOpen( boolean isActive){
		showAdsOnFirstOpen = isActive;
	}
	
}

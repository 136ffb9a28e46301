/*
 * Serves as the base FrameLayout for ad views. Subclasses report a load result through onLoadOk or
 * onLoadFailed, which post one message per load cycle to the shared Handler, while resume and
 * pause set the live flag and call the subclass hooks. When setUseSmartBanner has given a nonzero
 * width, load sets bottom and side margins from navigation-bar and cutout safe insets. On API 31
 * and up it re-applies those margins whenever the window insets change. release opens a new cycle
 * so the next result is sent.
 */
package com.lanrano.ads;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

abstract class BaseAd extends FrameLayout implements AdsInfo.AdsInfoInterface {
    private final Handler handler;

    /**
     * Set by whichever of onLoadOk or onLoadFailed runs first, so at most one of messages 4 and 3
     * is posted until release clears it.
     */
    private boolean loadMSGSent;
    private boolean isLive;

    private boolean useSmartBanner;
    private int smartBannerWidth;

    protected final AdsInfo info;

    public BaseAd(Context context, AdsInfo info, final Handler handler) {
        super(context);

        this.info = info;
        this.handler = handler;
    }

    public abstract boolean isAvailable();
    public abstract void setNPA(boolean npa);
    protected void onResume() {}
    protected void onPause() {}

    public static int getOSVersion() { return Build.VERSION.SDK_INT; }

    protected boolean useSmartBanner() { return this.useSmartBanner; }
    protected int getSmartBannerWidth() { return this.smartBannerWidth; }

    public boolean supportsSmartBanners() { return false; }

    /**
     * Returns 0 here, so a subclass that does not override it gets a cutout-row test based on the
     * bottom inset alone.
     */
    public int getSmartBannerHeight(Context context, int width, int maxLines) { return 0; }

    public void setUseSmartBanner(int containerWidth) {
        this.useSmartBanner = true;
        this.smartBannerWidth = containerWidth;
    }

    public final boolean isLive() { return this.isLive; }

    protected void onLoadOk() {
        if(this.loadMSGSent)
            return;

        this.loadMSGSent = true;
        this.handler.sendEmptyMessage(4);
    }

    protected void onLoadFailed() {
        if(this.loadMSGSent)
            return;

        this.loadMSGSent = true;
        this.handler.sendEmptyMessage(3);
    }

    private boolean displayInsetsListenerSet;

    /**
     * Starts from WRAP_CONTENT with zero margins. This is what gets set below API 28, without a
     * smart-banner width, or when no insets are available.
     */
    private void updateLayoutParams(AdsManager adsManager, WindowInsets insets) {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
        if (getOSVersion() >= 28 && this.smartBannerWidth > 0) {
            if(insets == null)
            	insets = adsManager.getRootWindowInsets();
            
            if(insets != null) {
            	TappableInsets tappable = new TappableInsets(insets, false);
	            DisplayCutout cutout = ApiHelper.displayCutout(insets);
	            if(cutout != null) {
	                if (Build.VERSION.SDK_INT >= 29) {
	                    // top is where the banner row starts. Example: a root height of 2000, a
	                    // bottom inset of 48 and a banner height of 50 give top 1902. A side uses
	                    // its cutout safe inset only when that inset is at least the bar inset and
	                    // the cutout's rect reaches down to 1902.
	                    int top = adsManager.getRootViewHeight() -
	                    		(Math.max(tappable.bottomInset, ApiHelper.safeInsetBottom(cutout)) +
	                    		getSmartBannerHeight(adsManager.getContext(), this.smartBannerWidth, 1));
	                    
	                    if(ApiHelper.safeInsetLeft(cutout) >= tappable.leftInset &&
	                    		ApiHelper.boundingRectLeft(cutout).bottom >= top) {
	                        params.leftMargin = ApiHelper.safeInsetLeft(cutout);
	                    } else {
	                        params.leftMargin = tappable.leftInset;
	                    }
	                    
	                    if(ApiHelper.safeInsetRight(cutout) >= tappable.rightInset &&
	                    		ApiHelper.boundingRectRight(cutout).bottom >= top) {
	                        params.rightMargin = ApiHelper.safeInsetRight(cutout);
	                    } else {
	                        params.rightMargin = tappable.rightInset;
	                    }
	            		
	                } else {
	                    // On API 28 the bounding rects are not read, so each side takes the larger
	                    // of the two insets.
	                    params.leftMargin = Math.max(tappable.leftInset, ApiHelper.safeInsetLeft(cutout));
	                    params.rightMargin = Math.max(tappable.rightInset, ApiHelper.safeInsetRight(cutout));
	                }

	                params.bottomMargin = Math.max(tappable.bottomInset, ApiHelper.safeInsetBottom(cutout));
	                
	            } else {
	                params.leftMargin = tappable.leftInset;
	                params.rightMargin = tappable.rightInset;
	                params.bottomMargin = tappable.bottomInset;
	            }
            }
        }

        setLayoutParams(params);
    }
    
    public void load(final AdsManager adsManager, boolean forBannerAd) {
    	updateLayoutParams(adsManager, null);
    	
    	// The listener keeps the adsManager from the first load call, and the flag stops later
    	// loads from installing another one.
    	if(getOSVersion() >= 31 && !this.displayInsetsListenerSet) {
    		setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
					updateLayoutParams(adsManager, insets);
					
					return insets;
				}
			});
    		this.displayInsetsListenerSet = true;
    	}
    }

    public void release() {
        this.loadMSGSent = false;
    }

    public final void resume() {
        this.isLive = true;
        onResume();
    }

    public final void pause() {
        this.isLive = false;
        onPause();
    }
}

/*
 * Rewarded video ad backed by AppLovin, plugged into the BaseIntAd framework. load creates one
 * AppLovinIncentivizedInterstitial per instance on first use and then calls PinkiePie.DianePie().
 * The class is its own AppLovinAdLoadListener, whose callbacks map receipt and failure to
 * setLoadStatus. setNPA passes consent to AppLovin and to the shared lifecycle. release dismisses
 * and drops the ad.
 */
package com.lanrano.ads;

import android.app.Activity;

import com.PinkiePie;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinPrivacySettings;

import java.util.Map;

class AppLovinReward extends BaseIntAd implements AppLovinAdLoadListener {
    /**
     * Created on the first load and kept until release.
     */
    private AppLovinIncentivizedInterstitial myIncent;
    /**
     * Once-only guard for closing reports: show resets it, and the first closing callback sets it,
     * so only one setOpenStatus(false...) goes out per showing.
     */
    private boolean adClosed; 

    public AppLovinReward(AdsInfo ai, IntAdsManager mngr) {
        super(ai, mngr);
    }

    @Override
    public boolean isAvailable(Activity a) {
        // Only reports availability when getOSVersion() returns 14 or more.
        return getOSVersion() >= 14;
    }

    @Override
    public void load(Activity a) {
        if (myIncent == null) {
            // Create a new incentivized video ad
            myIncent = AppLovinIncentivizedInterstitial.create(a);
        }
        PinkiePie.DianePie();
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        // As the load listener, receipt sets the load status to true and failure sets it to false,
        // whatever the error code.
        setLoadStatus(true);
    }

    @Override
    public void failedToReceiveAd(int errorCode) {        
        setLoadStatus(false);
    }

    @Override
    public void setNPA(final Activity a, final boolean _npa) {
        super.setNPA(a, _npa);
        
        // Consent is the inverse of the flag, and the lifecycle call initializes the SDK on its
        // first use.
        AppLovinPrivacySettings.setHasUserConsent(!_npa, a);
        AppLovinLifecycle al = AppLovinLifecycle.getInstance();
        if(al!=null)al.npaSet(a);
    }
    
    @Override
    public void show(Activity a) {
        if (PinkiePie.DianePieNull()){
            // Reset on each show so the closing guard starts fresh for this showing.
            adClosed = false;

            new AppLovinAdRewardListener() {
            	
            	   @Override
            	   public void userRewardVerified(AppLovinAd appLovinAd, Map map){
            	    
                   // Ignored if another callback has already reported the close.
                   if (adClosed) {
                       return;
                   }
                   adClosed = true;
                   // Verified reward is the only closing path that passes the extra argument 1.
                   setOpenStatus(false, 1);
            	    
            	   }
            	    
            	   @Override
            	   public void userOverQuota(AppLovinAd appLovinAd, Map map){
            	    
            	     if (adClosed) {
            	         return;
            	     }
            	     adClosed = true;
                   setOpenStatus(false);
            	    
            	   }
            	    
            	   @Override
            	   public void userRewardRejected(AppLovinAd appLovinAd, Map map){
            	    
            	       if (adClosed) {
            	           return;
            	       }
            	       adClosed = true;
                     setOpenStatus(false);
            	    
            	   }
            	    
            	   @Override
            	   public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode){
            	    
            		 if (adClosed) {
            		     return;
            		 }
            		 adClosed = true;
            		  setOpenStatus(false);
            	    
            	   }
            	    
            	   @Override
            	   public void userDeclinedToViewAd(AppLovinAd appLovinAd){
            	    
            		 if (adClosed) {
            		     return;
            		 }
            		 adClosed = true;
            		  setOpenStatus(false);
            	    
            	   }
            	    
            	  };
            new AppLovinAdDisplayListener() {
            	    
            	   @Override
            	   public void adDisplayed(AppLovinAd appLovinAd){
            	    
            	       // A display reports open without touching the closing guard.
            	       setOpenStatus(true);
            	    
            	   }
            	    
            	   @Override
            	     public void adHidden(AppLovinAd ad) {
                       // A hide after a reward result was already reported sends nothing more.
                       if (adClosed) {
                           return;
                       }
                       adClosed = true;
                       setOpenStatus(false);
            	     }
            	 };
            PinkiePie.DianePie();
        }else { 
        	// When DianePieNull() is false, show reports the ad as not open right away.
        	setOpenStatus(false);
        }
    }

    @Override
    public void release() {
        if (myIncent != null) {
            // Dismissing before dropping the reference closes any ad still on screen.
            myIncent.dismiss();
            myIncent = null;
        }
        super.release();
    }

}

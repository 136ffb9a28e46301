/*
 * Interstitial ad backed by AppLovin, plugged into the BaseIntAd and IntAdsManager framework. load
 * creates one interstitial dialog per instance on first use and attaches listeners that report
 * display and load events through setOpenStatus and setLoadStatus. load and show also branch on
 * PinkiePie.DianePieNull(). setNPA passes the consent choice to AppLovin and to the shared
 * AppLovinLifecycle, whose SDK start waits for it. release drops the dialog so the next load
 * builds a new one.
 */
package com.lanrano.ads;

import android.app.Activity;

import com.PinkiePie;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInt extends BaseIntAd {
    /**
     * Built on the first load and cleared by release.
     */
    private AppLovinInterstitialAdDialog adDialog;

    public AppLovinInt(AdsInfo ai, IntAdsManager mngr) {
        super(ai, mngr);
    }

    @Override
    public boolean isAvailable(Activity a) {
        // Only reports availability when getOSVersion() returns 14 or more.
        return getOSVersion() >= 14;
    }

    @Override
    public void load(Activity a) {
        // The null check keeps the dialog and its listeners from being created again on repeated
        // loads.
        if (adDialog == null) {
            adDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(a), a);
            adDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd ad) {
                    // A display maps to open true and a hide to open false, so the manager can
                    // tell when the ad is on screen.
                    setOpenStatus(true);
                }
                
                @Override
                public void adHidden(AppLovinAd ad) {
                    setOpenStatus(false);
                }
            });
            
            adDialog.setAdLoadListener(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd ad) {
                	// Listener results feed the same load status that the DianePieNull check below
                	// also sets.
                	setLoadStatus(true);
                }
                
                @Override
                public void failedToReceiveAd(int errorCode) {
                	setLoadStatus(false);
                }
            });
        }
        
        // The load status is set on every load from the DianePieNull() result: true when it
        // returns true, false otherwise.
        if(PinkiePie.DianePieNull()){
        	setLoadStatus(true);
        }else{
        	setLoadStatus(false);
        }
    }
    
    @Override
    public void setNPA(final Activity a, final boolean _npa) {
        super.setNPA(a, _npa);
        
        // Consent is the inverse of the flag: _npa true gives setHasUserConsent(false).
        AppLovinPrivacySettings.setHasUserConsent(!_npa, a);
        AppLovinLifecycle al = AppLovinLifecycle.getInstance();
        // The instance is null until an AppLovinLifecycle has been constructed; npaSet initializes
        // the SDK on its first call.
        if(al!=null)al.npaSet(a);
    }

    @Override
    public void show(Activity a) {
        if (PinkiePie.DianePieNull()){
            PinkiePie.DianePie();
        }else { 
            // When DianePieNull() is false, show reports the ad as not open right away.
            setOpenStatus(false);
        }
    }

    @Override
    public void release() {
        // Dropping the dialog lets the next load create a new one with fresh listeners.
        adDialog = null;
        super.release();
    }

}

package com.applovin.adview;

import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;

/** Stand-in for the AppLovin SDK: an interstitial dialog that never has an ad, so its listeners are never called. */
public class AppLovinInterstitialAdDialog {
	AppLovinInterstitialAdDialog() {
	}

	public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
	}

	public void setAdLoadListener(AppLovinAdLoadListener listener) {
	}
}

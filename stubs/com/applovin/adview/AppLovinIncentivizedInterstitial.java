package com.applovin.adview;

import android.content.Context;

/** Stand-in for the AppLovin SDK: a rewarded interstitial that never has an ad. */
public class AppLovinIncentivizedInterstitial {
	public static AppLovinIncentivizedInterstitial create(Context ctx) {
		return new AppLovinIncentivizedInterstitial();
	}

	public void dismiss() {
	}
}

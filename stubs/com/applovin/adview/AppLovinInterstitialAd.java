package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

/** Stand-in for the AppLovin SDK: never an ad. */
public class AppLovinInterstitialAd {
	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context ctx) {
		return new AppLovinInterstitialAdDialog();
	}
}

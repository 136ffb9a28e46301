package com.applovin.sdk;

/** Stand-in for the AppLovin SDK: display listener (never called). */
public interface AppLovinAdDisplayListener {
	void adDisplayed(AppLovinAd ad);

	void adHidden(AppLovinAd ad);
}

package com.applovin.sdk;

/** Stand-in for the AppLovin SDK: load listener (never called). */
public interface AppLovinAdLoadListener {
	void adReceived(AppLovinAd ad);

	void failedToReceiveAd(int errorCode);
}

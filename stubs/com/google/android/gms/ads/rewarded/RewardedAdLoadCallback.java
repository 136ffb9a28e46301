package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

/** Stand-in for Google Mobile Ads: rewarded load callback (never called). */
public abstract class RewardedAdLoadCallback {
	public void onAdFailedToLoad(LoadAdError error) {
	}

	public void onAdLoaded(RewardedAd ad) {
	}
}

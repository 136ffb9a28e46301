package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads: banner listener (never called, as no ad is ever loaded). */
public abstract class AdListener {
	public void onAdFailedToLoad(LoadAdError error) {
	}

	public void onAdLoaded() {
	}
}

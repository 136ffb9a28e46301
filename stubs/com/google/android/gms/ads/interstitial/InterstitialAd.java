package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.FullScreenContentCallback;

/** Stand-in for Google Mobile Ads: interstitial ad (none is ever loaded). */
public abstract class InterstitialAd {
	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);
}

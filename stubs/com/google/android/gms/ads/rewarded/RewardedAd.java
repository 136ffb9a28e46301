package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.FullScreenContentCallback;

/** Stand-in for Google Mobile Ads: rewarded ad (none is ever loaded). */
public abstract class RewardedAd {
	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);
}

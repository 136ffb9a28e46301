package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for Google Mobile Ads: banner sizes, all with the standard banner height of 50 dp. */
public class AdSize {
	public static final AdSize BANNER = new AdSize();

	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context ctx, int width) {
		return BANNER;
	}

	public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context ctx, int width) {
		return BANNER;
	}

	public static AdSize getLandscapeAnchoredAdaptiveBannerAdSize(Context ctx, int width) {
		return BANNER;
	}

	public int getHeightInPixels(Context ctx) {
		return Math.round(50 * ctx.getResources().getDisplayMetrics().density);
	}
}

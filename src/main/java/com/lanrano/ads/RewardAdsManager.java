/*
 * Adds nothing to IntAdsManager: it passes its arguments to the parent constructor and inherits
 * all of its behavior.
 */
package com.lanrano.ads;

import android.content.Context;

@SuppressWarnings("unused")
public class RewardAdsManager extends IntAdsManager {
    public RewardAdsManager(Context context, AdsInfo[] info, IntAdsCallback callback) {
        super(context, info, callback);
    }
}

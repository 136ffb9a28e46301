/*
 * Holds the four navigation-bar insets read from WindowInsets on API 30 and up. Below 30 all four
 * are 0, so BaseAd then applies only the cutout safe insets.
 */
package com.lanrano.ads;

import android.graphics.Insets;
import android.os.Build;
import android.view.WindowInsets;

class TappableInsets {
    public final int leftInset;
    public final int topInset;
    public final int rightInset;
    public final int bottomInset;
    
    public TappableInsets(WindowInsets insets, boolean ignoreVisibility) {
        if (Build.VERSION.SDK_INT >= 30) {
            int type = ApiHelper.navigationBarsType();
            Insets taps;
            // With ignoreVisibility true the sizes are kept while the bars are hidden. BaseAd
            // passes false, so hidden bars give zeros.
            if (ignoreVisibility) {
                taps = ApiHelper.insetsIgnoringVisibility(insets, type);
            } else {
                taps = ApiHelper.insetsWithVisibility(insets, type);
            }

            leftInset = ApiHelper.insetsLeft(taps);
            topInset = ApiHelper.insetsTop(taps);
            rightInset = taps.right;
            bottomInset = ApiHelper.insetsBottom(taps);
        } else {
        	leftInset = 0;
        	topInset = 0;
        	rightInset = 0;
        	bottomInset = 0;
        }
    }
}

/*
 * Wraps a Google Mobile Ads interstitial for the BaseIntAd framework. load prepares a load
 * callback that, on success, stores the InterstitialAd, maps its full-screen events onto
 * setOpenStatus and reports setLoadStatus(true). show consumes the stored ad.
 */
package com.lanrano.ads;

import android.app.Activity;

import com.PinkiePie;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdmobInt extends BaseIntAd
{
  private InterstitialAd ad;
  
  
  public AdmobInt(AdsInfo info, IntAdsManager man)
  {
    super(info, man);
  }
  
  
  @Override
  public boolean isAvailable(Activity act) { return (getOSVersion() >= 14); }
  
  
  @Override
  public void load(final Activity act)
  {
    AdRequest adReq = new AdRequest.Builder().build();
    new InterstitialAdLoadCallback()
    {
      @Override
      public void onAdFailedToLoad(LoadAdError error)
      {
        setLoadStatus(false);
      }
      
      @Override
      public void onAdLoaded(InterstitialAd isd)
      {
        ad = isd;
        // Both dismissal and a failed show report the ad as closed; only a successful show reports
        // it open.
        ad.setFullScreenContentCallback(new FullScreenContentCallback()
        {
          @Override
          public void onAdDismissedFullScreenContent()
          {
            setOpenStatus(false);
          }
  
          @Override
          public void onAdFailedToShowFullScreenContent(AdError adError)
          {
            setOpenStatus(false);
          }
  
          @Override
          public void onAdShowedFullScreenContent()
          {
            setOpenStatus(true);
          }
        });
        setLoadStatus(true);
      }
    };
    PinkiePie.DianePie();
  }
  
  
  @Override
  public void show(Activity act)
  {
    if (ad != null)
    {
      PinkiePie.DianePie();
      // Cleared after showing, so each loaded ad is shown at most once and a new load is needed.
      ad = null;
    }
    else
    {
      // With no loaded ad, the open is reported as ended at once.
      setOpenStatus(false);
    }
  }
  
  
}

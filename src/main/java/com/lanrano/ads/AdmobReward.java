/*
 * Wraps a Google Mobile Ads rewarded ad for the BaseIntAd framework. load prepares a callback that
 * stores the RewardedAd, hooks its full-screen events and reports setLoadStatus. show resets
 * receivedReward and prepares a listener that sets it when the user earns the reward. On dismissal
 * the flag becomes the reward code passed to setOpenStatus.
 */
package com.lanrano.ads;

import android.app.Activity;

import com.PinkiePie;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdmobReward extends BaseIntAd
{
  private RewardedAd ad;
  /**
   * Set by the reward listener during a show and read when the ad is dismissed; reset both before
   * a show and after reporting.
   */
  private boolean receivedReward;
  
  
  public AdmobReward(AdsInfo info, IntAdsManager man)
  {
    super(info, man);
  }
  
  
  @Override
  public boolean isAvailable(Activity act) { return (getOSVersion() >= 14); }
  
  
  @Override
  public void load(final Activity act)
  {
    AdRequest adReq = new AdRequest.Builder().build();
    new RewardedAdLoadCallback()
    {
      @Override
      public void onAdFailedToLoad(LoadAdError error)
      {
        setLoadStatus(false);
      }
      
      @Override
      public void onAdLoaded(RewardedAd rad)
      {
        ad = rad;
        ad.setFullScreenContentCallback(new FullScreenContentCallback()
        {
          @Override
          public void onAdDismissedFullScreenContent()
          {
            // 1 = reward received, 0 = skipped
            setOpenStatus(false, receivedReward ? 1 : 0);
            // Reset so the next ad starts without a reward.
            receivedReward = false;
          }
          
          @Override
          public void onAdFailedToShowFullScreenContent(AdError adError)
          {
            // A failed show uses the form without a reward code, unlike dismissal.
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
  public void release()
  {
    // Dropping the stored ad makes a later show report closed at once.
    ad = null;
    
    super.release();
  }
  
  
  @Override
  public void show(Activity act)
  {
    if (ad != null)
    {
      // Cleared before showing so a flag left from an earlier ad cannot count as a reward here.
      receivedReward = false;
      new OnUserEarnedRewardListener()
      {
        @Override
        public void onUserEarnedReward(RewardItem rewardItem)
        {
          receivedReward = true;
        }
      };
      PinkiePie.DianePie();
      ad = null;
    }
    else
    {
      // With no loaded ad, the open is reported as ended at once, with no reward code.
      setOpenStatus(false);
    }
  }
  
  
}

/*
 * Shows a Google Mobile Ads banner inside the shared BaseAd framework. The static initialize
 * method runs MobileAds.initialize on a background thread and posts completion back through a
 * Handler on the caller's thread. load creates an AdView, sized either as an anchored adaptive
 * banner or the fixed standard banner, and adds it with addView. Its listener reports results
 * through onLoadOk or onLoadFailed. onPause and onResume forward to the view, and release detaches
 * and destroys it.
 */
package com.lanrano.ads;

import android.content.Context;
import android.os.Handler;

import com.PinkiePie;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class Admob extends BaseAd
{
  /**
   * Non-null only while an initialization is in flight, so overlapping initialize calls return
   * early; the plain Handler constructor binds to the calling thread's Looper.
   */
  private static Handler initHN = null;
  
  
  private AdView ad;
  
  
  public Admob(Context ctx, AdsInfo info, Handler hn)
  {
    super(ctx, info, hn);
  }
  
  
  // orientation: 1 = current, 2 = portrait, 3 = landscape
  private AdSize getSmartBannerSize(Context ctx, int widthDPI, int smartBannerOrientation)
  {
    // Any value other than 1, 2 or 3 throws, and the exception reaches getSmartBannerHeight's
    // caller; for example, 2 yields the portrait height even while in landscape.
    switch(smartBannerOrientation)
    {
      case 1 : return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, widthDPI);
      case 2 : return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(ctx, widthDPI);
      case 3 : return AdSize.getLandscapeAnchoredAdaptiveBannerAdSize(ctx, widthDPI);
    }
    throw new RuntimeException("Unknown smartBannerOrientation: "+smartBannerOrientation);
  }
  
  
  public static void initialize(final Context ctx, final AdmobInitializationCB cb)
  {
    if (initHN != null) return;
    initHN = new Handler();
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        MobileAds.initialize(ctx, new OnInitializationCompleteListener()
        {
          @Override
          public void onInitializationComplete(InitializationStatus initializationStatus)
          {
            initHN.post(new Runnable()
            {
              @Override
              public void run()
              {
                // Cleared before the callback runs, so a later initialize call starts a fresh
                // initialization instead of returning early.
                initHN = null;
                cb.onInitComplete();
              }
            });
          }
        });
      }
    }).start();
  }
  
  
  @Override
  public int getSmartBannerHeight(Context ctx, int widthDPI, int orientation)
  {
    AdSize size = getSmartBannerSize(ctx, widthDPI, orientation);
    // Converts the adaptive size to a pixel height for the given dp width.
    return size.getHeightInPixels(ctx);
  }
  
  
  @Override
  public boolean isAvailable() { return (getOSVersion() >= 14); }
  
  
  @Override
  public void load(AdsManager man, boolean skip)
  {
    PinkiePie.DianePie();
    
    try
    {
      ad = new AdView(getContext());
      // Smart banners always use orientation 1, the current orientation, with the width from
      // getSmartBannerWidth.
      ad.setAdSize(useSmartBanner() ? getSmartBannerSize(getContext(), getSmartBannerWidth(), 1) : AdSize.BANNER);
      ad.setAdUnitId(info.id);
      ad.setAdListener(new AdListener()
      {
        @Override
        public void onAdFailedToLoad(LoadAdError error)
        {
          onLoadFailed();
        }
  
        @Override
        public void onAdLoaded()
        {
          onLoadOk();
        }
      });
      addView(ad);
      
      AdRequest adReq = new AdRequest.Builder().build();
      PinkiePie.DianePie();
    }
    catch(Exception x)
    {
      // Any exception while building the view is reported as a load failure rather than
      // propagated.
      onLoadFailed();
    }
  }
  
  
  @Override
  protected void onPause() { if (ad != null) ad.pause(); }
  
  
  @Override
  protected void onResume() { if (ad != null) ad.resume(); }
  
  
  @Override
  public void release()
  {
    if (ad != null)
    {
      // A removeView failure is ignored so the listener is still cleared and the view still
      // destroyed.
      try { removeView(ad); } catch (Exception x) {}
      
      ad.setAdListener(null);
      ad.destroy();
      // Nulling makes onPause, onResume and a repeated release skip the view.
      ad = null;
    }
    
    super.release();
  }
  
  
  @Override
  public void setNPA(boolean on)  {  }
  
  
  @Override
  public boolean supportsSmartBanners() { return true; }
  
  
  
  
  public interface AdmobInitializationCB
  {
    void onInitComplete();
  }
  
  
}

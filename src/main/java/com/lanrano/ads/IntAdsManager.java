/*
 * Runs an ordered list of providers described by AdsInfo entries, building each provider by
 * reflection once and caching it by class. A load tries the provider at providerIndex; a failure
 * moves the index forward, and the index returns to 0 after the last entry or after showAd.
 * Provider results come in through onProviderStatus and onProviderOpenStatus and are handled via
 * INTHN on the main looper. Until setConsentNPA has been called once, loadAd only records the
 * request and reports a failure. After release, provider results and showAd do nothing.
 */
package com.lanrano.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.PinkiePie;

import java.util.HashMap;

@SuppressWarnings("unused")
public class IntAdsManager {
    public interface IntAdsCallback {
        void onIntAdLoaded();
        void onIntAdFailed();
        void onIntAdOpened();
        void onIntAdClosed(int reason);
    }

    private static final int MSG_PROVIDER_STATUS = 1;
    private static final int MSG_OPEN_STATUS = 2;

    private final boolean hasAds;
    private INTHN handler;
    private HashMap<Class<? extends AdsInfo.AdsInfoInterface>, BaseIntAd> providers;

    private boolean isLoading;
    private boolean isPlaying;
    private boolean released;
    private boolean hasLoaded;

    private int providerIndex;

    private AdsInfo[] info;
    private IntAdsCallback callback;

    private Activity act;

    private boolean requestedLoadingWhileConsent;
    private boolean hasConsentStatus;
    private boolean consentNPA;

    /**
     * context must be an Activity, since it is cast. With no entries, or when
     * AdsManager.isMonkey() is true, hasAds is false and the handler, callback and info stay null.
     */
    public IntAdsManager(Context context, AdsInfo[] info, IntAdsCallback callback) {
        act = (Activity) context;

        if(info == null || info.length <= 0 || AdsManager.isMonkey()) {
            hasAds = false;
        } else {
            hasAds = true;
            this.callback = callback;
            this.info = info;
            this.handler = new INTHN(this, Looper.getMainLooper());
        }
    }

    public boolean hasAds() { return hasAds; }
    public boolean hasLoaded() { return hasLoaded; }

    public IntAdsCallback getCallback() {
        return callback;
    }

    public void loadAd() {
        PinkiePie.DianePie();
    }

    public void pause() {
        BaseIntAd ad = getCurrentAd();
        if(ad != null)
            ad.pause();
    }

    public void resume() {
        BaseIntAd ad = getCurrentAd();
        if(ad != null)
            ad.resume();
    }

    public void release() {
        if(!hasAds)
            return;

        BaseIntAd ad = getCurrentAd();
        if(ad != null)
            ad.release();

        released = true;
        act = null;
        providers = null;
        callback = null;
    }

    public void setConsentNPA(Activity act, boolean npa) {
        if(info == null)
            return;

        boolean npaChanged = consentNPA != npa;
        consentNPA = npa;

        // The first call pushes the flag to every non-empty, available provider, even when it
        // equals the default false. Later calls push it only when it changes.
        if((npaChanged || !hasConsentStatus) && hasAds) {
            for(AdsInfo i: info) {
                if(!i.isEmpty) {
                    BaseIntAd p = getProviderByInfo(i);
                    if(p != null && p.isAvailable(act))
                        p.setNPA(act, npa);
                }
            }
        }

        if(!hasConsentStatus) {
            hasConsentStatus = true;

            if(requestedLoadingWhileConsent) {
                requestedLoadingWhileConsent = false;
                PinkiePie.DianePie();
            }
        }
    }

    public boolean showAd() {
        if(!hasAds || released || !hasLoaded)
            return false;

        getProviderByInfo(info[providerIndex]);
        PinkiePie.DianePie();

        // Clearing hasLoaded and resetting providerIndex makes the next load start again from the
        // first entry.
        hasLoaded = false;
        providerIndex = 0;

        return true;
    }

    public void loadAd(boolean forRetry) {
        // forRetry bypasses every one of these checks, including hasAds and released.
        if(!forRetry && (!hasAds || isLoading || released || hasLoaded))
            return;

        isLoading = true;

        // Missing consent, an empty entry or an ad on screen each count as a failure of the
        // current entry. Missing consent also marks the load, so that setConsentNPA restarts it.
        if(!hasConsentStatus || info[providerIndex].isEmpty || isPlaying) {
            if(!hasConsentStatus)
                requestedLoadingWhileConsent = true;

            onProviderStatusInternal(false);
            return;
        }

        BaseIntAd provider = getProviderByInfo(info[providerIndex]);
        if(provider != null && provider.isAvailable(act)) {
            provider.setNPA(act, consentNPA);
            PinkiePie.DianePie();
        } else {
            onProviderStatusInternal(false);
        }
    }

    //internal public used by providers
    public void onProviderStatus(boolean loaded) {
        // The boolean travels as arg1 (1 or 0) and the error code as arg2, and Handler.sendMessage
        // may be called from any thread.
        handler.sendMessage(Message.obtain(null, MSG_PROVIDER_STATUS, loaded ? 1 : 0, 0));
    }

    public void onProviderOpenStatus(boolean opened, int error) {
        handler.sendMessage(Message.obtain(null, MSG_OPEN_STATUS, opened ? 1 : 0, error));
    }

    //functions used by internal handler
    public void handleMessage(Message msg) {
        switch(msg.what) {
            case MSG_PROVIDER_STATUS:
                onProviderStatusInternal(msg.arg1 == 1);
                break;

            case MSG_OPEN_STATUS:
                onProviderOpenStatusInternal(msg.arg1 == 1, msg.arg2);
                break;
        }
    }

    private void onProviderStatusInternal(boolean loaded) {
        if(released)
            return;

        isLoading = false;

        // Example with three entries: failures at index 0 and 1 move the index to 1 and then 2,
        // and a failure at 2 resets it to 0 and calls onIntAdFailed once. If an ad was already
        // loaded, the failure callback fires right away and is not repeated at the end of the
        // list.
        if(loaded) {
            hasLoaded = true;
            callback.onIntAdLoaded();
        } else {
            boolean loadedBefore = false;
            if(hasLoaded) {
                loadedBefore = true;
                hasLoaded = false;
                callback.onIntAdFailed();
            }

            if(providerIndex < info.length - 1) {
                providerIndex++;
                PinkiePie.DianePie();
            } else {
                providerIndex = 0;

                if(!loadedBefore)
                    callback.onIntAdFailed();
            }
        }
    }

    private void onProviderOpenStatusInternal(boolean opened, int error) {
        if(released)
            return;

        if(opened) {
            // While isPlaying is set, loadAd treats every load as a failure until the close status
            // arrives.
            isPlaying = true;
            this.callback.onIntAdOpened();
        } else {
            isPlaying = false;
            this.callback.onIntAdClosed(error);
        }
    }

    protected BaseIntAd getCurrentAd() {
        if(!hasAds || released)
            return null;

        return getProviderByInfo(info[providerIndex]);
    }

    /**
     * Entries with the same adClass share one instance. A class with no matching public
     * constructor, one whose constructor throws, or one that is not a BaseIntAd yields null and is
     * not cached, so the next call tries again.
     */
    private BaseIntAd getProviderByInfo(AdsInfo info) {
        if(info == null)
            return null;

        if(providers == null) {
            providers = new HashMap<Class<? extends AdsInfo.AdsInfoInterface>, BaseIntAd>(this.info.length);
        }

        //reuse already created providers
        BaseIntAd ret = providers.get(info.adClass);
        if(ret != null) {
            return ret;
        }

        try {
            Object o = info.adClass.getConstructor(AdsInfo.class, IntAdsManager.class).newInstance(info, this);
            if(o instanceof BaseIntAd) {
                ret = (BaseIntAd) o;
                providers.put(info.adClass, ret);
            }
        } catch (Exception ignored) {}

        return ret;
    }
}

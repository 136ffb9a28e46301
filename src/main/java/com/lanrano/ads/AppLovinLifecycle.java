/*
 * Delays AppLovin SDK initialization until consent has been set. The constructor stores itself as
 * the static instance that the AppLovin ad classes look up from setNPA. npaSet initializes the SDK
 * on its first call. onLifecycleCreate initializes it whenever npaSet has already run. Every other
 * lifecycle callback does nothing.
 */
package com.lanrano.ads;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;

public class AppLovinLifecycle implements AdsLifecycleInt {
    /**
     * Holds the most recently constructed instance, or null if none exists yet.
     */
    private static AppLovinLifecycle instance;
    private boolean npaSet,
                    inited;

    public AppLovinLifecycle(final Activity a, AdsInfo ai) {
        // Any non-null id in AdsInfo is rejected with a RuntimeException.
        if (ai.id != null) {
            throw new RuntimeException("AppLovin id set in AdsInfo, which is wrong. The AppLovin id must be set in Manifest");
        }

        instance = this;
    }
    
    public static AppLovinLifecycle getInstance() {
        return instance;
    }

    /*
     * The SDK is initialized only once npaSet has been called.
     */
    public void npaSet(final Activity a) {
        npaSet = true;
        // The inited flag stops later consent changes from starting the SDK again.
        if (!inited){
            onLifecycleCreate(a);
        }
    }

    @Override
    public boolean onLifecycleBackPressed(Activity act) {
        return false;
    }
    
    @Override
    public void onLifecycleCreate(Activity a) {
        // Without an earlier npaSet call this does nothing.
        if(npaSet){
            inited = true;
            AppLovinSdk.initializeSdk(a);
        }
    }

    @Override
    public void onLifecycleDestroy(Activity act) {
    }

    @Override
    public void onLifecyclePause(Activity act) {
    }

    @Override
    public void onLifecycleResume(Activity act) {
    }

    @Override
    public void onLifecycleStart(Activity act) {
    }

    @Override
    public void onLifecycleStop(Activity act) {
    }
}

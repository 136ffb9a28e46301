/*
 * Holds app-wide constants for the audio stream, store and ad setup, and runs ad initialization,
 * reporting its completion through ConfigCB.
 */
package com.drabevik.axe;

import android.content.Context;
import android.media.AudioManager;

import com.lanrano.ads.Admob;
import com.lanrano.ads.AdmobInt;
import com.lanrano.ads.AdsInfo;

public class Config {
    public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
    /**
     * The alarm screen passes this to setVolumeControlStream, so the volume keys change the alarm
     * stream and not the media stream.
     */
    public static final int DEFAULT_AUDIO_STREAM = AudioManager.STREAM_ALARM;

    public static final int MARKET = 1;
    public static final String MARKET_ID = null;
    public static final String MARKET_WEB_ID = null;


    public static final AdsInfo[] ADS_INFO = new AdsInfo[] {new AdsInfo(Admob.class, "")};
    public static final AdsInfo[] ADS_INFO_INT = new AdsInfo[] {new AdsInfo(AdmobInt.class, "")};


    public static final String THIRD_PARTY_WIDGET_PROVIDER = null;
    public static final String THIRD_PARTY_WIDGET_PROVIDER_FEATURE = null;


    public interface ConfigCB { public void onConfigInitialized(); }
    /**
     * cb is invoked only from Admob's completion callback, so callers must wait for
     * onConfigInitialized before relying on ads.
     */
    public static void initialize(Context ctx, final ConfigCB cb){
        Admob.initialize(ctx, new Admob.AdmobInitializationCB() {
            public void onInitComplete() { cb.onConfigInitialized(); }
        });
    }
}

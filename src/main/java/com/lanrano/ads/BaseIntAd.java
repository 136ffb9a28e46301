/*
 * Serves as the base for providers that IntAdsManager builds by reflection and caches. Subclasses
 * report load results with setLoadStatus and open or close results with setOpenStatus, both posted
 * to the manager's handler. They read the consent flag stored by setNPA through getNPA.
 */
package com.lanrano.ads;

import android.app.Activity;

public abstract class BaseIntAd implements AdsInfo.AdsInfoInterface {
    private final IntAdsManager manager;

    protected final AdsInfo info;
	private boolean npa;

    /**
     * Subclasses need a public constructor with exactly these two parameters, or the manager gets
     * null for them.
     */
    public BaseIntAd(AdsInfo info, IntAdsManager manager) {
        this.info = info;
        this.manager = manager;
    }

    protected static int getOSVersion() { return android.os.Build.VERSION.SDK_INT; }

    public abstract boolean isAvailable(Activity act);

	protected boolean getNPA() {
    	return npa;
    }

    @SuppressWarnings("EmptyMethod")
    public void resume() {}

    @SuppressWarnings("EmptyMethod")
    public void pause() {}

    public abstract void load(Activity act);

    public abstract void show(Activity act);

    public void setNPA(Activity act, boolean npa) {
        this.npa = npa;
    }

    @SuppressWarnings("WeakerAccess")
    protected void setLoadStatus(boolean success) { this.manager.onProviderStatus(success); }

    protected void setOpenStatus(boolean opens) {
        setOpenStatus(opens, 0);
    }

    @SuppressWarnings("WeakerAccess")
    protected void setOpenStatus(boolean opens, int error) {
        this.manager.onProviderOpenStatus(opens, error);
    }

    @SuppressWarnings("EmptyMethod")
    public void release() {}
}

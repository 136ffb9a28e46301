/*
 * Forwards each message on the given Looper to AdsManager.handleMessage. The manager is held
 * weakly, so messages arriving after it is collected are dropped.
 */
package com.lanrano.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class HN extends Handler {
    private final WeakReference<AdsManager> managerRef;

    public HN(AdsManager manager, Looper emitterThread) {
        super(emitterThread);
        this.managerRef = new WeakReference<AdsManager>(manager);
    }

    @Override
    public void handleMessage(Message msg) {
        AdsManager manager = managerRef.get();
        if(manager != null)
            manager.handleMessage(msg);
    }
}

/*
 * Forwards each message on the given Looper to IntAdsManager.handleMessage, holding the manager
 * weakly so that messages arriving after it is collected are dropped.
 */
package com.lanrano.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class INTHN extends Handler {
	private final WeakReference<IntAdsManager> managerRef;

	public INTHN(IntAdsManager manager, Looper emitterThread) {
		super(emitterThread);
		this.managerRef = new WeakReference<IntAdsManager>(manager);
	}

	@Override
	public void handleMessage(Message msg) {
		IntAdsManager manager = managerRef.get();
		if(manager != null)
			manager.handleMessage(msg);
	}
}

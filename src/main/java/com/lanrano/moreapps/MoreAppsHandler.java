package com.lanrano.moreapps;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler used by the <code>MoreApps</code> class
 */
@SuppressWarnings("all")
class MoreAppsHandler extends Handler {

	/**
	 * Held weakly so that a queued message does not keep the MoreApps object alive.
	 */
	private WeakReference<MoreApps> ma;
	
	/**
	 * Constructor of the handler class
	 * @param ma main object
	 */
	public MoreAppsHandler(MoreApps ma) {
		this.ma = new WeakReference<MoreApps>(ma);
	}


	@Override
	public void handleMessage(Message msg) {
		MoreApps ma = this.ma.get();
		// A message that arrives after MoreApps has been collected is dropped.
		if(ma!=null)
			ma.handleMessage(msg.what, msg.arg1, msg.obj);
	}
}

package com.lanrano.tfclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the broadcasts sent back by the flashlight app. It passes every received intent to {@link TFClient#onNewBroadcastIntent(Context, Intent)}.
 * <br>A custom callback class can be declared in the receiver's manifest entry with a <b>com.lanrano.tfclient.callback</b> meta-data
 * (a value starting with "." is prefixed with the app package name).
 * <br>The receiver can be <i>enabled</i> and <i>disabled</i> through {@link TFClient#enableReceiver(Context)} and {@link TFClient#disableReceiver(Context)}.
 * @see TFClient
 */
@SuppressWarnings("unused")//onReceive is called by the android system
public class TFReceiver extends BroadcastReceiver {
	
	/**
	 * Default constructor
	 */
	public TFReceiver(){}

	@Override
	public void onReceive(Context context, Intent i) {
		// Every broadcast goes to the shared instance, so listeners registered through
		// getInstance() are notified. Filtering by package and call type happens there.
		TFClient.getInstance().onNewBroadcastIntent(context, i);
	}
}

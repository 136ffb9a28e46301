/*
 * Delivers in-process broadcasts, each a string action with an int payload, to registered
 * SimpleReceiver objects on the main thread. registerReceiver records the actions each receiver
 * listens for. sendBroadcast picks the receivers whose list holds the action, queues a record and
 * posts one handler message. The handler drains the queue and calls the receivers outside the
 * lock. One shared instance is made lazily by get.
 */
package com.drabevik.axe.alarms;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleActivityServiceBroadcast {
	private static class BroadcastWrapper {
		String action;
		int payload;
		public BroadcastWrapper(String action, int payload) {
			this.action = action;
			this.payload = payload;
		}
	}
	
	/**
	 * Holds the receivers matched at send time, so a receiver unregistered after sendBroadcast
	 * still gets this record.
	 */
	private static class BroadcastRecord {
		final BroadcastWrapper wrapper;
		final ArrayList<SimpleReceiver> receivers;
		BroadcastRecord(BroadcastWrapper wrapper, ArrayList<SimpleReceiver> receivers) {
			this.wrapper = wrapper;
			this.receivers = receivers;
		}
	}
	
	static final int MSG_EXEC_PENDING_BROADCASTS = 1;
	
	private final Handler mHandler;
	/**
	 * Also the single lock guarding both this map and mPendingBroadcasts.
	 */
	private final HashMap<SimpleReceiver, ArrayList<String>> mReceivers
		= new HashMap<SimpleReceiver, ArrayList<String>>();
	private final ArrayList<BroadcastRecord> mPendingBroadcasts
		= new ArrayList<BroadcastRecord>();
	
	private SimpleActivityServiceBroadcast(Context context){
		// Bound to the main looper, so every onReceive runs on the UI thread whatever thread sent
		// the broadcast.
		mHandler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_EXEC_PENDING_BROADCASTS:
					executePendingBroadcasts();
					break;
				default:
					super.handleMessage(msg);
				}
			}
		};
	}
	
	private void executePendingBroadcasts(){
		// Repeats until the queue is empty, because callbacks may call sendBroadcast and queue new
		// records during delivery.
		while (true) {
			BroadcastRecord[] brs = null;
			synchronized (mReceivers) {
				final int N = mPendingBroadcasts.size();
				if (N <= 0) {
					return;
				}
				// The queue is copied and cleared under the lock so receivers run without it held.
				brs = new BroadcastRecord[N];
				mPendingBroadcasts.toArray(brs);
				mPendingBroadcasts.clear();
			}
			for (int i = 0; i < brs.length; i++) {
				final BroadcastRecord r = brs[i];
				for (int j = 0; j < r.receivers.size(); j++) {
					r.receivers.get(j).onReceive(
							r.wrapper.action, r.wrapper.payload);
				}
			}
		}
	}
	
	static private SimpleActivityServiceBroadcast mInstance;
	static private final Object mLock = new Object();
	/**
	 * Only the first call's context matters: its main looper is the one the handler uses, and
	 * later contexts are ignored.
	 */
	public static SimpleActivityServiceBroadcast get(Context context){
		synchronized (mLock) {
			if(mInstance == null)
				mInstance = new SimpleActivityServiceBroadcast(context.getApplicationContext());
			return mInstance;
		}
	}
	
	/**
	 * Repeated calls append to the receiver's list. A receiver registered with no actions gets an
	 * empty list and never matches.
	 */
	public void registerReceiver(SimpleReceiver receiver, String...actions){		
		synchronized (mReceivers) {
			ArrayList<String> filter = mReceivers.get(receiver);
			if(filter == null)
				mReceivers.put(receiver, filter = new ArrayList<String>());
			if(actions != null)
				for (String action : actions)
					filter.add(action);
		}
	}
	
	/**
	 * Example: with A on "stop" and B on "snooze", sendBroadcast("stop", 3) queues one record for
	 * [A]. With no match, nothing is queued or posted.
	 */
	public void sendBroadcast(String action, int payload){
		synchronized (mReceivers) {
			ArrayList<SimpleReceiver> receivers = null;
			for (SimpleReceiver r : mReceivers.keySet()) {
				final ArrayList<String> actions = mReceivers.get(r);
				if(actions != null && actions.contains(action)) {
					if ((receivers == null)) {
						receivers = new ArrayList<SimpleReceiver>();
                    }
					receivers.add(r);
				}
			}
			if (receivers != null) {
				final BroadcastWrapper wrapper = new BroadcastWrapper(action, payload);
				final BroadcastRecord br = new BroadcastRecord(wrapper, receivers);
				mPendingBroadcasts.add(br);
				// Several sends before the handler runs share one message, and the drain loop
				// delivers them all in order.
				if (!mHandler.hasMessages(MSG_EXEC_PENDING_BROADCASTS)) {
					mHandler.sendEmptyMessage(MSG_EXEC_PENDING_BROADCASTS);
                }
			}
		}
	}
	
	/**
	 * Drops every action of the receiver at once. Records already queued still reach it.
	 */
	public void unregisterReceiver(SimpleReceiver receiver){
		synchronized (mReceivers) {
            mReceivers.remove(receiver);
		}
	}
}

/*
 * Delivers each message to a callback held only through a weak reference, so a pending message
 * never keeps the callback alive. Once the callback has been collected, messages are silently
 * dropped. The fixed index travels with every message, so one callback can serve several handlers.
 */
package com.lanrano.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class HN extends Handler {

	public interface HNCallback {
		public void onHNMessage(Message msg, int index);
	}

	private WeakReference<HNCallback> callbackRef;
	private int handlerIndex;

	/**
	 * Without a Looper argument the base Handler binds to the calling thread's looper, so that
	 * thread must have one.
	 */
	public HN(HNCallback callback) {
		init(0, callback);
	}

	public HN(Looper looper, HNCallback callback) {
		super(looper);
		init(0, callback);
	}

	public HN(Looper looper, HNCallback callback, int handlerIndex) {
		super(looper);
		init(handlerIndex, callback);
	}

	public HN(HNCallback callback, int handlerIndex) {
		init(handlerIndex, callback);
	}

	private void init(int handlerIndex, HNCallback callback) {
		this.handlerIndex = handlerIndex;
		callbackRef = new WeakReference<HN.HNCallback>(callback);
	}

	@Override
	public void handleMessage(Message msg) {
		HNCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onHNMessage(msg, handlerIndex);
		}
	}
}

/*
 * Holds its callback only through a weak reference, so registering it keeps the callback
 * collectable, and onReceive silently does nothing once it is gone.
 */
package com.drabevik.axe.alarms;

import java.lang.ref.WeakReference;

public class SimpleReceiver {
		
		public interface ISimpleReceiverCB {
			public void onReceive(String action, int payload);
		}
		
		private final WeakReference<ISimpleReceiverCB> ref;

		public SimpleReceiver(ISimpleReceiverCB cb) {
			this.ref = new WeakReference<ISimpleReceiverCB>(cb);
		}
		
		public void onReceive(String action, int payload){
			final ISimpleReceiverCB cb = ref.get();
			if(cb != null) {
				cb.onReceive(action, payload);
			}
		}
	}

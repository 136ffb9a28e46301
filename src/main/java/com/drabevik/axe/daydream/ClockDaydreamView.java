/*
 * Full-screen layout that hosts one clock controller for a daydream. The constructor sets the
 * background and builds and starts the controller for the given clock type; afterwards onResume
 * and onPause toggle isLive and register or unregister a time broadcast receiver, and onDestroy
 * releases the controller. The controller schedules work through sendMessageToHandler, and those
 * messages return through onHNMessage, which forwards them to it.
 */
package com.drabevik.axe.daydream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanrano.helper.HN;
import com.lanrano.helper.Res;
import com.drabevik.axe.utils.Utils;
import com.drabevik.axe.views.MainScreenView;
import com.drabevik.axe.views.clocks.IClockController;
import com.drabevik.axe.views.clocks.IClockHolder;

public class ClockDaydreamView extends RelativeLayout implements IClockHolder, HN.HNCallback {
	
	private HN handler;
	private IClockController clockController;
	private Res res;
	
	private boolean isLive = false;
	
	public ClockDaydreamView(final Context ctx, final int clockType, final boolean funnyMode) {
		super(ctx);
		// Requests the full parent size; onSizeChanged then forwards the resulting dimensions to
		// the controller.
		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		Res r = getRes();
		Res.setBG(this, MainScreenView.getCustomBackground(r, clockType));
		
		clockController = MainScreenView.getClockController(ctx, this, clockType);
		clockController.initComponents(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, funnyMode);
		clockController.startClock();
		
		// Created only after startClock returns, so the handler field is still null while the
		// controller is starting and must not be used through the message methods then.
		handler = new HN(this);
	}
	
	public void onPause() {
		isLive = false;
		// Needs a prior onResume, since unregisterReceiver throws IllegalArgumentException for a
		// receiver that is not registered.
		getContext().unregisterReceiver(intentReceiver);
		
		if (clockController != null)
			clockController.onPause();
	}
	
	public void onResume() {
		isLive = true;
		
		if (clockController != null) {
				clockController.onResume();
		}
		
		// ACTION_TIME_TICK is delivered each minute and only to receivers registered at runtime,
		// as this one is.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		getContext().registerReceiver(intentReceiver, filter);
	}
	
	public void onDestroy() {
		// Clearing the field turns every later callback that checks it, including broadcasts and
		// handler messages, into a no-op.
		if (clockController != null) {
			clockController.onDestroy();
			clockController = null;
		}
	}
	
	private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context ctx, final Intent intent) {
			// Broadcasts that arrive while paused or after onDestroy are dropped.
			if (isLive && clockController != null) 
				clockController.onTimeChanged(ctx, intent);
		}
	};
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (clockController != null)
			clockController.onChangeSize(w, h, oldw, oldh);
	}
	
	/**
	 * The daydream has no next-alarm or ads view, so these return null or false and the setters
	 * and notifications below do nothing.
	 */
	@Override
	public View getNextAlarmView() {
		return null;
	}

	@Override
	public boolean supportNextAlarmView() {
		return false;
	}

	@Override
	public View getAdsView() {
		return null;
	}

	@Override
	public Res getRes() {
		// Fetched from Utils on first use and cached; the constructor's getRes call fills it
		// before the controller is created.
		if (res == null) res = Utils.getRes(getContext());
		return res;
	}
	
	@Override
	public boolean calculateNextAlarm() {
		return false;
	}
	
	@Override
	public void setNextAlarmLayoutParams(final LayoutParams params) {
	}
	
	@Override
	public void removeMessagesFromHandler(int type) {
		handler.removeMessages(type);
	}
	
	@Override
	public void sendMessageToHandler(final int type, final Object msgData, final long delay) {
		Message  msg = handler.obtainMessage(type, msgData);
		handler.sendMessageDelayed(msg, delay);
	}

	@Override
	public void onHNMessage(final Message msg, final int hnid) {
		// Messages that arrive after onDestroy has cleared the controller are ignored.
		if (clockController != null) {
			// animation messages are delivered even while the dream is not live
			if (isLive || msg.what == 101 || msg.what == 102)
			clockController.onHNMessage(msg);
		}
	}

	@Override
	public void onClockReadyToDraw() {
	}

	@Override
	public void onAfterClockAnimation(boolean misc) {
	}

}

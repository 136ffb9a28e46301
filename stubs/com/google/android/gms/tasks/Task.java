package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services Tasks: a task that has already finished, with a result or a
 * failure. Listeners are called on the main thread.
 */
public class Task<TResult> {
	private final TResult result;
	private final Exception failure;

	public Task(TResult result, Exception failure) {
		this.result = result;
		this.failure = failure;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
		return this;
	}

	public TResult getResult() {
		if (failure != null)
			throw new RuntimeException(failure);
		return result;
	}
}

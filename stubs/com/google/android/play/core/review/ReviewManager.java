package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

/** Stand-in for Google Play in-app review (app-store service). */
public interface ReviewManager {
	Task<ReviewInfo> requestReviewFlow();

	Task<Void> launchReviewFlow(Activity act, ReviewInfo info);
}

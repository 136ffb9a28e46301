package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;

/** Stand-in for Google Play in-app review: no store here, so requesting the review flow fails and it is never shown. */
public class ReviewManagerFactory {
	public static ReviewManager create(Context ctx) {
		return new ReviewManager() {
			@Override
			public Task<ReviewInfo> requestReviewFlow() {
				return new Task<ReviewInfo>(null, new IllegalStateException("Play Store review service unavailable"));
			}

			@Override
			public Task<Void> launchReviewFlow(Activity act, ReviewInfo info) {
				return new Task<Void>(null, new IllegalStateException("Play Store review service unavailable"));
			}
		};
	}
}

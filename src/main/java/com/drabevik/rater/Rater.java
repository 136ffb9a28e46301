/*
 * Counts calls in shared preferences and, once the count reaches the threshold, asks the Play
 * review API for a review flow and launches it. When the flow completes or any step throws, the
 * stored count becomes -1, so later calls return early.
 */
package com.drabevik.rater;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class Rater {
	private static final String PREF_RATE = "rtn_rate";
	
	public static boolean isStoreRateAvailable() {
		return true;
	}
	
	public static void hideDialog() {
	    
	}
	
	public static boolean isRaterNative() {
		return true;
	}
	
	public static void rate(final Context ctx, final SharedPreferences prefs, int threshold, final RateCallback callback, boolean neverShowAgain) {
		if ( prefs != null ) {
			// With no stored value the count starts at 1; with threshold 3, the first two calls
			// store 1 and 2, and the third requests the flow.
			int rateCount = prefs.getInt(PREF_RATE, 0) + 1;
			
			// a stored -1 marks that the review flow has already been shown
			if (rateCount < 1)
				return;
			
			if (rateCount < threshold) {
				setRate(prefs, rateCount);
				return;
			}
		}
		
		// With null prefs, counting is skipped, so the flow is requested on every call.
		final ReviewManager manager = ReviewManagerFactory.create(ctx);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
			@Override
			public void onComplete(Task<ReviewInfo> task) {
				try {
					ReviewInfo reviewInfo = task.getResult();
					// A failed request makes getResult throw, and a non-Activity context makes
					// this cast throw; both end in the catch.
					Task<Void> flow = manager.launchReviewFlow((Activity) ctx, reviewInfo);
					flow.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							setRate(prefs, -1);
						}
					});
				}
				catch (Exception ignored) {
					setRate(prefs, -1);
				}
			}
		});
	}
	
	private static void setRate(SharedPreferences prefs, int rateCount) {
		if ( prefs == null )
			return;
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREF_RATE, rateCount);
		editor.commit();
	}

	public interface RateCallback {
		public void onRateOK(Context ctx);
	}
}
